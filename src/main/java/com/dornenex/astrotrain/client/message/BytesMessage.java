/*
 * Wraps a byte array as a message body, storing and returning the array as given, without copying.
 */
package com.dornenex.astrotrain.client.message;

/**
 * 字节流消息
 * 
 */
public final class BytesMessage extends AbstractMessage {

    private static final long serialVersionUID = -6728106934553401277L;
    private byte[] bytes;

    public BytesMessage(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
