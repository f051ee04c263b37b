package com.dornenex.astrotrain.client.enums;

/**
 * 消息类型，其 id 作为 RocketMQ 消息的 flag 传递。
 */
public enum MessageEnum {
    /**
     * 字符串消息
     */
    StringMessage(1),
    /**
     * 对象消息
     */
    ObjectMessage(2),
    /**
     * 字节流消息
     */
    BytesMessage(3);

    /**
     * Travels as the message flag; a flag with no matching type is left for later.
     */
    private final int id;

    MessageEnum(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
