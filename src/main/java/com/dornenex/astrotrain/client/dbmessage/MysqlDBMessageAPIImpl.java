/*
 * Inserts a DBMessage as a WAIT row of DB_MESSAGE on the connection the caller passes in. The ID
 * column is left out of the insert, so the database assigns it. App id and sender IP are read once
 * from Properties in the constructor. The code never commits or closes the connection, so whether
 * the row is kept depends on the caller's transaction on that connection.
 */
package com.dornenex.astrotrain.client.dbmessage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>
 * Title: AstroTrain
 * </p>
 * <p>
 * Description: MysqlDBMessageAPIImpl
 * </p>
 * 
 */
public class MysqlDBMessageAPIImpl implements DBMessageAPI {

	private final Logger log = LoggerFactory.getLogger(getClass());
	private String tableName;

	private String appId;
	private String senderIP;

	/**
	 * {0} becomes the table name in the constructor. The seven placeholders are bound in this
	 * column order by sendDBSynMsg.
	 */
	private String insertDBMessageSql = "insert into {0} (APP_ID, SENDER_IP, BUSINESS_ID, TOPIC, STATUS, CREATE_TIME, BODY) values(?, ?, ?, ?, ?, ?, ?)";

	private final Properties properties;

	public MysqlDBMessageAPIImpl(Properties properties) {
		this.properties = properties;
		log.info("load properties " + this.properties);

		// A missing key yields null. The constructor accepts it, but every sendDBSynMsg call then
		// throws.
		this.appId = properties.getProperty(DBMessageAPIConfig.APP_ID);
		this.senderIP = properties.getProperty(DBMessageAPIConfig.SENDER_IP);

		// The table name is always the default, and MessageFormat puts it into the {0} slot once.
		this.tableName = DBMessageAPIConfig.DEFAULT_TABLE_NAME;
		// 构造SQL
		this.insertDBMessageSql = MessageFormat
				.format(insertDBMessageSql, this.tableName);
	}

	/**
	 * 本地mysql专用,发送到数据库本地事物消息
	 * 
	 * @param msg 本地事物生产的消息
	 * @param conn 业务事物所用的链接
	 */
	public void sendDBSynMsg(DBMessage msg, Connection conn)
			throws DBMessageException, SQLException {

		PreparedStatement ps = null;
		if ((msg == null) || (conn == null) || (this.appId == null)
				|| (this.senderIP == null)) {
			throw new DBMessageException(
					"dbmessage or connection or appId or senderIP is null");
		}
		try {
			ps = conn.prepareStatement(this.insertDBMessageSql);

			ps.setString(1, this.appId);
			ps.setString(2, this.senderIP);
			ps.setString(3, msg.getBusinessId());
			ps.setString(4, msg.getTopic());
			// The stored status is always WAIT, whatever the message object holds. createTime must
			// be set, or getTime throws and is reported as a send error.
			ps.setString(5, MsgStatus.WAIT.name());
			ps.setTimestamp(6, new Timestamp(msg.getCreateTime().getTime()));
			ps.setString(7, msg.getBody());
			ps.executeUpdate();

		} catch (Exception e) {
			// Any failure while preparing, binding or executing is logged and wrapped in a
			// DBMessageException. The statement is still closed in finally, and the connection
			// stays open.
			log.error(e.getMessage(), e);
			throw new DBMessageException("dbmessage " + msg.getId()
					+ " send error", e);
		} finally {

			closeStatement(ps);
		}
	}

	/**
	 * Close errors are dropped so they cannot replace an exception already being thrown from the
	 * try block.
	 */
	protected static void closeStatement(Statement statement) {
		if (null != statement) {
			try {
				statement.close();
			} catch (SQLException ignore) {
				;
			}
		}
	}

}
