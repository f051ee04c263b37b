/*
 * Wraps a text body; null is accepted here, but sending it fails with a null-content code.
 */
package com.dornenex.astrotrain.client.message;

/**
 * 字符串消息
 * 
 */
public final class StringMessage extends AbstractMessage {

    private static final long serialVersionUID = 4093652617387504115L;
    private String msg;

    public StringMessage(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
