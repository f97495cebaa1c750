// Stand-in for the RDP server's Kerberos setup: an in-process KDC (Apache Kerby) with the client and the
// service principal, their keytabs and a krb5.conf, all written into one folder.
package rdpstub;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

public class StubKdc
{
	public static final String REALM = "EXAMPLE.COM";
	public static final String CLIENT_PRINCIPAL = "rdpuser@" + REALM;
	public static final String SERVICE_PRINCIPAL = "rdp/localhost@" + REALM;

	private final SimpleKdcServer kdc;
	private final File dir;

	/** Starts a KDC on a free TCP port and writes krb5.conf, client.keytab and service.keytab into dir. */
	public StubKdc(File dir) throws KrbException, IOException
	{
		this.dir = dir;
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir);
		kdc.setKdcRealm(REALM);
		kdc.setKdcHost("localhost");
		kdc.setAllowUdp(false);
		try (ServerSocket socket = new ServerSocket(0))
		{
			kdc.setKdcTcpPort(socket.getLocalPort());
		}
		kdc.init();
		kdc.start();
		kdc.createAndExportPrincipals(getClientKeytab(), CLIENT_PRINCIPAL);
		kdc.createAndExportPrincipals(getServiceKeytab(), SERVICE_PRINCIPAL);
	}

	public File getKrb5Conf()
	{
		return new File(dir, "krb5.conf");
	}

	public File getClientKeytab()
	{
		return new File(dir, "client.keytab");
	}

	public File getServiceKeytab()
	{
		return new File(dir, "service.keytab");
	}

	public void stop() throws KrbException
	{
		kdc.stop();
	}
}
