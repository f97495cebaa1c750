/*
 * Starts the KDC and the RdpStubServer once for all tests, then checks that a valid keytab logs in
 * and that a missing or empty keytab is rejected with the driver's messages.
 */
package com.galrilor.jdbcdriver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rdpstub.RdpStubServer;
import rdpstub.StubKdc;

/**
 * Kerberos login through the stand-in server, with an in-process KDC.
 */
class KerberosLoginTest {
	private static StubKdc kdc;
	private static RdpStubServer server;
	private static String url;

	@TempDir
	static File dir;

	@BeforeAll
	static void startServers() throws Exception {
		kdc = new StubKdc(dir);
		// Set before any connection so that the JVM's Kerberos code reads the KDC's generated
		// configuration.
		System.setProperty("java.security.krb5.conf", kdc.getKrb5Conf().getPath());
		server = new RdpStubServer(0, "rdp", "secret", 4, 4, 100);
		server.useKerberos(StubKdc.SERVICE_PRINCIPAL, kdc.getServiceKeytab());
		// The server is created with port 0, and start returns the port it bound, which goes into
		// the URL.
		url = "jdbc:rdp1://localhost:" + server.start();
	}

	@AfterAll
	static void stopServers() throws Exception {
		server.stop();
		kdc.stop();
	}

	private static Properties kerberos(File keytab) {
		Properties props = new Properties();
		// The driver gets the service principal to authenticate to, the client principal, and the
		// keytab holding the client's key.
		props.setProperty(Driver.RDP_KRB_PRINC, StubKdc.SERVICE_PRINCIPAL);
		props.setProperty(Driver.CLIENT_KRB_PRINC, StubKdc.CLIENT_PRINCIPAL);
		props.setProperty(Driver.KEYTAB, keytab.getPath());
		return props;
	}

	@Test
	void keytabLoginRunsAQuery() throws Exception {
		try (Connection connection = DriverManager.getConnection(url, kerberos(kdc.getClientKeytab()));
				ResultSet rs = connection.createStatement().executeQuery("SELECT 'kerberos'")) {
			assertTrue(rs.next());
			assertEquals("kerberos", rs.getString(1));
		}
	}

	@Test
	void unusableKeytabsFailWithTheDriversMessage() throws Exception {
		File missing = new File(dir, "missing.keytab");
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, kerberos(missing)));
		// The messages are compared exactly, path included, so any change in the driver's wording
		// breaks this test.
		assertEquals("Kerberos keytab file does not exist: " + missing, e.getMessage());

		File empty = Files.createFile(dir.toPath().resolve("empty.keytab")).toFile();
		e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, kerberos(empty)));
		assertEquals("Kerberos keytab file is empty: " + empty, e.getMessage());
	}
}
