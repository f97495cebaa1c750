/*
 * Runs the driver end to end through DriverManager against one RdpStubServer shared by the class.
 * That server accepts user rdp with password secret and protocol version 4 only, and sends at most
 * 3 rows per row-data message. connect opens either an RdpJdbcConnectionFacade (prefix jdbc:rdp:)
 * or a JdbcConnection (jdbc:rdp1:), and most checks run on one kind or on both. Tests that need
 * other server settings start and stop short-lived servers of their own. Every server in the JVM
 * opens the same in-memory H2 database, so tables made by one test stay visible to the rest.
 */
package com.galrilor.jdbcdriver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.time.Instant;
import java.time.Period;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rdpstub.RdpStubServer;

/**
 * The connection jobs, run through the driver against the RDP stand-in server (3 rows a batch).
 */
class StandInJobsTest {
	/**
	 * Started once before all tests and stopped after them; connect reads port.
	 */
	private static RdpStubServer server;
	private static int port;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 takes a free port, and batch size 3 makes a 10-row result arrive as row-data
		// messages of 3, 3, 3 and 1 rows.
		server = new RdpStubServer(0, "rdp", "secret", 4, 4, 3);
		port = server.start();
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	static Properties login(String user, String password) {
		Properties props = new Properties();
		props.setProperty("user", user);
		props.setProperty("password", password);
		return props;
	}

	private static Connection connect(String prefix) throws SQLException {
		return DriverManager.getConnection(prefix + "//localhost:" + port, login("rdp", "secret"));
	}

	/**
	 * Binding port 0 gets an unused port, and the socket closes on return, so nothing listens
	 * there and a connect is refused unless another process takes the port meanwhile.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void connectsThroughTheFacadeAndDirectly() throws Exception {
		// The prefix picks the connection class, and both kinds must run the same query.
		try (Connection facade = connect("jdbc:rdp:"); Connection direct = connect("jdbc:rdp1:")) {
			assertTrue(facade instanceof RdpJdbcConnectionFacade);
			assertTrue(direct instanceof JdbcConnection);
			for (Connection connection : new Connection[] { facade, direct }) {
				try (ResultSet rs = connection.createStatement().executeQuery("SELECT 1 + 1")) {
					assertTrue(rs.next());
					assertEquals(2, rs.getInt(1));
				}
			}
		}
	}

	@Test
	void loginFailuresSaySo() throws Exception {
		// The stub answers a wrong password with SQLState 28R01 and a message starting
		// Authentication failed, which must reach the SQLException.
		SQLException wrongPassword = assertThrows(SQLException.class, () -> DriverManager
				.getConnection("jdbc:rdp1://localhost:" + port, login("rdp", "wrong")));
		assertEquals("28R01", wrongPassword.getSQLState());
		assertTrue(wrongPassword.getMessage().contains("Authentication failed"), wrongPassword.getMessage());

		// This server accepts versions 5 to 6 only, so the driver's version 4 gets a
		// ProtocolIncompatibleResponse naming it, and the stub then closes the connection.
		RdpStubServer newer = new RdpStubServer(0, "rdp", "secret", 5, 6, 3);
		int newerPort = newer.start();
		try {
			SQLException incompatible = assertThrows(SQLException.class, () -> DriverManager
					.getConnection("jdbc:rdp1://localhost:" + newerPort, login("rdp", "secret")));
			assertTrue(incompatible.getMessage().contains("Protocol version 4 is not supported"),
					incompatible.getMessage());
		} finally {
			newer.stop();
		}

		int closedPort = freePort();
		assertThrows(SQLException.class,
				() -> DriverManager.getConnection("jdbc:rdp1://localhost:" + closedPort, login("rdp", "secret")));
	}

	@Test
	void updatesAndBatchesReportTheirCounts() throws Exception {
		try (Connection connection = connect("jdbc:rdp:"); Statement statement = connection.createStatement()) {
			assertFalse(statement.execute("CREATE TABLE COUNTED (ID INT)"));
			assertEquals(3, statement.executeUpdate("INSERT INTO COUNTED VALUES (1), (2), (3)"));
			statement.addBatch("INSERT INTO COUNTED VALUES (4)");
			statement.addBatch("UPDATE COUNTED SET ID = ID + 10 WHERE ID < 3");
			statement.addBatch("DELETE FROM COUNTED");
			// The insert adds 1 row (IDs 1 to 4), the update matches IDs 1 and 2, and the delete
			// removes all 4 rows.
			assertArrayEquals(new int[] { 1, 2, 4 }, statement.executeBatch());
		}
	}

	@Test
	void serverErrorsAndWarningsReachTheCaller() throws Exception {
		try (Connection connection = connect("jdbc:rdp1:"); Statement statement = connection.createStatement()) {
			// H2's SQLState and message pass through the stub unchanged.
			SQLException e = assertThrows(SQLException.class, () -> statement.executeQuery("SELECT * FROM MISSING"));
			assertEquals("42S02", e.getSQLState());
			assertTrue(e.getMessage().contains("MISSING"), e.getMessage());

			// On reading the third of five rows the stub stops, sends two rows and adds a warning
			// saying the result was truncated.
			statement.setMaxRows(2);
			try (ResultSet rs = statement.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 5)")) {
				assertTrue(rs.next() && rs.next());
				assertFalse(rs.next());
			}
			assertTrue(statement.getWarnings().getMessage().contains("truncated"));
		}
	}

	@Test
	void everyDataTypeReadsBack() throws Exception {
		try (Connection connection = connect("jdbc:rdp1:");
				ResultSet rs = connection.createStatement().executeQuery("SELECT TRUE, CAST(7 AS TINYINT), "
						+ "CAST(300 AS SMALLINT), 70000, 5000000000, CAST(1.5 AS DOUBLE), 12.345, 'text', X'CAFE', "
						+ "DATE '2024-02-29', TIME '13:14:15', TIMESTAMP '2024-02-29 13:14:15.123456789', "
						+ "TIMESTAMP WITH TIME ZONE '2024-01-01 10:00:00+02:00', INTERVAL '1 02:03:04' DAY TO SECOND, "
						+ "INTERVAL '2-3' YEAR TO MONTH, CAST(NULL AS INT)")) {
			assertTrue(rs.next());
			assertTrue(rs.getBoolean(1));
			assertEquals(7, rs.getByte(2));
			assertEquals(300, rs.getShort(3));
			assertEquals(70000, rs.getInt(4));
			assertEquals(5000000000L, rs.getLong(5));
			assertEquals(1.5, rs.getDouble(6));
			assertEquals(new BigDecimal("12.345"), rs.getBigDecimal(7));
			assertEquals("text", rs.getString(8));
			assertArrayEquals(new byte[] { (byte) 0xCA, (byte) 0xFE }, rs.getBytes(9));
			assertEquals(Date.valueOf("2024-02-29"), rs.getDate(10));
			assertEquals(Time.valueOf("13:14:15"), rs.getTime(11));
			assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.123456789"), rs.getTimestamp(12));
			// 10:00 at +02:00 is 08:00 UTC; the stub sends the local time with an offset of 2
			// hours and 0 minutes, and the offset must be applied to give this instant.
			assertEquals(Timestamp.from(Instant.parse("2024-01-01T08:00:00Z")), rs.getTimestamp(13));
			// 1 day 02:03:04 reads back as a Duration, and the year-to-month 2-3 below reads back
			// as a Period.
			assertEquals(Duration.parse("P1DT2H3M4S"), rs.getObject(14));
			assertEquals(Period.of(2, 3, 0), rs.getObject(15));
			// getInt gives 0 for SQL NULL, so only wasNull tells it apart from a real zero.
			assertEquals(0, rs.getInt(16));
			assertTrue(rs.wasNull());
		}
	}

	@Test
	void resultSetsSpanBatchesAndDescribeTheirColumns() throws Exception {
		try (Connection connection = connect("jdbc:rdp:");
				ResultSet rs = connection.createStatement()
						.executeQuery("SELECT X AS N, 'row' || X AS LABEL FROM SYSTEM_RANGE(1, 10)")) {
			// SYSTEM_RANGE yields X as BIGINT; the alias N and the VARCHAR type of the
			// concatenation must survive the metadata message.
			ResultSetMetaData meta = rs.getMetaData();
			assertEquals(2, meta.getColumnCount());
			assertEquals("N", meta.getColumnName(1));
			assertEquals(Types.BIGINT, meta.getColumnType(1));
			assertEquals("LABEL", meta.getColumnLabel(2));
			assertEquals(Types.VARCHAR, meta.getColumnType(2));
			int rows = 0;
			while (rs.next()) {
				rows++;
				assertEquals(rows, rs.getLong("N"));
				assertEquals("row" + rows, rs.getString("LABEL"));
			}
			// Four row-data messages arrive, so this proves next crosses batch ends without losing
			// or repeating rows.
			assertEquals(10, rows);
		}
	}

	@Test
	void preparedStatementsSubstituteEveryParameterType() throws Exception {
		try (Connection connection = connect("jdbc:rdp:")) {
			connection.createStatement().execute("CREATE TABLE PARAMS (S VARCHAR, N INT, D DECIMAL(10,2), "
					+ "DT DATE, TM TIME, TS TIMESTAMP, B VARBINARY, F BOOLEAN, Z VARCHAR)");
			try (PreparedStatement insert = connection.prepareStatement("INSERT INTO PARAMS VALUES (?,?,?,?,?,?,?,?,?)")) {
				// The stub reads only the SQL text of a request, so parameters travel inside it;
				// the apostrophe, double quotes, -- and ? here must survive unchanged.
				insert.setString(1, "it's a \"quote\" -- ?");
				insert.setInt(2, -42);
				insert.setBigDecimal(3, new BigDecimal("12.50"));
				insert.setDate(4, Date.valueOf("2023-12-31"));
				insert.setTime(5, Time.valueOf("23:59:58"));
				insert.setTimestamp(6, Timestamp.valueOf("2023-12-31 23:59:58.5"));
				insert.setBytes(7, new byte[] { 0, 1, (byte) 0xFF });
				insert.setBoolean(8, false);
				insert.setNull(9, Types.VARCHAR);
				assertEquals(1, insert.executeUpdate());
			}
			try (PreparedStatement select = connection.prepareStatement("SELECT * FROM PARAMS WHERE N = ?")) {
				// Running with parameter 1 unset must fail with SQLState 07000.
				SQLException unset = assertThrows(SQLException.class, select::executeQuery);
				assertEquals("07000", unset.getSQLState());
				select.setInt(1, -42);
				ResultSet rs = select.executeQuery();
				assertTrue(rs.next());
				assertEquals("it's a \"quote\" -- ?", rs.getString("S"));
				assertEquals(new BigDecimal("12.50"), rs.getBigDecimal("D"));
				assertEquals(Date.valueOf("2023-12-31"), rs.getDate("DT"));
				assertEquals(Time.valueOf("23:59:58"), rs.getTime("TM"));
				assertEquals(Timestamp.valueOf("2023-12-31 23:59:58.5"), rs.getTimestamp("TS"));
				assertArrayEquals(new byte[] { 0, 1, (byte) 0xFF }, rs.getBytes("B"));
				assertFalse(rs.getBoolean("F"));
				assertNull(rs.getString("Z"));
			}
		}
	}

	@Test
	void isValidFollowsTheServer() throws Exception {
		RdpStubServer shortLived = new RdpStubServer(0, "rdp", "secret", 4, 4, 3);
		int shortLivedPort = shortLived.start();
		try (Connection connection = DriverManager.getConnection("jdbc:rdp://localhost:" + shortLivedPort,
				login("rdp", "secret"))) {
			assertTrue(connection.isValid(5));
			// stop closes every client socket, this connection's included, so isValid must turn
			// false rather than throw.
			shortLived.stop();
			assertFalse(connection.isValid(5));
		}
	}

	@Test
	void closingTheConnectionClosesItsStatementsAndResultSets() throws Exception {
		for (String prefix : new String[] { "jdbc:rdp:", "jdbc:rdp1:" }) {
			Connection connection = connect(prefix);
			Statement statement = connection.createStatement();
			ResultSet rs = statement.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 10)");
			connection.close();
			assertTrue(statement.isClosed());
			assertTrue(rs.isClosed());
			// Closing the connection closes the statement and result set it made, and any later
			// use fails with SQLState HY010.
			assertEquals("HY010", assertThrows(SQLException.class, rs::next).getSQLState());
			assertEquals("HY010", assertThrows(SQLException.class, () -> statement.execute("SELECT 1")).getSQLState());
			assertEquals("HY010", assertThrows(SQLException.class, connection::createStatement).getSQLState());
		}
	}

	@Test
	void aRefusingFirstHostFallsBackToTheSecond() throws Exception {
		// The first host refuses, being a freed port, so each of the four connects must fall back
		// to the shared server.
		String url = "jdbc:rdp1://localhost:" + freePort() + ",localhost:" + port;
		for (int i = 0; i < 4; i++) {
			try (Connection connection = DriverManager.getConnection(url, login("rdp", "secret"))) {
				assertTrue(connection.isValid(5));
			}
		}
	}

	@Test
	void clobsTravelAsText() throws Exception {
		try (Connection connection = connect("jdbc:rdp:")) {
			Clob clob = connection.createClob();
			clob.setString(1, "long 'text'");
			NClob nclob = connection.createNClob();
			nclob.setString(1, "n-text");
			try (PreparedStatement select = connection.prepareStatement("SELECT ? AS C, ? AS N")) {
				select.setClob(1, clob);
				select.setNClob(2, nclob);
				ResultSet rs = select.executeQuery();
				assertTrue(rs.next());
				// The stub sends text columns as plain strings; positions count from 1, and 11 and
				// 6 are the full lengths of the two texts.
				assertEquals("long 'text'", rs.getClob("C").getSubString(1, 11));
				assertEquals("n-text", rs.getNClob("N").getSubString(1, 6));
			}
		}
	}
}
