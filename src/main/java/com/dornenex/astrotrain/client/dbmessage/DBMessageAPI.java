package com.dornenex.astrotrain.client.dbmessage;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 
 * <p>
 * Title: AstroTrain
 * </p>
 * <p>
 * Description: DBMessageAPI
 * </p>
 *
 */
public interface DBMessageAPI {

    /**
     * <p>
     * Description: 发送消息
     * </p>
     * 
     * @param msg 本地事物生产的消息
     * @throws DBMessageException
     * @throws SQLException
     */
    public void sendDBSynMsg(DBMessage msg, Connection conn) throws DBMessageException, SQLException;
}
