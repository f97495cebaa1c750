package com.galrilor.jdbcdriver;

import com.galrilor.common.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;

class JdbcSocket {
	private Socket socket;
	private OutputStream out;
	private InputStream in;
	private CharsetInfo charsetInfo;
	private String host;
	private int port; 

	JdbcSocket(JdbcConnection connection) throws IOException,UnknownHostException {
		socket = createSocketForJDBC(connection);
		setOut(socket.getOutputStream());
		setIn(socket.getInputStream());

		socket.setTcpNoDelay(connection.getTcpNoDelay());
		socket.setSoTimeout(connection.getSocketTimeout()*1000);
		socket.setKeepAlive(connection.getSocketKeepAlive());
	}

	/**
	 * Create and connect a socket to one of the hosts configured on the connection.
	 * @param connection supplies the bind address, login timeout and host list
	 * @return the socket of the last connect attempt
	 * @throws IOException if the last attempted host cannot be reached
	 */
	private  Socket createSocketForJDBC(JdbcConnection connection) throws IOException{
		String bindAddress = connection.getBindAddress();
		int loginTimeout = connection.getLoginTimeout();
		HostInfo[] hostArray = connection.getHostInfo();

		//Connection in order, connect to first host:port
		boolean bThrow = true;
		int index = 0;
		if (hostArray.length > 1)
		{
			//connecting to a random master server picked by the client driver
			Random rand = new Random();
			index = rand.nextInt( hostArray.length);
			bThrow = false;
		}

		host = hostArray[index].getHost();
		port = hostArray[index].getPort();
		int iTry = 1;
		socket = doConnect(bindAddress, host, port, loginTimeout, bThrow);
		while (socket != null && ! socket.isConnected()){
			if((index+1) < hostArray.length){
				index++;
			}else{
				index = 0;
			}
			host = hostArray[index].getHost();
			port = hostArray[index].getPort();
			iTry++;
			if(iTry == hostArray.length){
				// At the last test, throw exception
				bThrow = true;
			}else if(iTry > hostArray.length){
				break;
			}
			socket = doConnect(bindAddress, host, port, loginTimeout, bThrow);
		}

		return socket;
	}

	/**
	 * Try connect to host and port using the given loginTimeout and bindAddress
	 * @param bindAddress if not null or empty, is bound
	 * @param loginTimeout connect timeout in seconds
	 * @return the new socket, left unconnected if bThrow is false and bind/connect fails
	 * @throws IOException if bThrow is true and an exception occurs during bind/connect
	 */
	Socket doConnect(String bindAddress, String host, int port, int loginTimeout, boolean bThrow) throws IOException {
		Socket lSocket = new Socket();

		try {	    		
			InetSocketAddress address = new InetSocketAddress(host, port);
			if(bindAddress != null && !bindAddress.isEmpty() ) 	{	
				lSocket.bind(new InetSocketAddress(bindAddress, 0));	
			}					
			lSocket.connect(address, loginTimeout * 1000);		
		} catch(IOException e){
			if(bThrow){
				throw e;
			}
		}

		return lSocket;				
	}

	String getMAC() {
		try {
			NetworkInterface nic = NetworkInterface.getByInetAddress( socket.getLocalAddress());
			byte[] address = nic == null ? null : nic.getHardwareAddress();			

			if (address == null) {
				return null;
			}
			
			String mac = ""; 
			for(int k = 0;k<address.length;k++) {
				String macValue = String.format("%02X",address[k]);			
				mac = mac + macValue;		
			}		
			
			return mac;
			
		} catch (SocketException e) {
			return null;
		}
	}
	
	

	public String getLocalSocketAddr() {
		return socket.getLocalSocketAddress().toString();
	}

	public String getRemoteSocketAddr() {
		return socket.getRemoteSocketAddress().toString();
	}

	void setCharsetInfo(CharsetInfo charsetInfo) {
		this.charsetInfo = charsetInfo;
	}
	
	CharsetInfo getCharsetInfo() {
		return charsetInfo;
	}
	
	String getCharset() {
		return charsetInfo.getCharset();
	}

	public InputStream getInStream() {
		return in;
	}

	public OutputStream getOutStream() {
		return out;
	}

	public boolean isSockClosed() {
		return socket.isClosed();
	}
	

	boolean isConnected() {
		return socket != null;
	}
	
	void close() throws IOException {
		try {
			if (socket != null)
				socket.close();
		} finally {
			socket = null;
		}
	}

	void forceClose() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			} finally {
				socket = null;
			}
		}
	}

	protected int getTimeout() throws SocketException {
		return socket.getSoTimeout();
	}

	protected void setTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	protected void setKeepAlive(boolean keepAlive) throws SocketException {
		socket.setKeepAlive(keepAlive);
	}

	protected InputStream getIn() {
		return in;
	}

	protected void setIn(InputStream in) {
		this.in = in;
	}

	protected OutputStream getOut() {
		return out;
	}

	protected void setOut(OutputStream out) {
		this.out = out;
	}

	protected String getHost() {
		return host;
	}

	protected int getPort() {
		return port;
	}

	@Override
	protected void finalize() throws Throwable {
		// Make sure we are closed.
		try {
			close();
		} finally {
			super.finalize();			
		}		
	}

}
