package com.dornenex.astrotrain.client.enums;

/**
 * Decides how a producer spreads its sends. Average is the only choice.
 */
public enum SendStrategy {
    /**
     * 平均分配发送消息。
     */
    Average;
}
