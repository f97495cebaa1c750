/*
 * Turns a named connector into a live JDBC connection, using static state that every caller
 * shares. initial() splits the client URL: a "connector" query parameter becomes DEFAULTCONNECTOR
 * with NATIVE mode, and the remaining parameters are kept in connectionParams. getInstance()
 * stores the URL and properties that createConnectorConnection() and createRdpConnection() later
 * read, so it must be called first, and the latest call wins. createConnectorConnection() reads
 * the connector's DDL through a temporary RDP connection and builds a target URL, either taken
 * straight from the DDL or assembled from connectorTypeProps. fromJdbcUrl() then adds driver
 * options and connectionParams, and analyzeUrl() loads the driver class.
 */
package com.galrilor.jdbcdriver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

public class RdpJdbcUtils {
	public static String DEFAULT_CONNECTOR_NAME = "DEFAULT_CONNECTOR";
	/**
	 * Matched case-insensitively in createConnectorConnection, together with the literal "RAPIDS".
	 */
	static String RAPIDSDB_CONNECTOR_NAME = "RAPIDSDB";
	/**
	 * For each connector type, TYPE maps to a URL prefix and TYPE_TAIL to the separator between
	 * host:port and the database name. Only those two key forms are read here.
	 */
	static Properties connectorTypeProps = null;

	/**
	 * analyzeUrl matches these with startsWith, so HIVE_META also covers "jdbc:hive2" URLs.
	 */
	static final String MYSQL_META = "jdbc:mysql";
	static final String ORACLE_META = "jdbc:oracle";
	static final String IBMDB2_META = "jdbc:db2";
	static final String SQLSERVER_META = "jdbc:microsoft";
	static final String POSTGRE_META = "jdbc:postgresql";
	static final String HIVE_META = "jdbc:hive";
	static final String GREENPLUM_META = "jdbc:pivotal:greenplum";
	static final String RAPIDSDB_META = "jdbc:rdp";
	static final String SQLITE_META = "jdbc:sqlite";
	static final String VOLTDB_META = "jdbc:voltdb";

	static RDP_MODE mode = RDP_MODE.NATIVE;
	/**
	 * Static, so one getInstance call changes the target for every holder of the shared instance.
	 */
	private static String rdpUrl = null;
	/**
	 * Query text from the last initial() call. fromJdbcUrl appends it to every connector URL, and
	 * null means nothing is appended.
	 */
	private static String connectionParams = null;

	public static Properties rdpProperties = null;
	private static RdpJdbcUtils instance = new RdpJdbcUtils();

	public enum RDP_MODE {
		NATIVE, ANALYTICS
	}

	/**
	 * Overwrites both static fields on each call, then returns the single shared instance.
	 */
	static RdpJdbcUtils getInstance(String url, Properties rdpProps) {
		rdpUrl = url;
		rdpProperties = rdpProps;
		return instance;
	}

	static {
		connectorTypeProps = new Properties();
		connectorTypeProps.setProperty("ORACLE", "jdbc:oracle:thin:@");
		connectorTypeProps.setProperty("ORACLE_Driver", "oracle.jdbc.driver.OracleDriver");
		connectorTypeProps.setProperty("ORACLE_TAIL", ":");

		connectorTypeProps.setProperty("DB2", "jdbc:db2://");
		connectorTypeProps.setProperty("DB2_Driver", "com.ibm.db2.jcc.DB2Driver");
		connectorTypeProps.setProperty("DB2_TAIL", ":");

		connectorTypeProps.setProperty("MYSQL", "jdbc:mysql://");
		connectorTypeProps.setProperty("MYSQL_Driver", "com.mysql.jdbc.Driver");
		connectorTypeProps.setProperty("MYSQL_TAIL", "/");

		connectorTypeProps.setProperty("POSTGRES", "jdbc:postgresql://");
		connectorTypeProps.setProperty("POSTGRES_Driver", "org.postgresql.Driver");
		connectorTypeProps.setProperty("POSTGRES_TAIL", "/");

		connectorTypeProps.setProperty("VOLTDB", "jdbc:voltdb://");
		connectorTypeProps.setProperty("VOLTDB_Driver", "org.voltdb.jdbc.Driver");
		connectorTypeProps.setProperty("VOLTDB_TAIL", "/");

		connectorTypeProps.setProperty("GREENPLUM", "jdbc:pivotal:greenplum://");
		connectorTypeProps.setProperty("GREENPLUM_Driver", "com.pivotal.jdbc.GreenplumDriver");
		connectorTypeProps.setProperty("GREENPLUM_TAIL", "/;DatabaseName,");
		
		connectorTypeProps.setProperty("MEMSQL", "jdbc:mysql://");
		connectorTypeProps.setProperty("MEMSQL_Driver", "com.mysql.jdbc.Driver");
		connectorTypeProps.setProperty("MEMSQL_TAIL", "/");
		
		//RPDSQL should be NATIVE mode in Rapids
		connectorTypeProps.setProperty("RPDSQL", "jdbc:mysql://");
		connectorTypeProps.setProperty("RPDSQL_Driver", "com.mysql.jdbc.Driver");
		connectorTypeProps.setProperty("RPDSQL_TAIL", "/");
	}

	/**
	 * Returns a one-entry map. For the RAPIDS connector the key is the new connection's catalog
	 * and that connection is handed over open. In every other case the key is connectorName
	 * exactly as passed. A missing catalog row raises SQLException.
	 */
	Map<String, Connection> createConnectorConnection(String connectorName) throws SQLException {

		JdbcConnection rdpConn = null;
		String jdbcurl = null;
		String user = null;
		String password = null;
		Connection conn = null;
		try {
			if (connectorName.equalsIgnoreCase(RAPIDSDB_CONNECTOR_NAME)||
					connectorName.equalsIgnoreCase("RAPIDS")) {
				JdbcConnection rdpConnectorConn = new JdbcConnection(rdpUrl, rdpProperties);
				Map<String, Connection> m = new HashMap<String, Connection>();
				m.put(rdpConnectorConn.getCatalog(), rdpConnectorConn);
				return m;
			}
			// Used only for the catalog lookup and closed in the outer finally, whether the lookup
			// succeeds or fails.
			rdpConn = new JdbcConnection(rdpUrl, rdpProperties);
			Statement stmt = rdpConn.createStatement();
			// Quotes in the name are doubled so it stays inside the string literal
			String connectorsql = "select * from RAPIDS.SYSTEM.CONNECTORS where CONNECTOR_NAME='"
					+ connectorName.toUpperCase().replace("'", "''") + "'";
			ResultSet connectorRS = stmt.executeQuery(connectorsql);
			try {
				// Only the first matching row is read.
				if (connectorRS.next()) {
					String connectorType = connectorRS.getString("CONNECTOR_TYPE");
					String connectorDDL = connectorRS.getString("CONNECTOR_DDL");
					// The check is case-insensitive. A DDL with either word supplies a full URL;
					// otherwise the URL is assembled from HOST, PORT and DATABASE or SID tokens.
					if (connectorDDL.toUpperCase().contains("CONNECTIONSTRING")
							|| connectorDDL.toUpperCase().contains("URL")) {
						if (connectorType.equals("HADOOP")) {
							// Hadoop connector connect with
							// 'CONNECTIONSTRING='xx''
							int prefix = connectorDDL.indexOf("{");
							// Only the text between the first "{" and the first "}" is parsed. A
							// DDL with no "}" gives -1 here, and substring then throws.
							int suffix = connectorDDL.indexOf("}");
							connectorDDL = connectorDDL.substring(prefix + 1, suffix);
							connectorDDL = connectorDDL.replaceAll("''", "");
							String sections[] = connectorDDL.split(",");
							for (String section : sections) {
								if (section.trim().toUpperCase().startsWith("USER=")) {
									// Plain split keeps only the text up to a second "=", while
									// PASSWORD uses limit 2. So PASSWORD='a=b' yields a=b.
									user = section.trim().split("=")[1].replace("'", "");
								}

								if (section.trim().toUpperCase().startsWith("PASSWORD=")) {
									password = section.trim().split("=", 2)[1].replace("'", "");
								}
								if (section.trim().toUpperCase().startsWith("CONNECTIONSTRING=")) {
									// parseConnStr uses only the length of its second argument, so
									// this lowercase key cuts the same 17 characters as the
									// uppercase one.
									jdbcurl = parseConnStr(section, "connectionstring=");
								}
								if (section.trim().toUpperCase().startsWith("URL=")) {
									jdbcurl = parseConnStr(section, "URL=");
								}
							}
						} else {
							// other connector connect with
							// 'CONNECTIONSTRING = xx'
							String sections[] = connectorDDL.split(",");
							for (String section : sections) {
								// Tokens are split on spaces too, so a key only matches when
								// written as KEY=value with no space around "=".
								String tmp[] = section.trim().split(" ");

								for (String k : tmp) {
									if (k.trim().toUpperCase().startsWith("USER=")) {
										user = k.trim().split("=")[1].replace("'", "");
									}

									if (k.trim().toUpperCase().startsWith("PASSWORD=")) {
										password = k.trim().split("=", 2)[1].replace("'", "");
									}

									if (k.trim().toUpperCase().startsWith("CONNECTIONSTRING=")) {
										jdbcurl = parseConnStr(k, "CONNECTIONSTRING=");
									}
									if (k.trim().toUpperCase().startsWith("URL=")) {
										jdbcurl = parseConnStr(k, "URL=");
									}
								}
							}
						}
						try {
							// If no token set a URL, jdbcurl is still null here. The
							// NullPointerException that fromJdbcUrl then raises is wrapped in
							// SQLException.
							conn = fromJdbcUrl(jdbcurl, user, password, null);
						} catch (Exception e) {
							e.printStackTrace();
							throw new SQLException(e);
						}

					} else {
						String dbName = null;
						String port = null;
						String host = null;
						// Defaults to "false", so MySQL-prefixed URLs always carry a useSSL value.
						String useSSL = "false";
						String sections[] = connectorDDL.split(",");
						for (String section : sections) {
							String tmp[] = section.trim().split(" ");
							for (String k : tmp) {
								if (k.trim().toUpperCase().startsWith("USER=")) {
									user = k.trim().split("=")[1].replace("'", "");
								} else if (k.trim().toUpperCase().startsWith("PASSWORD=")) {
									password = k.trim().split("=", 2)[1].replace("'", "");
								} else if (k.trim().toUpperCase().startsWith("DATABASE=")) {
									dbName = k.trim().split("=")[1].replace("'", "");
								} else if (k.trim().toUpperCase().startsWith("SID=")) {
									// DATABASE and SID both fill dbName, and whichever token comes
									// later wins.
									dbName = k.trim().split("=")[1].replace("'", "");
								} else if (k.trim().toUpperCase().startsWith("HOST=")) {
									host = k.trim().split("=")[1].replace("'", "");
								} else if (k.trim().toUpperCase().startsWith("PORT=")) {
									port = k.trim().split("=")[1].replace("'", "");
								} else if (k.trim().toUpperCase().startsWith("USESSL")
										&& !k.trim().toUpperCase().startsWith("USESSL=")) {
									useSSL = "true";
								} else if (k.trim().toUpperCase().startsWith("USE_SSL")
										&& !k.trim().toUpperCase().startsWith("USE_SSL=")) {
									useSSL = "true";
								} else if (k.trim().toUpperCase().startsWith("USE_SSL=")
										|| k.trim().toUpperCase().startsWith("USESSL=")) {
									useSSL = k.trim().split("=")[1].replace("'", "");
								}
							}
						}
						// The prefix is looked up with the type as stored, and the tail with the
						// upper-cased type. An unknown type yields a null prefix.
						String prefix = connectorTypeProps.getProperty(connectorType);
						String tailKey = connectorType.toUpperCase() + "_TAIL";
						String tail = connectorTypeProps.getProperty(tailKey);

						jdbcurl = prefix + host + ":" + port + tail + dbName;
						if (prefix == null) {
							throw new SQLException(
									"This connector does not support use connector command, Please run 'use connector rapids;' before running other commands");
						}
						// MySQL URLs carry the useSSL flag
						if (prefix.startsWith("jdbc:mysql://") && useSSL != null) {
							// MEMSQL and RPDSQL share the MySQL prefix, so they get this flag too.
							jdbcurl = jdbcurl + "?useSSL=" + useSSL;
						}
						try {
							conn = fromJdbcUrl(jdbcurl, user, password, dbName);
						} catch (Exception e) {
							e.printStackTrace();
							throw new SQLException(e);
						}

					}
				} else {
					throw new SQLException("defaultConnector is wrong or not exist.");
				}
			} finally {
				if (connectorRS != null)
					connectorRS.close();
				// The statement is closed even when parsing or connecting throws.
				stmt.close();
			}
		} finally {
			if (rdpConn != null) {
				rdpConn.close();
			}
		}
		Map<String, Connection> m = new HashMap<String, Connection>();
		m.put(connectorName, conn);
		return m;
	}

	/**
	 * Null user or password is sent as an empty string. When the URL contains "mysql" anywhere,
	 * fixed timeout and reconnect options are joined on first, and connectionParams after them.
	 * Each join uses "?" if the URL has neither "?" nor "&", appends directly after a trailing
	 * "&", and otherwise adds "&". A URL with "&" but no "?" matches no branch and gets nothing
	 * appended.
	 */
	private Connection fromJdbcUrl(String jdbcurl, String user, String password, String dbName) throws SQLException,
			ClassNotFoundException, InstantiationException, IllegalAccessException {
		Properties prop = new Properties();
		user = user == null ? "" : user;
		prop.put("user", user);

		password = password == null ? "" : password;
		prop.put("password", password);
		// MySql driver supports the "connectTimeout" parameter to avoid client
		// side connections hang
		if (jdbcurl.contains("mysql")) {
			if (!jdbcurl.contains("?") && !jdbcurl.contains("&")) {
				jdbcurl = jdbcurl + "?connectTimeout=100000&autoReconnect=true&maxReconnects=6&zeroDateTimeBehavior=convertToNull";
			} else if (jdbcurl.contains("?") && jdbcurl.endsWith("&")) {
				jdbcurl = jdbcurl + "connectTimeout=100000&autoReconnect=true&maxReconnects=6&zeroDateTimeBehavior=convertToNull";
			} else if (jdbcurl.contains("?") && !jdbcurl.endsWith("&")) {
				jdbcurl = jdbcurl + "&connectTimeout=100000&autoReconnect=true&maxReconnects=6&zeroDateTimeBehavior=convertToNull";
			}

		}
		if (connectionParams != null) {
			if (!jdbcurl.contains("?") && !jdbcurl.contains("&")) {
				jdbcurl = jdbcurl + "?";
				jdbcurl = jdbcurl + connectionParams;
			} else if (jdbcurl.contains("?") && jdbcurl.endsWith("&")) {
				jdbcurl = jdbcurl + connectionParams;
			} else if (jdbcurl.contains("?") && !jdbcurl.endsWith("&")) {
				jdbcurl = jdbcurl + "&";
				jdbcurl = jdbcurl + connectionParams;
			}
		}
		// The driver is instantiated directly rather than found through DriverManager. For an
		// unrecognised prefix it is null, and the connect call then fails with
		// NullPointerException.
		java.sql.Driver driver = analyzeUrl(jdbcurl);
		return driver.connect(jdbcurl, prop);
	}

	/**
	 * Chooses a driver class by URL prefix. MySQL tries the older class name first, then the cj
	 * name, and rethrows the second ClassNotFoundException. DB2 tries three class names in order,
	 * and only the last failure propagates. Returns null when no prefix matches.
	 */
	private java.sql.Driver analyzeUrl(String jdbcurl) throws ClassNotFoundException, IllegalAccessException,
			InstantiationException {
		java.sql.Driver driver = null;
		if (jdbcurl.startsWith(MYSQL_META)) {
			Class clazz = null;
			try {
				clazz = Class.forName("com.mysql.jdbc.Driver");

			} catch (ClassNotFoundException e) {
				if (clazz == null) {
					try {
						clazz = Class.forName("com.mysql.cj.jdbc.Driver");
					} catch (ClassNotFoundException e1) {
						if (clazz == null) {
							throw e1;
						}
					}
				}
			}
			driver = (java.sql.Driver) clazz.newInstance();
		} else if (jdbcurl.startsWith(ORACLE_META)) {
			driver = (java.sql.Driver) Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
		} else if (jdbcurl.startsWith(IBMDB2_META)) {
			Class clazz = null;
			try {
				clazz = Class.forName("COM.ibm.db2.jdbc.app.DB2Driver");

			} catch (ClassNotFoundException e) {
				if (clazz == null) {
					try {
						clazz = Class.forName("COM.ibm.db2.jdbc.net.DB2Driver");

					} catch (ClassNotFoundException e1) {
						if (clazz == null) {
							clazz = Class.forName("com.ibm.db2.jcc.DB2Driver");
						}
					}
				}
			}
			driver = (java.sql.Driver) clazz.newInstance();
		} else if (jdbcurl.startsWith(SQLSERVER_META)) {
			driver = (java.sql.Driver) Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver").newInstance();
		} else if (jdbcurl.startsWith(POSTGRE_META)) {
			driver = (java.sql.Driver) Class.forName("org.postgresql.Driver").newInstance();
		} else if (jdbcurl.startsWith(HIVE_META)) {
			driver = (java.sql.Driver) Class.forName("org.apache.hive.jdbc.HiveDriver").newInstance();
		} else if (jdbcurl.startsWith(GREENPLUM_META)) {
			driver = (java.sql.Driver) Class.forName("com.pivotal.jdbc.GreenplumDriver").newInstance();
		} else if (jdbcurl.startsWith(SQLITE_META)) {
			driver = (java.sql.Driver) Class.forName("org.sqlite.JDBC").newInstance();
		} else if (jdbcurl.startsWith(RAPIDSDB_META)) {
			driver = (java.sql.Driver) Class.forName("com.galrilor.jdbcdriver.Driver").newInstance();
		} else if (jdbcurl.startsWith(VOLTDB_META)) {
			driver = (java.sql.Driver) Class.forName("org.voltdb.jdbc.Driver").newInstance();
		}
		return driver;
	}

	/**
	 * Trims, drops start.length() characters (the content of start is not compared), then strips
	 * all leading and trailing single quotes. Example: "URL='jdbc:x'" gives "jdbc:x".
	 */
	private String parseConnStr(String jdbcurl, String start) {
		jdbcurl = jdbcurl.trim().substring(start.length());
		while (jdbcurl.startsWith("'")) {
			jdbcurl = jdbcurl.substring(1, jdbcurl.length());
		}
		while (jdbcurl.endsWith("'")) {
			jdbcurl = jdbcurl.substring(0, jdbcurl.length() - 1);
		}
		return jdbcurl;
	}

	/**
	 * Builds a fresh connection from the static URL and properties on every call, and the caller
	 * owns it.
	 */
	Connection createRdpConnection() throws SQLException {
		return new JdbcConnection(rdpUrl, rdpProperties);
	}

	static Connection initial(String url, Properties props) throws SQLException {

		connectionParams = null;
		// The last "?" is used, so any earlier "?" stays in the base URL.
		int index = url.lastIndexOf("?");
		String rdpUrl = url;
		if (index != -1) {
			connectionParams = url.substring(index + 1);
			String[] parameters = url.substring(index + 1).split("&");
			for (String parameter : parameters) {
				if (parameter.toLowerCase().startsWith("connector")) {
					props.setProperty("DEFAULTCONNECTOR",
							parameter.split("=")[1].toUpperCase());
					props.setProperty("MODE", RDP_MODE.NATIVE.toString());
					rdpUrl = url.substring(0, index);
					// the connector parameter is the RDP server's; the others go on to the connector's URL
					String others = Arrays.stream(parameters).filter(p -> p != parameter).collect(Collectors.joining("&"));
					connectionParams = others.isEmpty() ? null : others;
					break;
				}
			}
		}
		// A MODE already present in props is honoured too, even when no connector parameter was
		// given. A value that is not NATIVE or ANALYTICS makes valueOf throw
		// IllegalArgumentException.
		if (props.containsKey("MODE")) {
			return new RdpJdbcConnectionFacade(rdpUrl, props,
					RDP_MODE.valueOf(props.getProperty("MODE").toUpperCase()));
		} else {
			// Without MODE the full original URL, query included, is passed on in ANALYTICS mode.
			props.setProperty("MODE", RDP_MODE.ANALYTICS.toString());
			return new RdpJdbcConnectionFacade(url, props,
					RDP_MODE.valueOf(props.getProperty("MODE").toUpperCase()));
		}

	}

}
