// Stand-in for the RDP database server, which can't be had: it speaks the driver's wire protocol
// over TCP and runs the queries on an embedded H2 database named RAPIDS.
package rdpstub;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class RdpStubServer
{
	public static final int DEFAULT_PORT = 4333;
	public static final String DEFAULT_USER = "rdp";
	public static final String DEFAULT_PASSWORD = "rdp";
	public static final int DEFAULT_VERSION = 4;
	public static final int DEFAULT_BATCH_SIZE = 100;

	static final String H2_URL = "jdbc:h2:mem:RAPIDS;DB_CLOSE_DELAY=-1";

	private final int requestedPort;
	final String user;
	final String password;
	final int minVersion;
	final int maxVersion;
	final int batchSize;
	private final AtomicLong statementIds = new AtomicLong();
	private final Set<Socket> clients = new HashSet<>();
	private ServerSocket serverSocket;
	private Thread acceptor;
	private boolean stopped;
	/** The service principal's keys, once Kerberos logins are accepted. */
	Subject kerberosSubject;

	/** A server on a free port with the default user, password, protocol version and batch size. */
	public RdpStubServer()
	{
		this(0, DEFAULT_USER, DEFAULT_PASSWORD, DEFAULT_VERSION, DEFAULT_VERSION, DEFAULT_BATCH_SIZE);
	}

	/**
	 * @param port the port to listen on, 0 for a free one
	 * @param minVersion lowest protocol version accepted
	 * @param maxVersion highest protocol version accepted
	 * @param batchSize most rows sent in one RowDataResponse
	 */
	public RdpStubServer(int port, String user, String password, int minVersion, int maxVersion, int batchSize)
	{
		this.requestedPort = port;
		this.user = user;
		this.password = password;
		this.minVersion = minVersion;
		this.maxVersion = maxVersion;
		this.batchSize = Math.max(1, batchSize);
	}

	/** Creates SYSTEM.CONNECTORS if missing, binds the port and accepts clients; returns the bound port. */
	public synchronized int start() throws IOException, SQLException
	{
		try (Connection connection = openDatabase(); Statement statement = connection.createStatement())
		{
			statement.execute("CREATE SCHEMA IF NOT EXISTS SYSTEM");
			statement.execute("CREATE TABLE IF NOT EXISTS SYSTEM.CONNECTORS "
					+ "(CONNECTOR_NAME VARCHAR, CONNECTOR_TYPE VARCHAR, CONNECTOR_DDL VARCHAR)");
		}
		serverSocket = new ServerSocket(requestedPort);
		acceptor = new Thread(this::acceptClients, "rdp-stand-in-acceptor");
		acceptor.setDaemon(true);
		acceptor.start();
		return serverSocket.getLocalPort();
	}

	public synchronized int getPort()
	{
		return serverSocket.getLocalPort();
	}

	/** Closes the server socket and every client socket. */
	public synchronized void stop() throws IOException
	{
		stopped = true;
		if (serverSocket != null)
		{
			serverSocket.close();
		}
		for (Socket client : clients)
		{
			client.close();
		}
		clients.clear();
	}

	/** Accepts Kerberos logins as the service principal, whose key is read from keytab. */
	public void useKerberos(String servicePrincipal, File keytab) throws LoginException
	{
		AppConfigurationEntry entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
				AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("principal", servicePrincipal,
						"useKeyTab", "true", "keyTab", keytab.getPath(), "storeKey", "true", "isInitiator", "false",
						"doNotPrompt", "true"));
		LoginContext login = new LoginContext("rdp-server", new Subject(), null, new Configuration()
		{
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name)
			{
				return new AppConfigurationEntry[] { entry };
			}
		});
		login.login();
		kerberosSubject = login.getSubject();
	}

	static Connection openDatabase() throws SQLException
	{
		return DriverManager.getConnection(H2_URL);
	}

	long nextStatementId()
	{
		return statementIds.incrementAndGet();
	}

	private void acceptClients()
	{
		while (true)
		{
			Socket socket;
			try
			{
				socket = serverSocket.accept();
			}
			catch (IOException e)
			{
				return; // server socket closed
			}
			synchronized (this)
			{
				if (stopped)
				{
					closeQuietly(socket);
					return;
				}
				clients.add(socket);
			}
			Thread thread = new Thread(() -> serve(socket), "rdp-stand-in-client-" + socket.getPort());
			thread.setDaemon(true);
			thread.start();
		}
	}

	private void serve(Socket socket)
	{
		try
		{
			new RdpStubSession(this, socket).run();
		}
		finally
		{
			synchronized (this)
			{
				clients.remove(socket);
			}
			closeQuietly(socket);
		}
	}

	private static void closeQuietly(Socket socket)
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			// nothing left to do with it
		}
	}

	/**
	 * Options: --port N (0 = free port), --user U, --password P, --min-version N, --max-version N, --batch-size N,
	 * --kdc DIR (start a KDC whose krb5.conf and keytabs go into DIR, and accept Kerberos logins).
	 */
	public static void main(String[] args) throws Exception
	{
		int port = DEFAULT_PORT;
		String user = DEFAULT_USER;
		String password = DEFAULT_PASSWORD;
		int minVersion = DEFAULT_VERSION;
		int maxVersion = DEFAULT_VERSION;
		int batchSize = DEFAULT_BATCH_SIZE;
		File kdcDir = null;
		for (int i = 0; i < args.length; i++)
		{
			String option = args[i];
			if (i + 1 >= args.length)
			{
				throw new IllegalArgumentException("Missing value for " + option);
			}
			String value = args[++i];
			switch (option)
			{
				case "--port" -> port = Integer.parseInt(value);
				case "--user" -> user = value;
				case "--password" -> password = value;
				case "--min-version" -> minVersion = Integer.parseInt(value);
				case "--max-version" -> maxVersion = Integer.parseInt(value);
				case "--batch-size" -> batchSize = Integer.parseInt(value);
				case "--kdc" -> kdcDir = new File(value);
				default -> throw new IllegalArgumentException("Unknown option " + option);
			}
		}
		RdpStubServer server = new RdpStubServer(port, user, password, minVersion, maxVersion, batchSize);
		if (kdcDir != null)
		{
			kdcDir.mkdirs();
			StubKdc kdc = new StubKdc(kdcDir);
			System.setProperty("java.security.krb5.conf", kdc.getKrb5Conf().getPath());
			server.useKerberos(StubKdc.SERVICE_PRINCIPAL, kdc.getServiceKeytab());
			System.out.println("Kerberos KDC for realm " + StubKdc.REALM + ": -Djava.security.krb5.conf="
					+ kdc.getKrb5Conf() + " rdpkrbprincipal=" + StubKdc.SERVICE_PRINCIPAL + " clientkrbprincipal="
					+ StubKdc.CLIENT_PRINCIPAL + " keytab=" + kdc.getClientKeytab());
		}
		System.out.println("RDP stand-in listening on port " + server.start());
		server.acceptor.join();
	}
}
