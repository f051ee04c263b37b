/*
 * Exercises the two DBMessageAPI writers on real JDBC connections. Each positive test builds the
 * schema from the shipped SQL resource, turns off auto-commit, writes rows with sendDBSynMsg on
 * the caller's connection, and reads them back by business id through row. The tests expect new
 * rows to carry the configured app id and sender IP and status WAIT, with ids counting from 1. The
 * MySQL test needs a reachable server; the others use in-memory H2.
 */
package com.dornenex.astrotrain.client.dbmessage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

/**
 * The writers on real connections: MariaDB for MySQL (settings mysql.url, mysql.user and
 * mysql.password, or MYSQL_URL, MYSQL_USER and MYSQL_PASSWORD), H2 in Oracle mode for Oracle.
 */
class DBMessageAPITest {

    /**
     * The app id and sender IP expected in every row; the last test shows that a writer given
     * empty Properties fails with DBMessageException.
     */
    private static final Properties SETTINGS = new Properties();

    static {
        SETTINGS.setProperty(DBMessageAPIConfig.APP_ID, "app");
        SETTINGS.setProperty(DBMessageAPIConfig.SENDER_IP, "127.0.0.1");
    }

    @Test
    void mysqlRowIsWrittenInTheCallersTransaction() throws Exception {
        try (Connection conn = DriverManager.getConnection(
                setting("mysql.url", "jdbc:mariadb://localhost:3306/astrotrain"),
                setting("mysql.user", "astrotrain"), setting("mysql.password", "astrotrain"))) {
            try (Statement st = conn.createStatement()) {
                // Dropping the table first lets reruns on a persistent server start empty, so the
                // id 1 asserted below holds.
                st.execute("DROP TABLE IF EXISTS DB_MESSAGE");
            }
            createTables(conn, "mysql.sql");
            // With auto-commit off, the test's own commit and rollback decide whether each row
            // survives.
            conn.setAutoCommit(false);
            DBMessageAPI api = new MysqlDBMessageAPIImpl(SETTINGS);

            api.sendDBSynMsg(new DBMessage("kept", "topic", "body"), conn);
            conn.commit();
            api.sendDBSynMsg(new DBMessage("undone", "topic", "body"), conn);
            // The rollback removes the second row, so the writer uses the caller's transaction and
            // does not commit it itself.
            conn.rollback();

            // The row string is ID, APP_ID, SENDER_IP, TOPIC, STATUS and BODY joined by single
            // spaces.
            assertEquals("1 app 127.0.0.1 topic WAIT body", row(conn, "kept"));
            assertNull(row(conn, "undone"));
        }
    }

    @Test
    void oracleRowTakesItsIdFromTheSequence() throws Exception {
        try (Connection conn = h2("oracle")) {
            createTables(conn, "oracle.sql");
            conn.setAutoCommit(false);
            DBMessageAPI api = new OracleDBMessageAPIImpl(SETTINGS);

            api.sendDBSynMsg(new DBMessage("first", "topic", "body"), conn);
            api.sendDBSynMsg(new DBMessage("second", "topic", "body"), conn);
            // Ids 1 and 2 come from the sequence in insert order, with no id set by the caller.
            conn.commit();

            assertEquals("1 app 127.0.0.1 topic WAIT body", row(conn, "first"));
            assertEquals("2 app 127.0.0.1 topic WAIT body", row(conn, "second"));
        }
    }

    @Test
    void missingSettingOrFailedInsertGivesDBMessageException() throws Exception {
        // The in-memory database "empty" has no tables at all.
        try (Connection conn = h2("empty")) {
            DBMessage msg = new DBMessage("b", "topic", "body");
            // With no settings, both writers throw DBMessageException.
            assertThrows(DBMessageException.class, () -> new OracleDBMessageAPIImpl(new Properties()).sendDBSynMsg(msg, conn));
            assertThrows(DBMessageException.class, () -> new MysqlDBMessageAPIImpl(new Properties()).sendDBSynMsg(msg, conn));

            // no DB_MESSAGE table here
            assertInstanceOf(SQLException.class, assertThrows(DBMessageException.class,
                    () -> new OracleDBMessageAPIImpl(SETTINGS).sendDBSynMsg(msg, conn)).getCause());
            assertInstanceOf(SQLException.class, assertThrows(DBMessageException.class,
                    () -> new MysqlDBMessageAPIImpl(SETTINGS).sendDBSynMsg(msg, conn)).getCause());
        }
    }

    private static Connection h2(String name) throws SQLException {
        return DriverManager.getConnection("jdbc:h2:mem:" + name + ";MODE=Oracle");
    }

    /** Runs a schema file shipped under src/main/resources/dbmessage. */
    private static void createTables(Connection conn, String file) throws Exception {
        // Reads the file from the classpath root and splits it on ';'; a ';' inside a comment or
        // literal would split a statement.
        try (InputStream in = DBMessageAPI.class.getResourceAsStream("/dbmessage/" + file);
                Scanner sql = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter(";");
                Statement st = conn.createStatement()) {
            while (sql.hasNext()) {
                // The regex removes each "--" comment up to the end of its line, because '.' does
                // not match a newline; blank pieces, such as the one after the last ';', are
                // skipped.
                String statement = sql.next().replaceAll("--.*", "").trim();
                if (!statement.isEmpty()) {
                    st.execute(statement);
                }
            }
        }
    }

    private static String row(Connection conn, String businessId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT ID, APP_ID, SENDER_IP, TOPIC, STATUS, BODY FROM DB_MESSAGE WHERE BUSINESS_ID = ?")) {
            ps.setString(1, businessId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) + " " + rs.getString(2) + " " + rs.getString(3) + " "
                        + rs.getString(4) + " " + rs.getString(5) + " " + rs.getString(6) : null;
            }
        }
    }

    private static String setting(String property, String defaultValue) {
        // "mysql.url" becomes "MYSQL_URL"; a system property wins over the environment, and the
        // environment wins over the default.
        String env = System.getenv(property.toUpperCase().replace('.', '_'));
        return System.getProperty(property, env != null ? env : defaultValue);
    }
}
