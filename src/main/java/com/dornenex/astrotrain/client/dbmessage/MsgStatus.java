package com.dornenex.astrotrain.client.dbmessage;

/**
 * <p>
 * Title: AstroTrain
 * </p>
 * <p>
 * Description: 消息状态
 * </p>
 */
public enum MsgStatus {
    /**
     * Transitions are WAIT or AGAIN to HANDLING through mark, and HANDLING to SUCCESS, AGAIN or
     * FAILED through succeed and failed.
     */
    WAIT, // 已经录入,等待producer发送
    HANDLING, // 正在发送
    AGAIN, // 再次发送,此时其他producer可以认领
    SUCCESS, // 发送成功
    FAILED // 发送失败
}
