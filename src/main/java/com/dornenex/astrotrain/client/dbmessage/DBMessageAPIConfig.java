package com.dornenex.astrotrain.client.dbmessage;

/**
 * <p>
 * Title: AstroTrain
 * </p>
 * <p>
 * Description: DBMessageAPI相关Properties配置key信息
 * </p>
 */
public class DBMessageAPIConfig {
    /**
     * The table name is formatted straight into the insert SQL, so it must be a valid SQL
     * identifier.
     */
    public static final String DEFAULT_TABLE_NAME = "DB_MESSAGE";

    /** 应用编码 */
    public static final String APP_ID = "AT_APP_ID";

    /** 发送方IP址 */
    public static final String SENDER_IP = "AT_SENDER_IP";
}
