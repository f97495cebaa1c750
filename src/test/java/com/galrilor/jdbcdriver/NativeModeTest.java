/*
 * Exercises connector routing end to end. Setup stores connector rows in RAPIDS.SYSTEM.CONNECTORS
 * through the driver and gives each backend a WHERE_AM_I table whose single value names it. Each
 * test then reads that value with place to see which backend answered, choosing the connector by
 * URL parameter, use connector prefix, client info or setCatalog. The last tests check that
 * closing the main connection also closes the connector connections, statements and result sets
 * made through it.
 */
package com.galrilor.jdbcdriver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rdpstub.RdpStubServer;

/**
 * Native mode and connector routing: CONNECTORS rows point at SQLite files (SELF back at the stand-in), inserted
 * through the driver.
 */
class NativeModeTest {
	private static RdpStubServer server;
	private static String rdpUrl;

	@TempDir
	static Path dir;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the server bind any free port, and start returns it.
		server = new RdpStubServer(0, "rdp", "sec=ret", 4, 4, 100);
		rdpUrl = "jdbc:rdp://localhost:" + server.start();
		int closedPort;
		// A port is reserved and released at once so nothing listens there, which gives the PG row
		// an address that refuses connections.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		try (Connection rdp = connect(rdpUrl);
				PreparedStatement insert = rdp.prepareStatement("INSERT INTO RAPIDS.SYSTEM.CONNECTORS VALUES (?, ?, ?)")) {
			for (String name : new String[] { "LITE", "OTHER" }) {
				insert.setString(1, name);
				insert.setString(2, "SQLITE");
				// These rows use the URL option form. The SQLite files they name are created
				// later, by the second loop.
				insert.setString(3, "URL='jdbc:sqlite:" + dir.resolve(name + ".db") + "'");
				insert.executeUpdate();
			}
			insert.setString(1, "HADOOPLITE");
			insert.setString(2, "HADOOP");
			// This row uses the braced CONNECTIONSTRING form and points at the same file as LITE.
			insert.setString(3, "{CONNECTIONSTRING='jdbc:sqlite:" + dir.resolve("LITE.db") + "'}");
			insert.executeUpdate();
			insert.setString(1, "SELF");
			insert.setString(2, "RDP");
			// SELF routes back to this same server, so its answer is 'rdp'.
			insert.setString(3, "URL='" + rdpUrl + "' USER='rdp' PASSWORD='sec=ret'");
			insert.executeUpdate();
			insert.setString(1, "PG");
			insert.setString(2, "POSTGRES");
			// The PostgreSQL row gives host, port and database as separate comma-separated options
			// instead of a URL.
			insert.setString(3, "HOST='localhost', PORT='" + closedPort + "', DATABASE='sales', USER='u', PASSWORD='p'");
			insert.executeUpdate();
			// The server's table answers 'rdp' and each SQLite file's table answers its lower-case
			// name, so place reveals which backend ran a query.
			rdp.createStatement().execute("CREATE TABLE IF NOT EXISTS WHERE_AM_I AS SELECT 'rdp' AS PLACE");
		}
		for (String name : new String[] { "LITE", "OTHER" }) {
			try (Connection lite = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve(name + ".db"));
					Statement statement = lite.createStatement()) {
				statement.execute("CREATE TABLE WHERE_AM_I (PLACE TEXT)");
				statement.execute("INSERT INTO WHERE_AM_I VALUES ('" + name.toLowerCase() + "')");
			}
		}
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	private static Connection connect(String url) throws SQLException {
		return DriverManager.getConnection(url, StandInJobsTest.login("rdp", "sec=ret"));
	}

	/**
	 * Runs the query, requires at least one row, returns the first column of the first row, and
	 * closes the result set.
	 */
	private static String place(Statement statement, String sql) throws SQLException {
		try (ResultSet rs = statement.executeQuery(sql)) {
			assertTrue(rs.next());
			return rs.getString(1);
		}
	}

	@Test
	void connectorUrlRunsItsSqlOnSqlite() throws Exception {
		// The lower-case connector name still finds the LITE row.
		try (Connection connection = connect(rdpUrl + "?connector=lite")) {
			assertEquals("lite", place(connection.createStatement(), "SELECT PLACE FROM WHERE_AM_I"));
			// sqlite_version() exists only in SQLite, so a row here proves the SQL reached SQLite
			// and not the server.
			assertEquals("sqlite", place(connection.createStatement(), "SELECT 'sqlite' WHERE sqlite_version() IS NOT NULL"));
		}
	}

	@Test
	void connectorDdlKeysAndValuesAreReadWhole() throws Exception {
		try (Connection connection = connect(rdpUrl + "?connector=HADOOPLITE")) {
			assertEquals("lite", place(connection.createStatement(), "SELECT PLACE FROM WHERE_AM_I"));
		}
		try (Connection connection = connect(rdpUrl + "?connector=SELF")) {
			assertEquals("rdp", place(connection.createStatement(), "SELECT PLACE FROM WHERE_AM_I"));
		}
	}

	@Test
	void urlParametersStayWithTheirConnection() throws Exception {
		// A connection opened with an extra URL parameter and closed at once must not change how
		// the next plain connection routes.
		connect(rdpUrl + "?sotimeout=60000").close();
		try (Connection connection = connect(rdpUrl)) {
			assertEquals("lite", place(connection.createStatement(), "use connector lite; SELECT PLACE FROM WHERE_AM_I"));
		}
	}

	@Test
	void unknownConnectorFails() {
		SQLException e = assertThrows(SQLException.class, () -> connect(rdpUrl + "?connector=NOPE"));
		assertTrue(e.getMessage().contains("defaultConnector is wrong or not exist"), e.getMessage());
	}

	@Test
	void hostAndPortRowsBuildTheConnectorUrl() {
		SQLException e = assertThrows(SQLException.class, () -> connect(rdpUrl + "?connector=PG"));
		// The attempt reaches the PostgreSQL driver and fails on the closed port. The text
		// localhost: in the message shows that a URL was built from the HOST and PORT options.
		assertTrue(e.getMessage().contains("PSQLException"), e.getMessage());
		assertTrue(e.getMessage().contains("localhost:"), e.getMessage());
	}

	@Test
	void useConnectorRoutesOneStatementOrSwitches() throws Exception {
		try (Connection connection = connect(rdpUrl); Statement statement = connection.createStatement()) {
			// A use connector prefix routes only that statement, and the next plain query runs on
			// the server again.
			assertEquals("lite", place(statement, "use connector lite; SELECT PLACE FROM WHERE_AM_I"));
			assertEquals("rdp", place(statement, "SELECT PLACE FROM WHERE_AM_I"));
			// A bare use connector returns no result set but makes OTHER the default for later
			// statements.
			assertFalse(statement.execute("use connector OTHER"));
			assertEquals("other", place(statement, "SELECT PLACE FROM WHERE_AM_I"));
		}
	}

	@Test
	void clientInfoSwitchesTheConnectorAndBack() throws Exception {
		try (Connection connection = connect(rdpUrl); Statement statement = connection.createStatement()) {
			connection.setClientInfo("DEFAULT_CONNECTION_NAME", "LITE");
			assertEquals("lite", place(statement, "SELECT PLACE FROM WHERE_AM_I"));
			// Both RAPIDS and RAPIDSDB as client info return routing to the server.
			connection.setClientInfo("DEFAULT_CONNECTION_NAME", "RAPIDS");
			assertEquals("rdp", place(statement, "SELECT PLACE FROM WHERE_AM_I"));

			Properties info = new Properties();
			info.setProperty("DEFAULT_CONNECTION_NAME", "OTHER");
			// The Properties overload of setClientInfo switches the connector the same way.
			connection.setClientInfo(info);
			assertEquals("other", place(statement, "SELECT PLACE FROM WHERE_AM_I"));
			info.setProperty("DEFAULT_CONNECTION_NAME", "RAPIDSDB");
			connection.setClientInfo(info);
			assertEquals("rdp", place(statement, "SELECT PLACE FROM WHERE_AM_I"));
		}
	}

	@Test
	void connectorConnectionsAreReachable() throws Exception {
		try (Connection connection = connect(rdpUrl + "?connector=LITE")) {
			RdpJdbcConnectionFacade facade = (RdpJdbcConnectionFacade) connection;
			assertTrue(facade.getConnectorConnection("LITE").getMetaData().getURL().startsWith("jdbc:sqlite:"));
			// RAPIDSDB names the server connection itself, which comes back as a JdbcConnection.
			assertTrue(facade.getConnectorConnection("RAPIDSDB") instanceof JdbcConnection);
		}
	}

	@Test
	void setCatalogReturnsNativeModeToRapids() throws Exception {
		try (Connection connection = connect(rdpUrl + "?connector=LITE")) {
			// Setting the catalog to RAPIDS leaves native mode, so later queries run on the
			// server.
			connection.setCatalog("RAPIDS");
			assertEquals("RAPIDS", connection.getCatalog());
			assertEquals("rdp", place(connection.createStatement(), "SELECT PLACE FROM WHERE_AM_I"));
		}
	}

	@Test
	void setCatalogKeepsTheCurrentConnector() throws Exception {
		try (Connection connection = connect(rdpUrl + "?connector=lite")) {
			// Any other catalog name, here SQLite's main schema, keeps routing on the current
			// connector.
			connection.setCatalog("main");
			assertEquals("main", connection.getCatalog());
			assertEquals("lite", place(connection.createStatement(), "SELECT PLACE FROM WHERE_AM_I"));
		}
	}

	@Test
	void droppedConnectorConnectionsCloseWithTheConnection() throws Exception {
		try (Connection rdp = connect(rdpUrl); Statement sessions = rdp.createStatement()) {
			String count = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
			// The server's session count before the routed connection opens, compared again after
			// it closes.
			String before = place(sessions, count);
			Connection connection = connect(rdpUrl + "?connector=LITE");
			RdpJdbcConnectionFacade facade = (RdpJdbcConnectionFacade) connection;
			Connection lite = facade.getConnectorConnection("LITE");
			// Prepared while LITE is the default. It still routes to OTHER after setCatalog has
			// returned the connection to RAPIDS.
			PreparedStatement other = connection.prepareStatement("use connector OTHER; SELECT PLACE FROM WHERE_AM_I");
			connection.setCatalog("RAPIDS");
			try (ResultSet rs = other.executeQuery()) {
				assertTrue(rs.next());
				assertEquals("other", rs.getString(1));
			}
			assertEquals("lite", place(connection.createStatement(), "use connector LITE; SELECT PLACE FROM WHERE_AM_I"));
			Connection routed = facade.getConnectorConnection("LITE");
			connection.setClientInfo("DEFAULT_CONNECTION_NAME", "OTHER");
			Connection switched = facade.getConnectorConnection("OTHER");
			connection.setClientInfo("DEFAULT_CONNECTION_NAME", "RAPIDS");
			connection.close();
			// Every connector connection obtained along the way, including the one the prepared
			// statement reports, must be closed along with the main connection.
			for (Connection dropped : new Connection[] { lite, other.getConnection(), routed, switched })
				assertTrue(dropped.isClosed());
			// Polls up to 50 times at 100 ms, about five seconds, because the server may drop its
			// sessions after close returns.
			for (int tries = 0; tries < 50 && !place(sessions, count).equals(before); tries++)
				Thread.sleep(100);
			assertEquals(before, place(sessions, count));
		}
	}

	@Test
	void facadeStatementsCloseWithTheConnection() throws Exception {
		Connection connection = connect(rdpUrl + "?connector=LITE");
		Statement statement = connection.createStatement();
		ResultSet rs = statement.executeQuery("SELECT PLACE FROM WHERE_AM_I");
		assertNotNull(rs);
		connection.close();
		assertTrue(statement.isClosed());
		assertTrue(rs.isClosed());
		// Using the statement afterwards fails with HY010, the same SQLState that
		// JdbcStatement.checkOpen uses for closed statements.
		assertEquals("HY010", assertThrows(SQLException.class, () -> statement.execute("SELECT 1")).getSQLState());
	}
}
