/*
 * Checked exception carrying a short string code from the constants below: 01x for sending, 02x
 * for message content, type and listener lookup, and 03x for configuration. Callers compare
 * getCode against these constants.
 */
package com.dornenex.astrotrain.client.exceptions;

public class ATException extends Exception {

    /**
     * 发送消息异常
     */
    public static final String SEND_ERROR = "010";

    /**
     * 不支持的消息类型
     */
    public static final String UNSUPPORTED_MESSAGE = "020";

    /**
     * 消息内容不能为空
     */
    public static final String NULLCONTENT_MESSAGE = "021";

    /**
     * 消息对象需要实现 java.io.Serializable
     */
    public static final String NOTSERIALIZABLE_MESSAGE = "022";

    /**
     * 消息处理未配置
     */
    public static final String NO_LISENTER_MESSAGE = "023";

    /**
     * 不支持的配置
     */
    public static final String UNSUPPORTED_CONFIGURATION = "030";

    private static final long serialVersionUID = 1964821871476733375L;

    private String code;

    public ATException(String message, String code) {
        super(message);
        this.code = code;
    }

    /**
     * Wraps a cause without a code, so getCode returns null.
     */
    public ATException(Throwable cause) {
        super(cause);
    }

    public String getCode() {
        return code;
    }

}
