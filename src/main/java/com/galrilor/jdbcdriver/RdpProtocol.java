/*
 * Implements the client side of a framed Thrift wire protocol for a JDBC connection: the login
 * handshake, query execution, and decoding of streamed row batches into Java values. Every message
 * goes out and comes in as an 8-byte header (total length, type byte) followed by a
 * compact-protocol Thrift payload, handled by sendMessage, readMessageHeader and
 * readMessagePayload. login runs the compatibility, tunnel, authentication (plain or Kerberos
 * through JAAS and GSS) and session-change dialogs in that order. executeSQL sends one
 * QueryExecuteRequest and then drives handleMessageState, a state machine keyed on lastQueryState
 * and the next message type. nextRow, readMoreData, clearResponseQueue and cleanUp share the
 * per-query fields currentMessageHeader, currentRowDataResponse, isSocketDrained and
 * statementReceipts.
 */
package com.galrilor.jdbcdriver;

import com.google.common.base.Preconditions;
import com.galrilor.common.HexFormatter;
import com.galrilor.jdbcdriver.exceptions.JdbcDriverInvalidMessageTypeException;
import com.galrilor.jdbcdriver.exceptions.JdbcDriverPayloadTooBigException;
import com.galrilor.jdbcdriver.exceptions.JdbcDriverProtocolDecodingException;
import com.galrilor.jdbcdriver.exceptions.JdbcDriverProtocolEncodingException;
import com.galrilor.jdbcdriver.exceptions.JdbcDriverProtocolHandlerException;
import com.galrilor.jdbcdriver.exceptions.JdbcDriverProtocolIOException;
import com.galrilor.jdbcdriver.exceptions.JdbcDriverProtocolSequenceException;
import com.galrilor.jdbcdriver.exceptions.JdbcDriverRuntimeException;
import com.galrilor.jdbcdriver.exceptions.JdbcDriverSocketClosedException;
import com.galrilor.wirelineprotocol.messages.compatibility.ProtocolCompatibleRequest;
import com.galrilor.wirelineprotocol.messages.compatibility.ProtocolIncompatibleResponse;
import com.galrilor.wirelineprotocol.messages.v4.ClearTextTunnelRequest;
import com.galrilor.wirelineprotocol.messages.v4.ColumnMetadata;
import com.galrilor.wirelineprotocol.messages.v4.ColumnValue;
import com.galrilor.wirelineprotocol.messages.v4.DataType;
import com.galrilor.wirelineprotocol.messages.v4.Date;
import com.galrilor.wirelineprotocol.messages.v4.ErrorResponse;
import com.galrilor.wirelineprotocol.messages.v4.GssNegotiationMsg;
import com.galrilor.wirelineprotocol.messages.v4.Interval;
import com.galrilor.wirelineprotocol.messages.v4.IntervalType;
import com.galrilor.wirelineprotocol.messages.v4.KerberosAuthenticationRequest;
import com.galrilor.wirelineprotocol.messages.v4.MessageTypes;
import com.galrilor.wirelineprotocol.messages.v4.PingRequest;
import com.galrilor.wirelineprotocol.messages.v4.PlainAuthenticationRequest;
import com.galrilor.wirelineprotocol.messages.v4.QueryExecuteRequest;
import com.galrilor.wirelineprotocol.messages.v4.QueryReceiptResponse;
import com.galrilor.wirelineprotocol.messages.v4.Row;
import com.galrilor.wirelineprotocol.messages.v4.RowDataResponse;
import com.galrilor.wirelineprotocol.messages.v4.RowMetadataResponse;
import com.galrilor.wirelineprotocol.messages.v4.SessionChangeRequest;
import com.galrilor.wirelineprotocol.messages.v4.StatementReceipt;
import com.galrilor.wirelineprotocol.messages.v4.StatementResponse;
import com.galrilor.wirelineprotocol.messages.v4.Time;
import com.galrilor.wirelineprotocol.messages.v4.Timestamp;
import com.galrilor.wirelineprotocol.messages.v4.WarningResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.time.Duration;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.thrift.TBase;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.transport.TTransportException;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.slf4j.LoggerFactory;

public class RdpProtocol
    {
	/**
	 * Version sent in the compatibility request and used to build the v4 message package name. It
	 * is also the only version getDataTypeFrom and getMessageTypeName accept.
	 */
	public static final int PROTOCOL_VERSION = 4;
	
	private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(RdpProtocol.class.getName());

    /**
     * Header layout: bytes 0-3 hold the big-endian total frame length including these 8 bytes,
     * byte 4 holds the message type, and bytes 5-7 are written as zero and ignored on read.
     */
    public static final int MSG_HEADER_SIZE = 8;
    
    /**
     * Caps the payload so that payload plus header still fits in an int. At the limit,
     * (Integer.MAX_VALUE - 8) + 8 equals Integer.MAX_VALUE, so totalMessageSize in sendMessage
     * cannot overflow.
     */
    protected static final int MAX_MSG_PAYLOAD_SIZE = Integer.MAX_VALUE - MSG_HEADER_SIZE;

    /**
     * Initial buffer size in readBytes (65536 bytes). Larger payloads grow the buffer as bytes
     * arrive instead of allocating the full header-declared length up front.
     */
    private static final int READ_CHUNK_SIZE = 64 * 1024;

    /**
     * The serializer and deserializer share this compact-protocol factory, so outgoing and
     * incoming payloads use the same Thrift encoding.
     */
    private TCompactProtocol.Factory factory = new TCompactProtocol.Factory();

    private TSerializer serializer = new TSerializer(factory);
    private TDeserializer deserializer = new TDeserializer(factory);

    /**
     * Taken from the socket in the constructor and set to null by close. Each read and write in
     * this class goes through these two streams.
     */
    private InputStream inStream;
    private OutputStream outStream;
    
    /**
     * Created by KerberosNegotiationAction.run during Kerberos login and disposed by close. It
     * stays null for plain authentication.
     */
    private GSSContext gssContext;
    
    /**
     * Static cache filled by getHostName on its first call and shared by every instance, including
     * the "UNKNOWN" fallback, which is therefore never retried.
     */
    private static String hostName;
	
	/**
	 * Single-valued kind reported by getProtocolType.
	 */
	enum ProtocolType
	{
		WIRE,
	}
	
	/**
	 * Decoded frame header. payloadLength is the header's total length minus the 8 header bytes,
	 * so it counts only the Thrift payload still unread on the stream.
	 */
	private static class MessageHeader
	{
		private MessageTypes payloadType;
		private int payloadLength;
	
		public MessageHeader(MessageTypes payloadType, int payloadLength)
		{
			this.payloadLength = payloadLength;
			this.payloadType = payloadType;
		}
		public MessageTypes getPayloadType()
		{
			return payloadType;
		}
		public int getPayloadLength()
		{
			return payloadLength;
		}	
	}
	// Private global fields
	
	private final JdbcConnection connection;
	/**
	 * Supplies the streams and the read timeout that isAlive temporarily replaces.
	 */
	private final JdbcSocket socket;
	
	/**
	 * Batch of rows that nextRow is iterating. It is null when no batch is loaded, and
	 * readMoreData clears it before trying to fetch the next one.
	 */
	private RowDataResponse currentRowDataResponse;
	/**
	 * Set when a RowMetadataResponse is handled, cleared by cleanUp.
	 */
	private boolean hasRowMetadataResponse;
	/**
	 * Type of the last non-warning message, or QueryExecuteRequest right after a query is sent.
	 * handleMessageState picks its transition from this value and the next incoming type.
	 */
	private MessageTypes lastQueryState;
	/**
	 * True when the current query has no more server messages to read. It starts true, is set
	 * false when a query is sent, and is set true again on QueryExecuteResponse, on an error
	 * before any receipt, or by cleanUp.
	 */
	private boolean isSocketDrained;
	
	/**
	 * Position of the next row to decode within currentRowDataResponse. It is reset to 0 for each
	 * new batch.
	 */
	private long iCurrentRowIndex;
	/**
	 * Row count from the latest StatementResponse, reset by cleanUp and by each
	 * RowMetadataResponse.
	 */
	private long affectedRows;
	
	/**
	 * Column descriptors from the RowMetadataResponse. rowData has the same length and is
	 * overwritten in place for every decoded row, so callers must read a row before advancing.
	 */
	private ColInfo[] columns;
	private Object[] rowData;
	
	/**
	 * A header whose payload has not yet been read. handleMessageState leaves a second
	 * RowDataResponse header here, and readMoreData consumes it later.
	 */
	private MessageHeader currentMessageHeader;
	/**
	 * Makes close run its body only once.
	 */
	private boolean isClosed;

	/**
	 * Obtained from the connection at the start of executeSQL and isAlive, then released and reset
	 * to null in their finally blocks, so each call fetches it again.
	 */
	private Semaphore connectionLock;
	
	/**
	 * Receipts appended from a QueryReceiptResponse. The first one is removed on each
	 * StatementResponse or ErrorResponse handled while results are returned, and all are cleared
	 * on QueryExecuteResponse or cleanUp.
	 */
	private ConcurrentLinkedDeque<StatementReceipt> statementReceipts;
	
	// Map to store and lookup Thrift message types by class
	private static final Map<Class<? extends TBase>, Integer> messageTypeMap;

	/**
	 * Builds the class-to-type-number map by turning each MessageTypes name into a class name. The
	 * three compatibility messages live in the compatibility package and every other one in the v4
	 * package; for example, PingRequest maps to
	 * com.galrilor.wirelineprotocol.messages.v4.PingRequest. A missing class raises an unchecked
	 * exception here, which fails initialization of this whole class.
	 */
	static 
	{
		final String packageName = "com.galrilor.wirelineprotocol.messages.";
		final String versionStr = "v" + PROTOCOL_VERSION + ".";
		final String compatibilityStr = "compatibility.";
		
		Map<Class<? extends TBase>,Integer> typeMap = new HashMap<Class<? extends TBase>,Integer>();
		Class clazz;
		
		try 
		{
			for (MessageTypes typeEnum : MessageTypes.values())
			{
				switch(typeEnum)
				{
				case ProtocolCompatibleRequest:
				case ProtocolCompatibleResponse:
				case ProtocolIncompatibleResponse:
					clazz = Class.forName(packageName + compatibilityStr + typeEnum.name());
					break;
				default:
					clazz = Class.forName(packageName + versionStr + typeEnum.name());
				}
				typeMap.put(clazz, typeEnum.getValue());
			}
		} 
		catch (ClassNotFoundException e) 
		{
			throw new JdbcDriverRuntimeException(e);
		}
		// Published as an unmodifiable view, so lookups in getMessageType cannot alter it.
		messageTypeMap = Collections.unmodifiableMap(typeMap);
	}

	// Global methods
	public RdpProtocol(JdbcConnection connection) throws SQLException, TTransportException
	{
		this.connection = connection;
		this.socket = connection.getSocket();

		// The constructor only caches the streams and resets state; nothing is sent. Because
		// isSocketDrained starts true, nextRow returns false until a query has been executed.
		this.inStream = socket.getInStream();
		this.outStream = socket.getOutStream();
		this.gssContext = null;

		this.currentRowDataResponse = null;
		this.hasRowMetadataResponse = false;
		this.lastQueryState = null;

		this.iCurrentRowIndex = 0l;
		this.isSocketDrained = true;
		this.affectedRows = 0l;

		this.currentMessageHeader = null;
		this.statementReceipts = new ConcurrentLinkedDeque<StatementReceipt>();
		
	}
	
	/**
	 * Throws SQLState HY010 once the owning connection reports that it is closed. nextRow,
	 * getMoreResults and isMaybeMoreDataToCome call it first.
	 */
	private void checkOpen() throws SQLException
	{
		if (connection.isClosed())
		{
			throw new SQLException("error.generic.closed", "HY010");
		}
	}
	
	public ColInfo[] getColumns()
	{
		return this.columns;
	}

	/**
	 * Allocates a fresh rowData array matching the new column count; a null argument fails on
	 * cols.length.
	 */
	public void setColumns(ColInfo[] cols)
	{
		this.columns = cols;
		this.rowData = new Object[cols.length];
	}
	
	public Object[] getRowData()
	{
		return this.rowData;
	}
	
	/**
	 * Runs the handshake in a fixed order: version compatibility, tunnel setup, authentication,
	 * then session change. Each dialog reads the server's reply before the next one sends, so the
	 * stream stays in step. A socket read timeout at any stage surfaces as a plain SQLException.
	 */
	public void login(SQLDiagnostic messages) throws SQLException
	{
		try
		{			
			// Describes the client to the server, for example "prog: JDBC client; pid: 4711; host:
			// ...; jdbc_ver: ...", using "JDBC client" when the connection has no program name.
			String clientDesc = String.format("prog: %s; pid: %d; host: %s; jdbc_ver: %s", 
					(connection.getProgName() == null)
					? "JDBC client"
					: connection.getProgName(), 
					connection.getProcessId(),
					connection.getClientHostDesc(),
					Driver.getVersion());
			
			doProtocolCompatibilityDialog(clientDesc);
			
			doTunnelDialog(messages);
			
			// Kerberos and plain authentication both return an ErrorResponse on rejection rather
			// than throwing. This method turns that response into SQLState 28R01.
			if (connection.getUseKerberos())
			{
				String rdpPrincipal = connection.getRdpKerberosPrincipal();
				String clientPrincipal = connection.getClientKerberosPrincipal();
				String username = connection.getUser();
				Path keytab = connection.getKeytab();
				ErrorResponse errorResponse = doKerberosAuthenticationDialog(rdpPrincipal, 
																			 clientPrincipal, 
																			 keytab,
																			 username,
																			 messages);

				if (errorResponse != null)
				{
					LOG.debug("Could not authenticate with RapidsDB (kerberos).");
					throw new SQLException(errorResponse.getErrorString(),"28R01");
				}
			}
			else
			{				
				String username = connection.getUser();
				// A null password is sent as an empty string, and a null or empty user name is
				// sent as an empty string.
				String password = (connection.getPassword() == null) ? "" : connection.getPassword();
	
				if (username == null || username.isEmpty()) // empty username
				{
					LOG.debug("Using an empty username to authenticate with RapidsDB.");
					username = "";
				}
		
				ErrorResponse errorResponse = doPlainAuthenticationDialog(username, password, messages);
				if (errorResponse != null)
				{
					LOG.debug("Could not authenticate with RapidsDB (username/password).");
					throw new SQLException(errorResponse.getErrorString(), "28R01");
				}
			}
	
			// Reached only after authentication returned no error.
			doSessionChangeDialog(messages);
		}
		catch (SocketTimeoutException e)
		{
			throw new SQLException(e);
		}
	}

	/**
	 * Checks that the connection is open, then reports true whatever the state of the current
	 * query.
	 */
	public boolean getMoreResults() throws SQLException 
	{
    	checkOpen();

		return true;
	}

	public boolean hasRowData()
	{
		if (currentRowDataResponse == null)
		{
			return false;
		}
		return currentRowDataResponse.getRowsSize() > 0; // don't use getRowCount ... that's the size of the batch not the buffer
	}

	public boolean hasResultSetMetadata()
	{
		return hasRowMetadataResponse;
	}
	
	/**
	 * Returns a copy, so later removals from the deque do not change the list the caller holds.
	 */
	public List<StatementReceipt> getCancellableStatementIds()
	{
		// if this is called after retrieving a query receipt, then there should be a statement receipt in the deque
		return new ArrayList<StatementReceipt>(statementReceipts);
	}

	public long getAffectedRows()
	{
		return affectedRows;
	}

	/**
	 * Counts all rows in the loaded batch, including ones nextRow has already passed; it is 0 with
	 * no batch.
	 */
	public int getCurrentBufferRowCount()
	{
		if (currentRowDataResponse != null)
		{
			return currentRowDataResponse.getRows().size();
		}
		return 0;
	}
    
    public boolean isSocketDrained()
    {
    	return isSocketDrained;
    }
    
    /**
     * Reads and discards all remaining messages of the current query. The inner loop keeps calling
     * readMoreData while a RowDataResponse header is pending; each call pulls one batch and
     * advances the state machine to the next header. The second loop then runs handleMessageState
     * until it stops on another pending batch or the query ends. The outer loop repeats this until
     * isSocketDrained is set. It does nothing if the connection is closed or nothing is pending.
     */
    public void clearResponseQueue(SQLDiagnostic messages) throws SQLException
    {
    	if (connection.isClosed() || isSocketDrained)
    	{
    		return;
    	}
    	
    	// continuously discard all data until the socket is completely drained
    	// and the row data message handler signals that it has finished
    	do
    	{
        	do
        	{
        		// if a row data response is pending, discard all packets
        		if (currentMessageHeader == null)
        		{
        			break;
        		}
        	}
        	while (readMoreData(messages));
    
        	// handle all pending messages
        	do
        	{
        		if (isSocketDrained)
        		{
        			break;
        		}
        	}
        	while (!handleMessageState(messages));
    	}
    	while (!isSocketDrained);
    }

    /**
     * Decodes the row at iCurrentRowIndex into rowData and advances the index. When the batch is
     * used up, readMoreData fetches the next one and its first row is decoded. It returns false
     * when no batch is loaded and the query has ended, or when readMoreData finds no further
     * batch.
     */
    public boolean nextRow(SQLDiagnostic messages) throws SQLException
    {
    	checkOpen();
    	
    	if (isSocketDrained && (currentRowDataResponse == null))
    	{
    		return false;
    	}
   
		// Example: with a 3-row batch, calls return rows 0, 1 and 2; the fourth call goes to
		// readMoreData, and if another batch arrives its row 0 is decoded with the index left at
		// 1.
		try {
			if (iCurrentRowIndex < currentRowDataResponse.getRowsSize())
			{
				makeRowFromRowDataResponse();
				iCurrentRowIndex++;
				return true;
			}
			else
			{
				if (!readMoreData(messages))
				{
					return false;
				}
				iCurrentRowIndex = 0;
				makeRowFromRowDataResponse();
				iCurrentRowIndex++;
				return true;
			}
		}
		catch (ProtocolException e)
		{
			// A decoding failure marks the connection closed and drains the remaining messages
			// before raising SQLState 08S01, linked to the cause.
			connection.setClosed();
			cleanUp(messages);
			throw RdpSupport.linkException(new SQLException("error.generic.rdperror", "08S01"), e);
		}
    }

    public boolean isMaybeMoreDataToCome() throws SQLException
    {
        checkOpen();

        return !isSocketDrained;
    }
    
    /**
     * Disposes the GSS context and closes both streams. Any IOException or GSSException is
     * dropped, and the finally block still marks the object closed, so a failed close is never
     * retried.
     */
    public void close() throws SQLException
    {
    	if (isClosed == false)
    	{
    		try
    		{	
    			if (gssContext != null) {
    				gssContext.dispose();
    				gssContext = null;
    			}
    			
    			if (outStream != null)
    			{
    				outStream.close();
    				outStream = null;
    			}
    			
    			if (inStream != null)
    			{
    				inStream.close();
    				inStream = null;
    			}
    		} 
    		catch (IOException e) 
    		{
    		}
    		catch (GSSException e)
    		{
    			
    		}
    		finally
    		{
    			isClosed = true;
    			currentRowDataResponse = null;
    			
    		}
    	}
    }

	/**
	 * Adds the latest affectedRows (boxed as a Long) as the only count recorded for the call.
	 */
	public void getBatchCounts(ArrayList counts, SQLDiagnostic messages) throws SQLException 
	{
		// a simple way to track statement counts in a batch query, but does come with the
		// assumption that the driver doesn't have to read every packet of data sent back for a query
		// otherwise, we have to pass the counts along with each messageHeader to keep track of 
		// which counts are associated with batch statements. Could be anywhere from 1 to n statements...
		
		counts.add(affectedRows);
	}

	/**
	 * Fills rowData for the current row by switching on each column's rdpType from the metadata. A
	 * column counts as null whenever its isNull field is present, whatever that field's value. The
	 * method does nothing when no batch is loaded or the index is past the end, and it leaves
	 * values from the previous row in any slot it does not write.
	 */
	private void makeRowFromRowDataResponse() throws ProtocolException
	{				
		if (currentRowDataResponse != null && iCurrentRowIndex < currentRowDataResponse.getRowsSize())
		{
			Row row = currentRowDataResponse.getRows().get((int) iCurrentRowIndex);
			List<ColumnValue> columnValues = row.getColumns();
			
			int numCols = row.getColumnsSize();
			
			for (int icol = 0; icol < numCols; ++icol)
			{
				ColumnValue colVal = columnValues.get(icol);
				
				if (colVal.isSetIsNull())
				{
					rowData[icol] = null;
				}
				else
				{
					TimeZone tz = null; 
						
					switch (columns[icol].rdpType)
					{
					case INTEGER:
						rowData[icol] = colVal.getIntegerVal();
						break;
					
					case VARCHAR:
						rowData[icol] = colVal.getStringVal();
						break;
						
					case BOOLEAN:
						rowData[icol] = colVal.isBooleanVal();
						break;
						
					case TINYINT:
						rowData[icol] = colVal.getTinyIntVal();
						break;
						
					case FLOAT:
						rowData[icol] = colVal.getDoubleVal();
						break;
						
					case DECIMAL:
						// DECIMAL values are rebuilt as a BigDecimal from the wire representation
						// on each row.
						rowData[icol] = new BigDecimal(colVal.getBigDecimalVal()); 
						break;
						
					case DATE:
						{
							Date rdpDate = colVal.getDateVal(); 
							// A non-empty zone name takes priority over numeric offsets. Otherwise
							// any offset that is present builds a fixed zone, with a missing part
							// taken as 0; for example, offsetHours 5 with no minutes gives
							// UTC+05:00. With neither, tz stays null. An unrecognised zone name
							// falls back to GMT in TimeZone.getTimeZone, and
							// ZoneOffset.ofHoursMinutes throws if hours and minutes have opposite
							// signs or exceed ±18 hours.
							if (rdpDate.isSetTzName() && !rdpDate.tzName.isEmpty())
							{
								tz = TimeZone.getTimeZone(rdpDate.tzName);
							}
							else if (rdpDate.isSetOffsetHours() || rdpDate.isSetOffsetMinutes())
							{	
								// set offset in hours & minutes from UTC
								int hours = 0;
								if (rdpDate.isSetOffsetHours())
									hours = rdpDate.getOffsetHours();
								int minutes = 0;
								if (rdpDate.isSetOffsetMinutes())
									minutes = rdpDate.getOffsetMinutes();
								tz = TimeZone.getTimeZone(ZoneOffset.ofHoursMinutes(hours, minutes));
							}
								
							try
							{
								// The year is narrowed to short before construction; failures from
								// utilDateTime become a ProtocolException.
								utilDateTime ts = new utilDateTime((short)rdpDate.getYear(),
																   rdpDate.getMonth(),
																   rdpDate.getDay(),
																   tz);
								rowData[icol] = ts.toDate();
							}
							catch (SQLException se)
							{
								throw new ProtocolException(se.toString());
							}
						}
						break;
						
					case TIME:
						{
							Time rdpTime = colVal.getTimeVal(); 
							// Same zone choice as for DATE: a non-empty name first, then offsets
							// with missing parts as 0, otherwise null.
							if (rdpTime.isSetTzName() && !rdpTime.tzName.isEmpty())
							{
								tz = TimeZone.getTimeZone(rdpTime.tzName);
							}
							else if (rdpTime.isSetOffsetHours() || rdpTime.isSetOffsetMinutes())
							{	
								// set offset in hours & minutes from UTC
								int hours = 0;
								if (rdpTime.isSetOffsetHours())
									hours = rdpTime.getOffsetHours();
								int minutes = 0;
								if (rdpTime.isSetOffsetMinutes())
									minutes = rdpTime.getOffsetMinutes();
								tz = TimeZone.getTimeZone(ZoneOffset.ofHoursMinutes(hours, minutes));
							}
							
							try
							{
								
								utilDateTime ts = new utilDateTime(rdpTime.getHour(),
																   rdpTime.getMinute(),
																   rdpTime.getSecond(),
																   tz,
																   true);
								
								rowData[icol] = ts.toTime();
							}
							catch (SQLException se)
							{
								throw new ProtocolException(se.toString());
							}
						}
						break;
						
					case TIMESTAMP:
						{
							Timestamp rdpTS = colVal.getTimestampVal(); 
							// Same zone choice as for DATE and TIME, applied before combining the
							// date, the time of day and the nanoseconds into a timestamp.
							if (rdpTS.isSetTzName() && !rdpTS.tzName.isEmpty())
							{
								tz = TimeZone.getTimeZone(rdpTS.tzName);
							}
							else if (rdpTS.isSetOffsetHours() || rdpTS.isSetOffsetMinutes())
							{	
								// set offset in hours & minutes from UTC
								int hours = 0;
								if (rdpTS.isSetOffsetHours())
									hours = rdpTS.getOffsetHours();
								int minutes = 0;
								if (rdpTS.isSetOffsetMinutes())
									minutes = rdpTS.getOffsetMinutes();
								tz = TimeZone.getTimeZone(ZoneOffset.ofHoursMinutes(hours, minutes));
							}
							
							try
							{
								
								utilDateTime ts = new utilDateTime((short)rdpTS.getYear(),
																   rdpTS.getMonth(),
																   rdpTS.getDay(),
																   rdpTS.getHour(),
																   rdpTS.getMinute(),
																   rdpTS.getSecond(),
																   rdpTS.getNanoseconds(),
																   tz);
								
								rowData[icol] = ts.toTimestamp();
							}
							catch (SQLException se)
							{
								throw new ProtocolException(se.toString());
							}
						}
						break;
						
					case VARBINARY:
						rowData[icol] = colVal.getBinaryVal();
						break;
						
					case BIGINT:
						rowData[icol] = colVal.getBigintVal();
						break;
						
					case SMALLINT:
						rowData[icol] = colVal.getSmallIntVal();
						break;
						
					// A NULL-typed column whose isNull flag is absent still yields Java null.
					case NULL:
						/* covered by isNull case above */
						rowData[icol] = null;
						break;
						
					// A DAY_TIME interval becomes a Duration summed from its fields; for example,
					// day 1 and hour 2 give PT26H. Any other interval type is treated as
					// year-month and becomes a Period. Period does not normalise, so year 1 and
					// month 14 stay P1Y14M.
					case INTERVAL:
						{
							Interval ival = colVal.getIntervalVal();
							if (ival.getType() == IntervalType.DAY_TIME)
							{
								// Duration has some limits re usage with large values (nanos) 
								Duration duration = Duration.ofDays(ival.getDay());
								duration = duration.plusHours(ival.getHour());
								duration = duration.plusMinutes(ival.getMinute());
								duration = duration.plusSeconds(ival.getSecond());
								duration = duration.plusNanos(ival.getNanoseconds());
								rowData[icol] = duration;
							}
							else 
							{
								// year-month interval
								Period period = Period.ofYears((int)ival.getYear());
								period = period.plusMonths(ival.getMonth());
								rowData[icol] = period;
							}	
						}
						break;
					
					// A column type with no branch above aborts the row with a ProtocolException,
					// which nextRow turns into a closed connection.
					default:
						throw new ProtocolException("Unimplemented data type from the wire line protocol: " + columns[icol].rdpType.name());
					}
				}
			}
		}
	}
    
    /**
     * Drains any unread responses first so the stream is positioned at a frame boundary. It then
     * resets all per-query state, including columns, rowData and the receipt queue. executeSQL
     * calls it before each new request, and nextRow calls it after a decoding failure.
     */
    public void cleanUp(SQLDiagnostic messages) throws SQLException 
    {
    	if (!isSocketDrained)
    	{
    		clearResponseQueue(messages);
    	}

    	currentRowDataResponse = null;
    	hasRowMetadataResponse = false;
    	lastQueryState = null;

    	isSocketDrained = true;

    	iCurrentRowIndex = 0l;
    	affectedRows = 0l;
    	
    	columns = null;
    	rowData = null;

    	currentMessageHeader = null;
    	statementReceipts.clear();
    }
    
	/**
	 * Parses a 12-character hex string into 6 bytes, two characters per byte; for example
	 * "0A1B2C3D4EFF" gives 0x0A, 0x1B, 0x2C, 0x3D, 0x4E and (byte) 255, which is -1. A null input,
	 * any other length or a non-hex pair returns six zero bytes.
	 */
	protected static byte[] getMACAddress(String macString)
	{
		byte[] mac = new byte[6];

		boolean ok = false;

		if ((macString != null) && (macString.length() == 12))
		{
			try
			{
				int i = 0;
				int j = 0;

				while (i < 6)
				{
					mac[i] = (byte) Integer
							.parseInt(macString.substring(j, j + 2), 16);

					i++;
					j += 2;
				}

				ok = true;
			} catch (Exception e)
			{
			}
		}

		if (!ok)
		{
			Arrays.fill(mac, (byte) 0x00);
		}

		return mac;
	}
	
    /**
     * Returns the local host name in upper case with everything from the first dot removed; for
     * example "node7.internal" gives "NODE7". An unresolvable host, an empty result, or a first
     * label that parses as an int all give "UNKNOWN". The result is cached in the static field
     * after the first call.
     */
    protected static String getHostName()
    {
    	if (hostName != null)
    	{
    		return hostName;
    	}
    	
    	String name;
    	
		try
		{
			name = InetAddress.getLocalHost().getHostName().toUpperCase();
		}
		catch (UnknownHostException e)
		{
			hostName = "UNKNOWN";
			return hostName;
		}

    	int pos = name.indexOf('.');

		if (pos >= 0)
    	{
			name = name.substring(0, pos); // get rid of any domain names
    	}

		if (name.length() == 0)
		{
			hostName = "UNKNOWN";
			return hostName;
		}
		else
		{
			try
			{
				// Used only as a numeric test: a first label such as one from a dotted numeric
				// name parses, and the name is replaced by "UNKNOWN".
				Integer.parseInt(name);
				hostName = "UNKNOWN";
				return hostName;
			}
			catch (NumberFormatException e)
			{
				hostName = name;
				return name;
			}
		}
    }

	/**
	 * Loads the next row batch. It proceeds only when the last state was RowDataResponse and a
	 * RowDataResponse header is pending; otherwise it returns false with currentRowDataResponse
	 * left null. It reads that payload as the new batch, resets the row index, then runs
	 * handleMessageState until it stops on the following batch header or the end of the query.
	 */
	protected boolean readMoreData(SQLDiagnostic messages) throws SQLException
	{
		currentRowDataResponse = null;

		if (isSocketDrained || (currentMessageHeader == null))
		{
			return false;
		}
		
		try
		{
			if (!((lastQueryState == MessageTypes.RowDataResponse) && (currentMessageHeader.getPayloadType() == MessageTypes.RowDataResponse)))
			{
				return false;
			}

			Preconditions.checkState(currentMessageHeader.getPayloadType() == MessageTypes.RowDataResponse);

			MessageAndTypePair responsePair = readMessagePayload(currentMessageHeader);
			final RowDataResponse rowDataResponse = (RowDataResponse)responsePair.message;

			// The header must be cleared before handleMessageState runs, or it would treat the
			// consumed header as still pending.
			currentMessageHeader = null;
			
			currentRowDataResponse = rowDataResponse;
			iCurrentRowIndex = 0;

			boolean bHandleNextState = false;
			
			do
			{
				bHandleNextState = handleMessageState(messages);
				
			} while (!bHandleNextState);
			
			return true;
		}
		catch (SocketTimeoutException e)
		{
			LOG.debug(e.getClass().getSimpleName()+ ": " + e.getMessage());
			throw new SQLException(e.getClass().getSimpleName()+ " ", e);
		}		
	}

	/**
	 * Advances the query state machine by one non-deferred message. It returns true when the
	 * caller should stop: the query has ended, or another RowDataResponse header has arrived after
	 * a batch and is left in currentMessageHeader. Warnings are recorded in messages and never
	 * replace lastQueryState, so they can arrive between any two messages. Any type not allowed
	 * from the current state throws a JdbcDriverProtocolSequenceException that lists the expected
	 * types.
	 */
	protected boolean handleMessageState(SQLDiagnostic messages) throws SQLException
	{
		if (isSocketDrained)
		{
			return true;
		}

		boolean bDone = false;
		
		try 
		{
			// Reuses a header left pending by an earlier call instead of reading a new one, which
			// keeps the stream aligned.
			if (currentMessageHeader == null)
			{
				currentMessageHeader = readMessageHeader();
			}
	
			MessageTypes nextQueryState = currentMessageHeader.getPayloadType();
	
			final boolean gotAnotherRowDataResponse = (lastQueryState == MessageTypes.RowDataResponse) &&
													  (nextQueryState == MessageTypes.RowDataResponse);
			
			// Returning here leaves the batch payload unread on the socket, so one RowDataResponse
			// is held in memory at a time; readMoreData or clearResponseQueue consumes it later.
			if (gotAnotherRowDataResponse)
			{
				// don't read the message payload, but wait for a call to readMoreData()
				return true;
			}
			
			// From here on the payload has been consumed, so the header is cleared before
			// dispatch.
			final MessageAndTypePair responsePair = readMessagePayload(currentMessageHeader);
			currentMessageHeader = null;
			
			switch (lastQueryState)
			{
				// After the receipt the server may send metadata (a row-returning statement), a
				// StatementResponse (a non-row statement), or an error.
				case QueryReceiptResponse:
				{
					switch (nextQueryState)
					{
						case WarningResponse:
						{
							messages.addWarning((WarningResponse)responsePair.message);
							}
						break;

						case ErrorResponse:
						{
							messages.addException((ErrorResponse)responsePair.message);
							// An error accounts for the oldest outstanding statement receipt.
							statementReceipts.removeFirst();
						}
						break;

						// Builds one ColInfo per column from the metadata and resets the batch,
						// the index and affectedRows, so a new result set starts empty. Catalog,
						// schema, table, key, identity and writability are not supplied by the
						// message and are fixed to null or false.
						case RowMetadataResponse:
						{
							// prepare the descriptor information, it should be used afterwards for each loaded batch
							final RowMetadataResponse rowMetadataResponse = (RowMetadataResponse)responsePair.message;

							final int numCols = rowMetadataResponse.getColumnsSize();
							final List<ColumnMetadata> columnMetas = rowMetadataResponse.getColumns();
										
							columns = new ColInfo[numCols];
							rowData = new Object[numCols];
							
							currentRowDataResponse = null;
							iCurrentRowIndex = 0;
							hasRowMetadataResponse = true;
							affectedRows = 0l;

							for (int icol = 0; icol < numCols; ++icol)
							{
								ColInfo col = new ColInfo();

								ColumnMetadata colMeta = columnMetas.get(icol);

								col.name = colMeta.getColumnName();
								col.catalog = null;
								col.schema = null;
								col.tableName = null;
								// userType keeps the raw wire type number; rdpType (used by
								// makeRowFromRowDataResponse) and jdbcType are both derived from
								// that same number.
								col.userType = colMeta.getColumnType().getValue();
								col.rdpType = getDataTypeFrom(colMeta.getColumnType().getValue());
								col.jdbcType = RdpSupport
										.getJdbcTypeFromRdp(colMeta.getColumnType().getValue());
								col.sqlType = RdpSupport.getJdbcTypeName(col.jdbcType);
								col.isCaseSensitive = false;
								col.isHidden = false;
								col.precision = colMeta.getPrecision();
								col.displaySize = 0;
								col.bufferSize = 0;
								col.scale = colMeta.getScale();
								// isIsNullable maps to columnNullable or columnNoNulls;
								// columnNullableUnknown is never reported.
								col.nullable = colMeta.isIsNullable()
										? ResultSetMetaData.columnNullable
										: ResultSetMetaData.columnNoNulls;
								col.isKey = false;
								col.isIdentity = false;
								col.isWriteable = false;
								
								columns[icol] = col;
							}
						}
						break;

						// A statement that returns no rows reports its row count here and accounts
						// for one receipt.
						case StatementResponse:
						{
							final StatementResponse statementResponse = (StatementResponse)responsePair.message;
							affectedRows = statementResponse.getNumAffectedRows();
							statementReceipts.removeFirst();
						}
						break;

						default:
							throw wrongState(lastQueryState, nextQueryState, 
											MessageTypes.RowMetadataResponse, 
											MessageTypes.WarningResponse, 
											MessageTypes.ErrorResponse, 
											MessageTypes.StatementResponse);
					}
				}
				break;

				case WarningResponse:
				{
					throw wrongState(lastQueryState, nextQueryState);
				}

				// After an error, only QueryExecuteResponse ends the query normally. Any further
				// result or error closes the whole connection and throws, because a second
				// statement's results cannot be surfaced.
				case ErrorResponse:
				{
					switch (nextQueryState)
					{
						case ErrorResponse:
						case WarningResponse:
						case RowMetadataResponse:
						case StatementResponse:
						{
							statementReceipts.removeFirst();
							// multiple row buffers or multiple result sets are not handled,
							// so if this code block is reached, the connection must be closed and cleared out and then an exception thrown
							connection.close();
							throw new SQLException("JDBC Driver does not currently handle batched queries and multiple resultsets.");
						}
						
						// The end marker stops the drive loop, marks the socket drained and drops
						// any receipts that remain.
						case QueryExecuteResponse:
						{
							// clear out all remaining state
							bDone = true;
							isSocketDrained = true;
							statementReceipts.clear();
						}
						break;

						default:
							throw wrongState(lastQueryState, nextQueryState, 
											MessageTypes.QueryExecuteResponse, 
											MessageTypes.ErrorResponse);
					}
				}
				break;

				// After metadata, a StatementResponse with no data means an empty result, so an
				// empty batch is installed and hasRowData reports false. A RowDataResponse becomes
				// the first batch but returns false, so the caller's loop reads one more header;
				// that header is then either a pending batch or a StatementResponse.
				case RowMetadataResponse:
				{
					switch (nextQueryState)
					{
						case WarningResponse:
						{
							messages.addWarning((WarningResponse)responsePair.message);
						}
						break;

						case ErrorResponse:
						{
							messages.addException((ErrorResponse)responsePair.message);
							statementReceipts.removeFirst();
						}
						break;

						case StatementResponse:
						{
							currentRowDataResponse = new RowDataResponse(new ArrayList<Row>());
							statementReceipts.removeFirst();
						}
						break;

						case RowDataResponse:
						{
							currentRowDataResponse = (RowDataResponse)responsePair.message;
						}
						break;

						default:
							throw wrongState(lastQueryState, nextQueryState, 
											MessageTypes.RowDataResponse, 
											MessageTypes.StatementResponse, 
											MessageTypes.WarningResponse, 
											MessageTypes.ErrorResponse);
					}
				}
				break;

				// After a statement result, a second result set or statement closes the connection
				// with SQLFeatureNotSupportedException; the normal continuation is
				// QueryExecuteResponse.
				case StatementResponse:
				{
					switch (nextQueryState)
					{
						case WarningResponse:
						{
							messages.addWarning((WarningResponse)responsePair.message);
						}
						break;

						case ErrorResponse:
						{
							messages.addException((ErrorResponse)responsePair.message);
							statementReceipts.removeFirst();
						}
						break;

						case RowMetadataResponse:
						case StatementResponse:
						{
							statementReceipts.removeFirst();
							// multiple row buffers or multiple result sets are not supported by the JDBC driver,
							// so if this code block is reached, the connection must be closed and cleared out and then an exception thrown
							connection.close();
							throw new SQLFeatureNotSupportedException("JDBC Driver does not currently handle batched queries and multiple resultsets.");
						}
						
						case QueryExecuteResponse: // indicates there is no more data associated with the query
						{
							// clear out all remaining state
							bDone = true;
							isSocketDrained = true;
							statementReceipts.clear();
						}
						break;

						default:
							throw wrongState(lastQueryState, nextQueryState, 
											MessageTypes.QueryExecuteResponse, 
											MessageTypes.WarningResponse, 
											MessageTypes.ErrorResponse, 
											MessageTypes.RowMetadataResponse, 
											MessageTypes.StatementResponse);
					}
				}
				break;

				// After a batch, a StatementResponse supplies the affected-row count and consumes
				// a receipt.
				case RowDataResponse:
				{
					switch (nextQueryState)
					{
						case WarningResponse:
						{
							messages.addWarning((WarningResponse)responsePair.message);
						}
						break;

						case ErrorResponse:
						{
							messages.addException((ErrorResponse)responsePair.message);
							statementReceipts.removeFirst();
						}
						break;

						case StatementResponse:
						{
							final StatementResponse statementResponse = (StatementResponse)responsePair.message;
							affectedRows = statementResponse.getNumAffectedRows();
							statementReceipts.removeFirst();
						}
						break;

						case RowDataResponse: // another RowDataResponse signals there is more data remaining
						{
							bDone = true; // give control back to the caller while more data is waiting on the socket
						}
						break;

						default:
							throw wrongState(lastQueryState, nextQueryState, 
											MessageTypes.RowDataResponse, 
											MessageTypes.StatementResponse, 
											MessageTypes.WarningResponse, 
											MessageTypes.ErrorResponse);
					}
				}
				break;

				case QueryExecuteResponse:
				{
					throw wrongState(lastQueryState, nextQueryState);
				}

				// The first reply to a request is normally the receipt listing the statements that
				// can be cancelled. An error before any receipt ends the query at once, without
				// waiting for QueryExecuteResponse.
				case QueryExecuteRequest:
				{
					switch (nextQueryState)
					{
						case QueryReceiptResponse:
						{
							final QueryReceiptResponse queryReceiptResponse = (QueryReceiptResponse)responsePair.message;
							statementReceipts.addAll(queryReceiptResponse.statementReceipts);
						}
						break;

						case WarningResponse:
						{
							messages.addWarning((WarningResponse)responsePair.message);
						}
						break;

						case ErrorResponse:
						{
							messages.addException((ErrorResponse)responsePair.message);

							// clear out all remaining state
							bDone = true;
							isSocketDrained = true;
						}
						break;

						default:
						{
							throw wrongState(lastQueryState, nextQueryState, 
											MessageTypes.QueryReceiptResponse, 
											MessageTypes.WarningResponse, 
											MessageTypes.ErrorResponse);
						}
					}
				}
				break;

				// Any other current state is unsupported and raises a plain SQLException naming
				// that state.
				default:
				{
					throw new SQLException("Unhandled wireline protocol from current state of [" + lastQueryState.name() + "].");
				}
			}
	
			// Warnings are skipped when saving the state, so the next transition is still chosen
			// from the last real response.
			if (nextQueryState != MessageTypes.WarningResponse)
			{
				lastQueryState = nextQueryState;
			}
			
			return bDone;
			
		} 
		catch (SocketTimeoutException e)
		{
			LOG.debug(e.getClass().getSimpleName()+ ": " + e.getMessage()); 
			throw new SQLException(e.getClass().getSimpleName()+ " ", e);
		}
	}	
	
	/**
	 * Always throws. The declared SQLException return type only lets callers write "throw
	 * wrongState(...)" so the compiler treats the branch as ending. The message names the received
	 * type, the allowed types joined by ", ", and the last state, for example "[ErrorResponse] but
	 * expected to get one of [QueryExecuteResponse, ErrorResponse]".
	 */
	protected SQLException wrongState(MessageTypes last, MessageTypes actual, MessageTypes... expected) throws JdbcDriverProtocolSequenceException 
	{
		final String expectedMsgs = Arrays.stream(expected).map(m -> m.name()).collect(Collectors.joining(", "));
	
		StringBuilder sb = new StringBuilder(256);
		
		sb.append("Wireline Protocol Exception: Received unexpected message type [")
		  .append(actual.name())
		  .append("] but expected to get one of [")
		  .append(expectedMsgs)
		  .append("]. Last msg received was [")
		  .append(last.name())
		  .append("].");
	
		final String msg = sb.toString();
	
		throw new JdbcDriverProtocolSequenceException(msg);
	}
	
	/**
	 * Always throws, like the overload above, but without a last-state part; readServerMessage
	 * uses it with its set of expected reply types.
	 */
	protected SQLException wrongState(MessageTypes actual, Set<MessageTypes> expectedResponseTypes) throws JdbcDriverProtocolSequenceException
	{
		final String expectedMsgs = expectedResponseTypes.stream().map(msgType -> msgType.name()).collect(Collectors.joining(", "));

		StringBuilder sb = new StringBuilder(256);
		
		sb.append("Wireline Protocol Exception: Received unexpected message type [")
		  .append(actual.name())
		  .append("] but expected to get one of [")
		  .append(expectedMsgs)
		  .append("].");

		final String msg = sb.toString();
		
		throw new JdbcDriverProtocolSequenceException(msg);
	}
	
	/**
	 * Sends one SQL text and returns once the first batch is loaded or the query has finished. A
	 * missing trailing ';' is appended, and an empty string throws StringIndexOutOfBoundsException
	 * at charAt(-1). The method is synchronized on this instance and keeps the shared per-query
	 * fields for the next nextRow call.
	 */
	public synchronized void executeSQL(String sql, 
			String procName, 
			ParamInfo[] parameters, 
			int maxRequestedRows,
			SQLDiagnostic messages) throws SQLException
	{
		if (sql.charAt(sql.length() -1) != ';')
		{
			sql = sql + ";";
		}
		
		// Parameters are substituted into the SQL text on the client. Every parameter must be an
		// input that has been set; output parameters, return values and unset parameters are
		// rejected with SQLState 07000 before anything is sent.
		if (parameters != null)
		{
			// client side JDBC style parameter substitution
			for (int i = 0; i < parameters.length; ++i)
			{
				ParamInfo pi = parameters[i];
				if (pi.isOutput)
				{
					throw new SQLFeatureNotSupportedException("error.prepare.outparam: Out parameters are not supported.", "07000");
				}
				else if (pi.isRetVal)
				{
					throw new SQLFeatureNotSupportedException("error.prepare.retval: Stored procedure return values are not supported.", "07000");
				}
				else if (!pi.isSet)
				{
					throw new SQLFeatureNotSupportedException("error.prepare.paramnotset: Parameter #" + (i + 1) + " has not been set.", "07000");
				}
			}
			sql = RdpSupport.substituteParameters(sql, parameters, connection);			
			parameters = null;
		}

		try
		{
			if (connectionLock == null)
			{
				connectionLock = connection.getMutex();
			}

		    // Drains and resets any previous query so its leftover frames are not read as replies
		    // to this one.
		    cleanUp(messages); 

		    QueryExecuteRequest request = new QueryExecuteRequest(sql);
		    // Zero or a negative value leaves the field unset.
		    if (maxRequestedRows > 0)
		    {
		    	// otherwise defer to the rdp server's max rows value
		    	request.setMaxRowsToReturn(maxRequestedRows);
		    }

			sendMessage(request, MessageTypes.QueryExecuteRequest);
			// The state is set only after a successful send; setting isSocketDrained false lets
			// handleMessageState read replies.
			lastQueryState = MessageTypes.QueryExecuteRequest;
			isSocketDrained = false;
			
			boolean bDone = false;
			
			// For a row query this usually stops on a pending second batch header or on
			// QueryExecuteResponse; for a non-row query it stops at the end marker.
			do
			{
				bDone = handleMessageState(messages);
				
			} while (!bDone);
		}
		catch (JdbcDriverProtocolIOException e)
		{
			throw new SQLException("Protocol Error ", e);
		}
		catch (JdbcDriverProtocolHandlerException e)
		{
			throw new SQLException("JdbcDriverProtocolHandlerException ", e);
		}
		finally
		{
			// Runs on success and failure alike, so the mutex field is always cleared before the
			// next call.
			if (connectionLock != null)
			{
				connectionLock.release();
				connectionLock = null;
			}
		}
	}
	
	//////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////

	// authentication methods
	protected void doProtocolCompatibilityDialog(String clientDescription) throws JdbcDriverProtocolEncodingException,
																				  JdbcDriverProtocolDecodingException, 
																				  JdbcDriverSocketClosedException, 
																				  JdbcDriverProtocolIOException, 
																				  JdbcDriverInvalidMessageTypeException, 
																				  JdbcDriverProtocolSequenceException, 
																				  SocketTimeoutException, 
																				  JdbcDriverPayloadTooBigException, 
																				  SQLException
	{
		// Sends the fixed PROTOCOL_VERSION and the client description. A
		// ProtocolIncompatibleResponse throws with the server's message, the client version the
		// server reports back and the server build info; a ProtocolCompatibleResponse simply
		// returns.
		final ProtocolCompatibleRequest request = new ProtocolCompatibleRequest(RdpProtocol.PROTOCOL_VERSION);
		request.setClientDescription(clientDescription);
		
		sendMessage(request, MessageTypes.ProtocolCompatibleRequest);

		final Set<MessageTypes> expectedResponses = new HashSet<MessageTypes>();
		expectedResponses.add(MessageTypes.ProtocolCompatibleResponse);
		expectedResponses.add(MessageTypes.ProtocolIncompatibleResponse);
		
		final MessageAndTypePair responsePair = readServerMessage(expectedResponses);
		
		// The pair stores the type as an int, so it is compared with the enum's wire value.
		if (responsePair.type == MessageTypes.ProtocolIncompatibleResponse.getValue())
		{
			final ProtocolIncompatibleResponse response = (ProtocolIncompatibleResponse)responsePair.message;
			
			throw new SQLException(response.getErrorMessage() 
		                           + "\nJDBC driver protocol version: "
				                   + response.getClientProtocolVersion()
				                   + "\n"
				                   + response.getServerBuildInfo());
		}
	}
	
	/**
	 * Requests a clear-text tunnel. Warnings are collected and the read repeats, an ErrorResponse
	 * throws with its own SQL state and error code, and TunnelSupportedResponse ends the dialog.
	 */
	protected void doTunnelDialog(SQLDiagnostic messages) throws JdbcDriverProtocolEncodingException,
																 JdbcDriverProtocolDecodingException, 
																 JdbcDriverSocketClosedException, 
																 JdbcDriverProtocolIOException, 
																 JdbcDriverProtocolSequenceException, 
																 JdbcDriverInvalidMessageTypeException, 
																 SocketTimeoutException, 
																 JdbcDriverPayloadTooBigException, 
																 SQLException
	{
		final ClearTextTunnelRequest request = new ClearTextTunnelRequest();
		sendMessage(request, MessageTypes.ClearTextTunnelRequest);
		
		final Set<MessageTypes> expectedResponses = new HashSet<MessageTypes>();
		expectedResponses.add(MessageTypes.TunnelSupportedResponse);
		
		expectedResponses.add(MessageTypes.ErrorResponse);
		expectedResponses.add(MessageTypes.WarningResponse);
		
		boolean isWarning;
		
		do
		{
			final MessageAndTypePair responsePair = readServerMessage(expectedResponses);
			isWarning = (responsePair.type == MessageTypes.WarningResponse.getValue());

			if (isWarning)
			{
				final WarningResponse warning = (WarningResponse)responsePair.message;
				messages.addWarning(warning);
			}
			else if (responsePair.type == MessageTypes.ErrorResponse.getValue())
			{
				final ErrorResponse e = (ErrorResponse)responsePair.message;
				throw new SQLException(e.errorString, e.sqlStateCode, e.errorCode);
			}
			
		} while (isWarning);
	}
	
	/**
	 * Sends the credentials and skips any warnings. It returns the server's ErrorResponse instead
	 * of throwing, and null once AuthenticationOkResponse arrives; login turns a non-null result
	 * into SQLState 28R01.
	 */
	protected ErrorResponse doPlainAuthenticationDialog(String username, String password, SQLDiagnostic messages) throws JdbcDriverProtocolEncodingException,
																														JdbcDriverProtocolDecodingException, 
																														JdbcDriverSocketClosedException, 
																														JdbcDriverProtocolIOException, 
																														JdbcDriverInvalidMessageTypeException, 
																														JdbcDriverProtocolSequenceException, 
																														SocketTimeoutException, 
																														JdbcDriverPayloadTooBigException
	{
		final PlainAuthenticationRequest request = new PlainAuthenticationRequest(username, password);
		sendMessage(request, MessageTypes.PlainAuthenticationRequest);

		final Set<MessageTypes> expectedResponses = new HashSet<MessageTypes>();
		expectedResponses.add(MessageTypes.AuthenticationOkResponse);		
		expectedResponses.add(MessageTypes.ErrorResponse);
		expectedResponses.add(MessageTypes.WarningResponse);

		boolean gotWarning;
		
		do
		{
			final MessageAndTypePair responsePair = readServerMessage(expectedResponses);
			
			gotWarning = (responsePair.type == MessageTypes.WarningResponse.getValue());

			if (responsePair.type == MessageTypes.ErrorResponse.getValue())
			{
				return (ErrorResponse)responsePair.message;
			}
			else if (gotWarning)
			{
				final WarningResponse w = (WarningResponse)responsePair.message;
				messages.addWarning(w);
			}
			
		} while (gotWarning);
		
		// no errors therefore success
		return null;
	}

	/**
	 * Obtains Kerberos credentials through a JAAS login into a fresh Subject, works out the client
	 * principal, then runs the GSS token exchange as that Subject. It returns the server's
	 * ErrorResponse or null on success; local problems (keytab, login, principal lookup, GSS
	 * failures) throw SQLException.
	 */
	protected ErrorResponse doKerberosAuthenticationDialog(String rdpPrincipal, String clientPrincipal,
			Path keytab, String username, SQLDiagnostic messages) throws SQLException
	{
		final String jaasName = "rdp";
		Subject subject = new Subject();
		LoginContext loginContext = null;
		
		LOG.debug("Using Kerberos client principal " + clientPrincipal + " to connect to service principal " + rdpPrincipal);
		
		// A given keytab must exist and have a non-zero size; a failure to read its size is also
		// reported as SQLException. A null keytab means the ticket cache is used.
		if (keytab != null) {
			// Rules for valid keytab files: must exist and be non-empty
			if (!Files.exists(keytab)) {
				// Rule 1: must exist
				final String msg = "Kerberos keytab file does not exist: " + keytab.toString();
				throw new SQLException(msg);
			}
	
			try {
				if (Files.size(keytab) == 0) {
					// Rule 2: non-empty
					final String msg = "Kerberos keytab file is empty: " + keytab.toString();
					throw new SQLException(msg);
				}
			} catch (IOException e) {
				final String msg = "Error trying to get the size of the Kerberos keytab file: " + keytab.toString();
				throw new SQLException(msg, e);
			}
		}
		
		try 
		{	
			// new ticketConfig
			loginContext = new LoginContext (jaasName, subject, null, 
					RdpProtocol.getJaasKrb5TicketConfig(clientPrincipal, keytab));
			
			loginContext.login();
			LOG.debug("Successfully established client credentials.");

		} catch (LoginException e)
		{
			// add detail to exception if user hasn't done kinit
			final String msg = "Could not obtain client Kerberos TGT. Please ensure a TGT has been issued by executing 'kinit' at the command line. "
					+ "(Client Principal = "
					+ (clientPrincipal == null ? "<not specified, using default>"
							: (clientPrincipal + ").")); 
			throw new SQLException(msg, e);
		}	
		
		// Without an explicit principal, the Subject must hold exactly one principal after login;
		// zero or several throw, with the several listed by name.
		if (clientPrincipal == null)
		{
			// Look up the principal from the ticket cache
			final Set<Principal> principals = subject.getPrincipals(); 
			if (principals.size() > 1) {
				final List<String> principalList = new ArrayList<String>(principals.size());
				
				for (Principal principal : principals) {
					principalList.add(principal.getName());
				}
				
				final String msg = "Could not get the client principal from the ticket cache as there is more than one principal name configured: " + String.join(", ", principalList);
				throw new SQLException(msg); 
			}
			else if (principals.isEmpty())
			{
				throw new SQLException("No client principal was found in the ticket cache.");
			}
			
			// get the 1 principal
			final Principal principal = principals.iterator().next();
			clientPrincipal = principal.getName();
		}

		// Exceptions thrown inside run arrive wrapped in PrivilegedActionException, so the cause
		// is unwrapped for the message and the chained exception.
		try
		{
			// null when there were no errors
			return Subject.doAs(subject, new KerberosNegotiationAction(clientPrincipal, rdpPrincipal, username, messages));
		}
		catch (PrivilegedActionException e)
		{
			final String msg = "Could not negotiate Kerberos credentials with RDP: " + e.getCause().getMessage();
			throw new SQLException(msg, e.getCause());
		}
	}
	
	/**
	 * Uses the JVM-wide JAAS Configuration when the java.security.auth.login.config property names
	 * a file that exists. If the property is unset, or names a missing file (logged as an error),
	 * it returns a built-in configuration with one required Krb5LoginModule entry, given for any
	 * requested entry name.
	 */
	protected static Configuration getJaasKrb5TicketConfig(final String clientPrincipal, final Path keytab)
	{
		final String jaasConfigProperty = "java.security.auth.login.config";
		final String jaasConfigFile = System.getProperties().getProperty(jaasConfigProperty);
		
		if (jaasConfigFile != null) {
			if (Files.exists(Paths.get(jaasConfigFile))) {
				return Configuration.getConfiguration();
			}
			else {
				LOG.error(new StringBuilder().append("JAAS config file not found:")
								.append(jaasConfigFile)
								.append(". Please check that the value of the system property ")
								.append(jaasConfigProperty)
								.toString());
				LOG.error("Using internal defaults for the JAAS configuration.");
			}
		}
		
		// application name = "rdp"
		return new Configuration() 
		{
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) 
			{
				Map<String, String> options = new HashMap<String, String>();
				
				if (clientPrincipal != null)
				{
					options.put("principal", clientPrincipal);
				}
				
				// A null keytab selects the ticket cache; otherwise the keytab file is used and
				// the cache is turned off.
				if (keytab == null)
				{
					options.put("useTicketCache", "true");
					options.put("useKeyTab", "false");
				}
				else
				{
					options.put("useTicketCache", "false");
					options.put("useKeyTab", "true");
					options.put("keyTab", keytab.toString());
				}
				// doNotPrompt stops the module from asking for a password, and isInitiator marks
				// these as client-side credentials.
				options.put("doNotPrompt", "true");
				options.put("isInitiator", "true");
				
				AppConfigurationEntry krb5ticket = new AppConfigurationEntry(
						"com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
						options);
				
				return new AppConfigurationEntry[] {krb5ticket};
			}
		};
	}
	
	/**
	 * Non-static so that run can set the outer gssContext and reuse the outer sendMessage and
	 * readServerMessage on the same stream.
	 */
	private class KerberosNegotiationAction implements PrivilegedExceptionAction<ErrorResponse>
	{
		private final String clientPrincipal;
		private final String rdpPrincipal;
		private final String rdpUsername;
		private final SQLDiagnostic messages;

		public KerberosNegotiationAction(String clientPrincipal, String rdpPrincipal, String rdpUsername, SQLDiagnostic messages)
		{
			this.clientPrincipal = clientPrincipal;
			this.rdpPrincipal = rdpPrincipal;
			this.rdpUsername = rdpUsername;
			this.messages = messages;
		}
		
		@Override
		public ErrorResponse run() throws Exception 	
		{			
			Oid krb5Oid = new Oid("1.2.840.113554.1.2.2");
			GSSManager manager = GSSManager.getInstance();
			GSSName serverName = manager.createName(rdpPrincipal, null);

			// The context targets the server principal and asks for mutual authentication,
			// confidentiality and integrity. It is stored in the field so close can dispose it.
			gssContext = manager.createContext(serverName, krb5Oid, null, GSSContext.DEFAULT_LIFETIME);
			gssContext.requestMutualAuth(true);
			gssContext.requestConf(true);
			gssContext.requestInteg(true);
			
			// Calling initSecContext with an empty input produces the client's first token, which
			// goes to the server together with the client principal.
			byte[] token = new byte[0];
			token = gssContext.initSecContext(token, 0, token.length);
			
			final KerberosAuthenticationRequest request = new KerberosAuthenticationRequest(this.clientPrincipal, ByteBuffer.wrap(token));
			sendMessage(request, MessageTypes.KerberosAuthenticationRequest);

			final Set<MessageTypes> expectedResponses = new HashSet<MessageTypes>();
			expectedResponses.add(MessageTypes.GssNegotiationMsg);		
			expectedResponses.add(MessageTypes.ErrorResponse);
			expectedResponses.add(MessageTypes.WarningResponse);
			
			boolean gotWarning;
			
			MessageAndTypePair responsePair;
			
			// Warnings are collected and skipped. An ErrorResponse is returned to the caller, and
			// otherwise the message is a GssNegotiationMsg whose token starts the loop below.
			do
			{
				responsePair = readServerMessage(expectedResponses);

				if (responsePair.type == MessageTypes.ErrorResponse.getValue())
				{
					return (ErrorResponse)responsePair.message;
				}
					
				gotWarning = (responsePair.type == MessageTypes.WarningResponse.getValue());
				
				if (gotWarning)
				{
					final WarningResponse w = (WarningResponse)responsePair.message;
					messages.addWarning(w);
				}
				
			} while (gotWarning);
							
			final GssNegotiationMsg gssNegotiationMsg = (GssNegotiationMsg)responsePair.message;
			token = gssNegotiationMsg.getToken();
			
			// Feeds each server token into the context and sends back any token it produces. While
			// the context is not yet established, the next server token is read. Once it is
			// established, the method waits for AuthenticationOkResponse or an error instead, and
			// the loop ends.
			while (!gssContext.isEstablished())
			{				
				token = gssContext.initSecContext(token, 0, token.length);
				if (token != null)
				{				
					GssNegotiationMsg nmsg = new GssNegotiationMsg(ByteBuffer.wrap(token));
					sendMessage(nmsg, MessageTypes.GssNegotiationMsg);
				}
				
				if (!gssContext.isEstablished())
				{
					do
					{
						responsePair = readServerMessage(expectedResponses);
	
						if (responsePair.type == MessageTypes.ErrorResponse.getValue())
						{
							return (ErrorResponse)responsePair.message;
						}
							
						gotWarning = (responsePair.type == MessageTypes.WarningResponse.getValue());
						
						if (gotWarning)
						{
							final WarningResponse w = (WarningResponse)responsePair.message;
							messages.addWarning(w);
						}
						
					} while (gotWarning);
					
					final GssNegotiationMsg gnMsg = (GssNegotiationMsg)responsePair.message;
					
					token = gnMsg.getToken();
				}
				else
				{
					// the context is established, wait for an ok or error response
					expectedResponses.add(MessageTypes.AuthenticationOkResponse);
					expectedResponses.remove(MessageTypes.GssNegotiationMsg);
					do
					{
						responsePair = readServerMessage(expectedResponses);
						
						gotWarning = (responsePair.type == MessageTypes.WarningResponse.getValue());
			
						if (responsePair.type == MessageTypes.ErrorResponse.getValue())
						{
							return (ErrorResponse)responsePair.message;
						}
						else if (gotWarning)
						{
							final WarningResponse w = (WarningResponse)responsePair.message;
							messages.addWarning(w);
						}
						
					} while (gotWarning);
				}
			}

			LOG.debug("Successfully negotiated Kerberos authentication with the server!");
			return null;
		}
	}
	
	/**
	 * Asks the server to set up the session. Warnings repeat the read, ErrorResponse throws with
	 * the server's SQL state and code, and SessionChangeResponse ends the dialog.
	 */
	protected void doSessionChangeDialog(SQLDiagnostic messages) throws JdbcDriverProtocolEncodingException,
																		JdbcDriverProtocolDecodingException, 
																		JdbcDriverSocketClosedException, 
																		JdbcDriverProtocolIOException, 
																		JdbcDriverInvalidMessageTypeException, 
																		SocketTimeoutException,
																		JdbcDriverPayloadTooBigException, SQLException 
	{
		final SessionChangeRequest request = new SessionChangeRequest();
		sendMessage(request, MessageTypes.SessionChangeRequest);
		
		final Set<MessageTypes> expectedResponses = new HashSet<MessageTypes>();
		expectedResponses.add(MessageTypes.SessionChangeResponse);	
		expectedResponses.add(MessageTypes.WarningResponse);
		expectedResponses.add(MessageTypes.ErrorResponse);
		
		boolean gotWarning;
		
		do
		{
			final MessageAndTypePair responsePair = readServerMessage(expectedResponses);

			gotWarning = (responsePair.type == MessageTypes.WarningResponse.getValue());
			
			if (gotWarning)
			{
				final WarningResponse w = (WarningResponse)responsePair.message;
				messages.addWarning(w);
			}
			else if (responsePair.type == MessageTypes.ErrorResponse.getValue())
			{
				final ErrorResponse e = (ErrorResponse)responsePair.message;
				throw new SQLException(e.errorString, e.sqlStateCode, e.errorCode);
			}
			
		} while (gotWarning);
	}
	
	//--- isAlive methods ----//

	public boolean isAlive(int timeout, SQLDiagnostic messages) throws JdbcDriverProtocolEncodingException,
							 										   JdbcDriverProtocolDecodingException, 
							 										   JdbcDriverSocketClosedException, 
							 										   JdbcDriverProtocolIOException, 
							 										   JdbcDriverInvalidMessageTypeException, 
							 										   JdbcDriverPayloadTooBigException, 
							 										   SQLException 
	{
		// Sends a PingRequest and waits at most timeout for a PingResponse, collecting any
		// warnings that arrive first. A negative timeout throws IllegalStateException. A read
		// timeout returns false, and a SocketException from sending, reading or setting the
		// timeout also returns false.
		Preconditions.checkState(timeout >= 0, "Cannot call isAlive(int) with a negative timeout period.");

		try
		{
			if (connectionLock == null)
			{
				connectionLock = connection.getMutex();
			}

			PingRequest request = new PingRequest();
			sendMessage(request, MessageTypes.PingRequest);

			Set<MessageTypes> expectedResponses = new HashSet<MessageTypes>();
			expectedResponses.add(MessageTypes.PingResponse);
			expectedResponses.add(MessageTypes.WarningResponse);

			MessageAndTypePair responsePair = null;

			// The caller's timeout is restored in the finally block whether or not the ping
			// answered.
			int oldTimeout = socket.getTimeout();
			boolean returnState;

			try {
				// if we expect a ping reply within the next 'timeout ms' period, assume the socket is alive
				socket.setTimeout(timeout);

				responsePair = readServerMessage(expectedResponses);

				while (responsePair.type == MessageTypes.WarningResponse.getValue()) {
					WarningResponse warning = (WarningResponse)responsePair.message;
					messages.addWarning(warning);
					responsePair = readServerMessage(expectedResponses);
				}

				returnState = true;

			} catch (SocketTimeoutException e) {
				// if we reach here, assume the socket is not open
				returnState = false;
			}
			finally
			{
				// reset to previous timeout
				socket.setTimeout(oldTimeout);
			}

			return returnState;
		}
		catch (SocketException e)
		{
			return false;
		}
		finally
		{
			if (connectionLock != null)
			{
				connectionLock.release();
				connectionLock = null;
			}
		}
	}

	//--------------------------------------------------
	//----- Protocol specific message encode/decode -----
	//--------------------------------------------------
	
	protected MessageHeader readMessageHeader() throws JdbcDriverProtocolIOException, 
													   JdbcDriverSocketClosedException, 
													   JdbcDriverProtocolDecodingException, 
													   JdbcDriverInvalidMessageTypeException, 
													   SocketTimeoutException 
	{
		// @formatter:off
		// |--------------------------------------------------------|   |
		// |         total message length (MSB)                     |   |
		// |                    length total message                |   |
		// |                               length total message (LSB)   |
		// |                                                        |   |
		// |--------------------------------------------------------|   |
		// |  type  |                    N/A                        |   |
		// |--------------------------------------------------------|   |
		// |          
		// @formatter:on
		// total length MUST include the 8 byte header
		
		// read the 8 byte rdp message header and ensure it is valid
				
		byte[] header = readBytes(RdpProtocol.MSG_HEADER_SIZE, inStream);

		// read header
		ByteBuffer bb = ByteBuffer.wrap(header, 0, 4);
		// ByteBuffer reads big-endian, so the bytes 00 00 00 14 give a total of 20. The type byte
		// is read as a signed byte.
		int totalMsgLength = bb.getInt();
		// totalMsgLength includes the 8 len of the header
		int msgTypeInt = header[4];
		
		final String headerErrorMsg = "Read an invalid message header on the wireline protocol. Please check that the driver is connecting to the correct port number.";
		
		// Frames shorter than the 8-byte header, or with a zero or negative length, are rejected
		// before anything else is read.
		if (totalMsgLength <= 0)
		{
			final String msg = headerErrorMsg + " [length(" + totalMsgLength + ") <= 0]";
			throw new JdbcDriverProtocolDecodingException(msg);
		}

		if (totalMsgLength < RdpProtocol.MSG_HEADER_SIZE)
		{
			final String msg = headerErrorMsg + " [length(" + totalMsgLength + ") < " + RdpProtocol.MSG_HEADER_SIZE + "]";
			throw new JdbcDriverProtocolDecodingException(msg);
		}

		// Since the type byte is signed, values from 128 to 255 appear negative and are rejected
		// here together with 0.
		if (msgTypeInt <= 0)
		{
			final String msg =headerErrorMsg + " [returnedType(" + msgTypeInt + ") <= 0]";
			throw new JdbcDriverProtocolDecodingException(msg);
		}
		
		// For example, a total of 20 leaves a 12-byte payload.
		int payloadSize = totalMsgLength - RdpProtocol.MSG_HEADER_SIZE;
		MessageTypes msgTypeEnum = MessageTypes.findByValue(msgTypeInt);
		if (msgTypeEnum == null)
		{
			final String msg = "Unknown wire line protocol version " + PROTOCOL_VERSION + " message type (" + msgTypeInt + ").";
			throw new JdbcDriverInvalidMessageTypeException(msg);
		}
		
		return new MessageHeader(msgTypeEnum, payloadSize);
	}
	
	/**
	 * Reads exactly the payload length declared by the header, creates an empty message object for
	 * the header's type and deserializes it in place. A decoding failure includes the version,
	 * length, type and a hex dump of the payload in its message.
	 */
	protected MessageAndTypePair readMessagePayload(MessageHeader header) throws JdbcDriverProtocolIOException, 
																				 JdbcDriverProtocolDecodingException, 
																				 JdbcDriverInvalidMessageTypeException, 
																				 JdbcDriverSocketClosedException, 
																				 SocketTimeoutException 
	{
		int payloadSize = header.getPayloadLength();
		// get the payload portion
		byte[] payload = readBytes(payloadSize, inStream);
		
		// Set up the message
		TBase message = createEmptyMessage(header.getPayloadType().getValue());
		
		try 
		{
			deserializer.deserialize(message, payload);
		} 
		catch (TException e) 
		{
			String msg = "Could not decode wire line protocol message." + 
						 "\n  Version : " + PROTOCOL_VERSION +
						 "\n  Length  : " + payloadSize +
						 "\n  Type    : " + header.getPayloadType().name() + 
							" [" + header.getPayloadType().getValue() + "]" +
						 "\n  Payload : \n" + HexFormatter.format(payload);
			
			throw new JdbcDriverProtocolDecodingException(msg, e);
		}
		
		if (LOG.isTraceEnabled())
		{
			String msgTypeName = header.getPayloadType().name();
			String msg = "Read Message type: " + msgTypeName + " (" + header.getPayloadType().getValue() + ") from server.\n" +
						 " Message fields:  " + message.toString();
			LOG.trace(msg);
		}

		return new MessageAndTypePair(message, header.getPayloadType().getValue());
	}
	
	/**
	 * The payload is read before the type is checked, so even a rejected message is fully consumed
	 * and the stream stays at a frame boundary.
	 */
	protected MessageAndTypePair readServerMessage(Set<MessageTypes> expectedMsgTypes) throws JdbcDriverProtocolIOException, 
																							   JdbcDriverProtocolDecodingException, 
																							   JdbcDriverInvalidMessageTypeException, 
																							   JdbcDriverProtocolSequenceException, 
																							   JdbcDriverSocketClosedException, 
																							   SocketTimeoutException 
	{
		// get the payload type and payload length of the message
		final MessageHeader header = readMessageHeader();
		
		// now read the message and get the deserialized message payload
		final MessageAndTypePair pair = readMessagePayload(header);
		
		if (!expectedMsgTypes.contains(header.getPayloadType()))
		{
			wrongState(header.getPayloadType(), expectedMsgTypes);
		}
		
		// return the payload
		return pair;
	}

	
	/**
	 * Returns an array of exactly length bytes, blocking until all have arrived. The buffer starts
	 * at min(length, 64 KiB) and doubles, capped at length, whenever it fills; for 200000 bytes it
	 * goes 65536, 131072, then 200000. A length of 0 returns an empty array without reading, and
	 * end of stream throws JdbcDriverSocketClosedException.
	 */
	protected static byte[] readBytes(int length, InputStream inputStream) throws JdbcDriverProtocolIOException, 
																		   JdbcDriverSocketClosedException,
	                                                                           SocketTimeoutException 
	{
		// the buffer grows as data arrives rather than being sized up front from the header
		byte[] data = new byte[Math.min(length, READ_CHUNK_SIZE)];
		
		// read length bytes from the socket into the byte array. Driver needs to check if the 
		// socket was closed, otherwise this could loop forever.
		int bytesRead = 0;
		
		try 
		{
			while (bytesRead < length)
			{
				if (bytesRead == data.length)
				{
					// Doubling is done in long arithmetic so that lengths near Integer.MAX_VALUE
					// cannot overflow before the cap is applied.
					data = Arrays.copyOf(data, (int) Math.min(length, 2L * data.length));
				}
				
				int count = inputStream.read(data, bytesRead, data.length - bytesRead);
				if (LOG.isDebugEnabled())
				{
					LOG.debug("Read " + count + " bytes from the socket.");
				}
		
				if (count == -1) // server closed socket
				{
					final String msg = "Socket unexpectedly closed while trying to read the next message from the client.";
					
					throw new JdbcDriverSocketClosedException(msg);
				}
				
				bytesRead += count;
			}
			return data;
		}
		catch (SocketTimeoutException e)
		{
			// rethrow to the caller
			throw e;
		}
		catch (IOException e) 
		{
			throw new JdbcDriverProtocolIOException(e);
		}
	}

	/**
	 * Serializes the message, rejects payloads above MAX_MSG_PAYLOAD_SIZE, and writes the 8-byte
	 * header followed by the payload. For example, a 12-byte payload gives a header holding 20,
	 * then the type byte and three zero bytes.
	 */
	protected void sendMessage(TBase message, MessageTypes type) throws JdbcDriverProtocolIOException, 
																		JdbcDriverProtocolEncodingException, 
																		JdbcDriverSocketClosedException, 
																		JdbcDriverPayloadTooBigException 
	{
		if (LOG.isTraceEnabled())
		{
			String msg = "Sending Message type: " + type.name() + " (" + type.getValue() + ") to server.\n" +
						 " Message fields:  " + message.toString();
			LOG.trace(msg);
		}
		
		byte[] payload;

		try 
		{
			payload = serializer.serialize(message);
		} 
		catch (TException e) 
		{
			String msg = "Unable to serialize the message class " + message.getClass().getName() + " (type " + type.name() + ") to thrift.";
			
			throw new JdbcDriverProtocolEncodingException(msg, e);
		}
		
		if (payload.length > RdpProtocol.MAX_MSG_PAYLOAD_SIZE)
		{
			String msg = "Message payload of " + payload.length + " bytes > max message size of " + RdpProtocol.MAX_MSG_PAYLOAD_SIZE + " bytes.";

			throw new JdbcDriverPayloadTooBigException(msg, payload.length);
		}

		int totalMessageSize = payload.length + RdpProtocol.MSG_HEADER_SIZE;
		
		byte[] header = new byte[RdpProtocol.MSG_HEADER_SIZE];
		ByteBuffer bb = ByteBuffer.wrap(header);
		bb.putInt(totalMessageSize);
		// The type number is truncated to one byte; readMessageHeader rejects types that read back
		// as zero or negative.
		bb.put((byte)type.getValue());
		bb.put((byte)0);               // unused header bytes
		bb.put((byte)0);
		bb.put((byte)0);

		sendBytes(header, payload, outStream);
	}
	
	/**
	 * Writes the header and then the payload, skipping either if null. A SocketException is
	 * reported as a closed socket and any other IOException as a protocol IO error; the subclass
	 * must be caught first.
	 */
	protected static void sendBytes(byte[] header, byte[] payload, OutputStream outputStream) throws JdbcDriverProtocolIOException,
																									   JdbcDriverSocketClosedException 
	{
		try
		{
			if (null != header)
			{
				outputStream.write(header);
			}
			
			if (null != payload)
			{
				outputStream.write(payload);
			}
		} 
		catch (SocketException e) 
		{
			LOG.info("sendBytes JdbcDriverSocketClosedException");
			throw new JdbcDriverSocketClosedException(e);
		} 
		catch (IOException e) 
		{
			LOG.info("sendBytes JdbcDriverProtocolIOException");
			throw new JdbcDriverProtocolIOException(e);
		}
	}

	protected ProtocolType getProtocolType()
	{
		return ProtocolType.WIRE;
	}
	
	protected DataType getDataTypeFrom(int dataTypeVal) 
	{
		return getDataTypeFrom(RdpProtocol.PROTOCOL_VERSION, dataTypeVal);
	}
	
	/**
	 * Only PROTOCOL_VERSION is accepted, and any other version throws IllegalArgumentException.
	 * DataType.findByValue returns null for an unknown type number.
	 */
	protected static DataType getDataTypeFrom(int wlpVersion, int dataTypeVal) 
	{
		switch(wlpVersion)
		{
		case RdpProtocol.PROTOCOL_VERSION:
			return DataType.findByValue(dataTypeVal);
		default:
			final String msg = "Wireline protocol version " + wlpVersion + " is not supported in this driver.";
			throw new IllegalArgumentException(msg);
		}
	}
	
	protected String getMessageTypeName(int type) throws JdbcDriverInvalidMessageTypeException 
	{
		return getMessageTypeName(RdpProtocol.PROTOCOL_VERSION, type);
	}
	
	/**
	 * Looks up the enum name for a type number under the single supported version.
	 */
	protected static String getMessageTypeName(int wlpVersion, int type) throws JdbcDriverInvalidMessageTypeException 
	{
		switch(wlpVersion)
		{
		case RdpProtocol.PROTOCOL_VERSION:
			MessageTypes messageType = MessageTypes.findByValue(type);
			return messageType.name();

		default:
			final String msg = "Wireline protocol version " + wlpVersion + " is not supported in this driver.";
			throw new IllegalArgumentException(msg);
		}
		
	}
	
	/**
	 * Looks up the type number by the message's exact runtime class in the static map; an unmapped
	 * class throws an unchecked JdbcDriverRuntimeException.
	 */
	protected int getMessageType(TBase message)
	{
		Integer type = messageTypeMap.get(message.getClass());
		
		if (type == null)
		{
			String msg = "Unable to map the message type " + message.getClass().getName() + " to its type enumeration value.";
			throw new JdbcDriverRuntimeException(msg);
		}
		
		return type;
	}
	
	protected TBase createEmptyMessage(int type) throws JdbcDriverInvalidMessageTypeException
	{
		return createEmptyMessage(RdpProtocol.PROTOCOL_VERSION, type);
	}
	
	/**
	 * Builds the message class name the same way as the static map (compatibility package for the
	 * three compatibility messages, the versioned package otherwise), then creates it
	 * reflectively. This relies on each class having an accessible no-argument constructor. An
	 * unknown type number throws JdbcDriverInvalidMessageTypeException; class-loading or
	 * instantiation failures throw unchecked exceptions.
	 */
	protected static TBase createEmptyMessage(int wlpVersion, int type) throws JdbcDriverInvalidMessageTypeException
	{				
		// get the message type enum
		final MessageTypes messageType = MessageTypes.findByValue(type);
		
		if (messageType == null)
		{
			String msg = "Unknown wire line protocol version " + wlpVersion + " message type (" + type + ").";
			
			throw new JdbcDriverInvalidMessageTypeException(msg);
		}
		
		// calculate the class name
		String packageName;
		
		switch(messageType)
		{
		case ProtocolCompatibleRequest:
		case ProtocolCompatibleResponse:
		case ProtocolIncompatibleResponse:
			packageName = "com.galrilor.wirelineprotocol.messages.compatibility.";
			break;
		default:
			packageName = "com.galrilor.wirelineprotocol.messages.v" + wlpVersion + ".";				
		}
		
		String fullClassName = packageName + messageType.name();
		
		// create the class object
		Object instance;
		
		try 
		{
			Class clazz = Class.forName(fullClassName);
			instance = clazz.newInstance();
		
		} 
		catch (ClassNotFoundException e) 
		{
			String msg = "Could not find a class called " + fullClassName + " for loading.";
			
			throw new JdbcDriverRuntimeException(msg, e);	
		}
		catch (InstantiationException | IllegalAccessException e)
		{
			throw new JdbcDriverRuntimeException(e);
		}			
		
		return (TBase)instance;		
	}
}
