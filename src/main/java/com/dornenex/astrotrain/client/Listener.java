package com.dornenex.astrotrain.client;

/**
 * 标记接口，所有 Listener 都需要实现此接口。
 */
public interface Listener {
}
