/*
 * Inserts a DBMessage as a WAIT row of DB_MESSAGE on the caller's connection, the same way as the
 * MySQL version, but the ID is set explicitly. The ID comes from DB_MESSAGE_SEQUENCE through a
 * separate query on that same connection, run after the insert is prepared and before its
 * parameters are bound, which gives eight placeholders. App id and sender IP are read once in the
 * constructor. The connection is never committed or closed here.
 */
package com.dornenex.astrotrain.client.dbmessage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
 * Description: OracleDBMessageAPIImpl
 * </p>
 *
 */
public class OracleDBMessageAPIImpl implements DBMessageAPI {

	private final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Read with "select ... nextval from dual" before each insert.
	 */
	private static final String SEQUENCE = "DB_MESSAGE_SEQUENCE";

	private String tableName;

	private String appId;
	private String senderIP;

	private String insertDBMessageSql = "insert into {0} (ID, APP_ID, SENDER_IP, BUSINESS_ID, TOPIC, STATUS, CREATE_TIME, BODY) values(?, ?, ?, ?, ?, ?, ?, ?)";

	private final Properties properties;

	public OracleDBMessageAPIImpl(Properties properties) {
		this.properties = properties;
		log.info("load properties " + this.properties);

		this.appId = properties.getProperty(DBMessageAPIConfig.APP_ID);
		this.senderIP = properties.getProperty(DBMessageAPIConfig.SENDER_IP);

		this.tableName = DBMessageAPIConfig.DEFAULT_TABLE_NAME;
		// 构造SQL
		this.insertDBMessageSql = MessageFormat
				.format(insertDBMessageSql, this.tableName);
	}

	// 从序列取下一个ID,取不到时返回-1
	private Long getId(Connection conn) throws SQLException {

		// Runs on the caller's connection. Both its statement and result set are closed in finally
		// before the value is returned, so only the insert statement stays open.
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = conn.prepareStatement("select " + SEQUENCE
					+ ".nextval  from dual");
			rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
		} finally {

			closeResultSet(rs);
			closeStatement(ps);
		}
		// If the query returns no row, -1 is bound as the ID as it is.
		return -1l;
	}

	/**
	 * 本地oracle专用,发送到数据库本地事物消息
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
			// Each call uses up one sequence value, even if the insert later fails. A failure here
			// falls into the catch below and is wrapped like an insert error.
			ps.setLong(1, getId(conn));

			ps.setString(2, this.appId);
			ps.setString(3, this.senderIP);
			ps.setString(4, msg.getBusinessId());
			ps.setString(5, msg.getTopic());
			ps.setString(6, MsgStatus.WAIT.name());
			// createTime must be set, or getTime throws and is reported as a send error.
			ps.setTimestamp(7, new Timestamp(msg.getCreateTime().getTime()));
			ps.setString(8, msg.getBody());
			ps.executeUpdate();

		} catch (Exception e) {
			// Sequence errors, bind errors and execute errors are all logged and rethrown as
			// DBMessageException, and the statement is closed in finally.
			log.error(e.getMessage(), e);
			throw new DBMessageException("dbmessage " + msg.getId()
					+ " send error", e);

		} finally {

			closeStatement(ps);
		}
	}

	/**
	 * Close errors are dropped so they cannot hide the exception that caused the cleanup.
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

	/**
	 * Used only by getId, and always called before its statement is closed.
	 */
	protected static void closeResultSet(ResultSet rs) {
		if (null != rs) {
			try {
				rs.close();
			} catch (SQLException ignore) {
				;
			}
		}
	}
}
