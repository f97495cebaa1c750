/*
 * Checks the driver's DriverManager registration, its URL validation, and the property
 * descriptions it derives from a URL, all without a server.
 */
package com.galrilor.jdbcdriver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DriverTest {

	@Test
	void driverManagerFindsTheDriverForBothPrefixes() throws SQLException {
		// DriverManager picks a driver by asking the registered drivers whether they accept the
		// URL. Both the rdp and rdp1 prefixes must resolve to the same class.
		java.sql.Driver driver = DriverManager.getDriver("jdbc:rdp://localhost:4333");
		assertTrue(driver instanceof Driver);
		assertSame(driver.getClass(), DriverManager.getDriver("jdbc:rdp1://localhost").getClass());
		assertEquals(DriverVersion.getMajorVersion(), driver.getMajorVersion());
		assertEquals(DriverVersion.getMinorVersion(), driver.getMinorVersion());
		assertThrows(SQLFeatureNotSupportedException.class, driver::getParentLogger);
	}

	@Test
	void acceptsWellFormedUrls() throws SQLException {
		Driver driver = new Driver();
		// Covers a host list, a bracketed IPv6 address, a catalog and schema path, and
		// query-string properties.
		for (String url : new String[] { "jdbc:rdp://db1:4333,db2:4334", "jdbc:rdp://[::1]:4333",
				"jdbc:rdp://localhost:4333/RAPIDS/PUBLIC", "jdbc:rdp://localhost?user=rdp&password=secret",
				"jdbc:rdp1://localhost" }) {
			assertTrue(driver.acceptsURL(url), url);
		}
	}

	@Test
	void rejectsMalformedUrls() throws SQLException {
		Driver driver = new Driver();
		// In order: a port above 65535, an empty path after the slash, a backslash in the host,
		// and a different subprotocol.
		for (String url : new String[] { "jdbc:rdp://localhost:70000", "jdbc:rdp://localhost:4333/",
				"jdbc:rdp://local\\host", "jdbc:other://localhost" }) {
			assertFalse(driver.acceptsURL(url), url);
		}
	}

	@Test
	void propertyInfoCarriesTheUrlValues() throws SQLException {
		// The first path segment is read as the catalog and the second as the schema
		// (DATABASENAME), and the single quotes around the keytab value must be stripped.
		DriverPropertyInfo[] infos = new Driver().getPropertyInfo(
				"jdbc:rdp://db1:4444/CAT/SCH?keytab='/etc/rdp.keytab'&user=alice",
				new Properties());
		Map<String, DriverPropertyInfo> byName = Arrays.stream(infos)
				.collect(Collectors.toMap(i -> i.name, Function.identity()));
		assertEquals("db1", byName.get(Driver.SERVERNAME).value);
		// The server name is reported as required and the user as optional.
		assertTrue(byName.get(Driver.SERVERNAME).required);
		assertEquals("4444", byName.get(Driver.PORTNUMBER).value);
		assertEquals("CAT", byName.get(Driver.CATALOGNAME).value);
		assertEquals("SCH", byName.get(Driver.DATABASENAME).value);
		assertEquals("/etc/rdp.keytab", byName.get(Driver.KEYTAB).value);
		assertEquals("alice", byName.get(Driver.USER).value);
		assertFalse(byName.get(Driver.USER).required);
		assertEquals(Arrays.asList("true", "false"), Arrays.asList(byName.get(Driver.TCPNODELAY).choices));
		// Every property must carry a non-empty description.
		assertTrue(Arrays.stream(infos).allMatch(i -> i.description != null && !i.description.isEmpty()));
	}
}
