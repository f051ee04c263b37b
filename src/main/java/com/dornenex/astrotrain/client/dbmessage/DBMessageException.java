/*
 * Checked exception that DBMessage throws on an illegal status change or a claim held by another
 * producer, and that both insert implementations use to wrap any failure while sending.
 */
package com.dornenex.astrotrain.client.dbmessage;

/**
 * 
 * <p>
 * Title: AstroTrain
 * </p>
 * <p>
 * Description: 基于数据库消息异常
 * </p>
 */
public class DBMessageException extends Exception {

    private static final long serialVersionUID = 954648203448798416L;

    public DBMessageException(Exception e) {
        super(e);
    }

    public DBMessageException(String message, Exception e) {
        super(message, e);
    }

    public DBMessageException(String message) {
        super(message);
    }

    public DBMessageException() {
    }
}
