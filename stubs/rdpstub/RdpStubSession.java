// Stand-in for the RDP database server: one client connection. It answers the driver's dialogs and
// runs the client's SQL on an H2 connection of its own.
package rdpstub;

import com.galrilor.wirelineprotocol.messages.compatibility.ProtocolCompatibleRequest;
import com.galrilor.wirelineprotocol.messages.compatibility.ProtocolCompatibleResponse;
import com.galrilor.wirelineprotocol.messages.compatibility.ProtocolIncompatibleResponse;
import com.galrilor.wirelineprotocol.messages.v4.*;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;

import org.apache.thrift.TBase;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TCompactProtocol;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

class RdpStubSession
{
	private static final int HEADER_SIZE = 8;
	private static final String MESSAGES_PACKAGE = "com.galrilor.wirelineprotocol.messages.";
	private static final String SOFTWARE_VERSION = "stand-in";
	private static final String BUILD_INFO = "RDP server stand-in backed by H2";
	private static final Pattern SET_STATEMENT = Pattern.compile("\\s*SET\\s+(CATALOG|SCHEMA)\\s+(.+?)\\s*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final RdpStubServer server;
	private final Socket socket;
	private TSerializer serializer;
	private TDeserializer deserializer;
	private DataInputStream in;
	private OutputStream out;
	private Connection database;
	private GSSContext gssContext;

	RdpStubSession(RdpStubServer server, Socket socket)
	{
		this.server = server;
		this.socket = socket;
	}

	/** Serves the client until it hangs up, its socket is closed or a dialog ends the connection. */
	void run()
	{
		try (Connection connection = RdpStubServer.openDatabase())
		{
			database = connection;
			serializer = new TSerializer(new TCompactProtocol.Factory());
			deserializer = new TDeserializer(new TCompactProtocol.Factory());
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new BufferedOutputStream(socket.getOutputStream());
			while (dispatch(readMessage()))
			{
				// next message
			}
		}
		catch (EOFException | SocketException e)
		{
			// the client hung up or the server was stopped
		}
		catch (IOException | TException | SQLException | ReflectiveOperationException e)
		{
			System.err.println("RDP stand-in: dropping client: " + e);
		}
	}

	/** Returns false when the connection is to be closed. */
	private boolean dispatch(TBase<?, ?> message) throws IOException, TException
	{
		switch (MessageTypes.valueOf(message.getClass().getSimpleName()))
		{
			case ProtocolCompatibleRequest -> { return checkVersion((ProtocolCompatibleRequest) message); }
			case ClearTextTunnelRequest -> send(new TunnelSupportedResponse());
			case PlainAuthenticationRequest -> authenticate((PlainAuthenticationRequest) message);
			case KerberosAuthenticationRequest, GssNegotiationMsg -> negotiateKerberos(message);
			case SessionChangeRequest -> send(new SessionChangeResponse());
			case PingRequest -> send(new PingResponse());
			case QueryExecuteRequest -> execute((QueryExecuteRequest) message);
			default -> send(new ErrorResponse("Unexpected message " + message.getClass().getSimpleName(), "08P01", 0));
		}
		return true;
	}

	private boolean checkVersion(ProtocolCompatibleRequest request) throws IOException, TException
	{
		int version = request.getClientProtocolVersion();
		if (version >= server.minVersion && version <= server.maxVersion)
		{
			send(new ProtocolCompatibleResponse());
			return true;
		}
		send(new ProtocolIncompatibleResponse(version, server.minVersion, server.maxVersion, SOFTWARE_VERSION,
				BUILD_INFO, "Protocol version " + version + " is not supported by the server"));
		return false;
	}

	private void authenticate(PlainAuthenticationRequest request) throws IOException, TException
	{
		if (server.user.equals(request.getUsername()) && server.password.equals(request.getPassword()))
		{
			send(new AuthenticationOkResponse());
		}
		else
		{
			send(new ErrorResponse("Authentication failed for user " + request.getUsername(), "28R01", 18456));
		}
	}

	/** Runs the GSS acceptor's side of the Kerberos dialog with the service principal's keys. */
	private void negotiateKerberos(TBase<?, ?> message) throws IOException, TException
	{
		if (server.kerberosSubject == null)
		{
			send(new ErrorResponse("Kerberos authentication is not configured", "28R01", 0));
			return;
		}
		try
		{
			byte[] token;
			if (message instanceof KerberosAuthenticationRequest request)
			{
				token = request.getToken();
				gssContext = Subject.doAs(server.kerberosSubject,
						(PrivilegedExceptionAction<GSSContext>) () -> GSSManager.getInstance().createContext((GSSCredential) null));
			}
			else
			{
				token = ((GssNegotiationMsg) message).getToken();
			}
			byte[] reply = Subject.doAs(server.kerberosSubject,
					(PrivilegedExceptionAction<byte[]>) () -> gssContext.acceptSecContext(token, 0, token.length));
			if (reply != null)
			{
				send(new GssNegotiationMsg(ByteBuffer.wrap(reply)));
			}
			if (gssContext.isEstablished())
			{
				send(new AuthenticationOkResponse());
			}
		}
		catch (PrivilegedActionException e)
		{
			send(new ErrorResponse("Kerberos authentication failed: " + e.getCause().getMessage(), "28R01", 0));
		}
	}

	/** Runs the whole statement before answering, so that an H2 error can still take the receipt's place. */
	private void execute(QueryExecuteRequest request) throws IOException, TException
	{
		String sql = request.getSql();
		if (sql.endsWith(";"))
		{
			sql = sql.substring(0, sql.length() - 1);
		}
		int maxRows = request.isSetMaxRowsToReturn() ? Math.max(0, request.getMaxRowsToReturn()) : 0;
		List<TBase<?, ?>> replies;
		try
		{
			replies = answer(sql, maxRows);
		}
		catch (SQLException e)
		{
			replies = List.of(new ErrorResponse(e.getMessage(), e.getSQLState(), e.getErrorCode()));
		}
		for (TBase<?, ?> reply : replies)
		{
			send(reply);
		}
	}

	private List<TBase<?, ?>> answer(String sql, int maxRows) throws SQLException
	{
		List<TBase<?, ?>> replies = new ArrayList<>();
		replies.add(new QueryReceiptResponse(List.of(new StatementReceipt(server.nextStatementId()))));
		Matcher set = SET_STATEMENT.matcher(sql);
		if (set.matches())
		{
			// RAPIDS is the one catalog there is: SET CATALOG is accepted and changes nothing
			if (set.group(1).equalsIgnoreCase("SCHEMA"))
			{
				String value = settingValue(set.group(2));
				database.setSchema(value == null ? "PUBLIC" : value);
			}
			replies.add(new StatementResponse(0));
		}
		else
		{
			try (Statement statement = database.createStatement())
			{
				if (statement.execute(sql))
				{
					addResult(statement.getResultSet(), maxRows, replies);
				}
				else
				{
					replies.add(new StatementResponse(statement.getLargeUpdateCount()));
				}
			}
		}
		replies.add(new QueryExecuteResponse());
		return replies;
	}

	/** A bare name is folded to upper case as SQL folds identifiers, 'text' is taken as written, null means none. */
	private static String settingValue(String text)
	{
		if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'"))
		{
			return text.substring(1, text.length() - 1).replace("''", "'");
		}
		return text.equalsIgnoreCase("null") ? null : text.toUpperCase(Locale.ROOT);
	}

	private void addResult(ResultSet resultSet, int maxRows, List<TBase<?, ?>> replies) throws SQLException
	{
		ResultSetMetaData meta = resultSet.getMetaData();
		int count = meta.getColumnCount();
		int[] jdbcTypes = new int[count];
		DataType[] types = new DataType[count];
		List<ColumnMetadata> columns = new ArrayList<>();
		for (int i = 0; i < count; i++)
		{
			jdbcTypes[i] = meta.getColumnType(i + 1);
			types[i] = dataType(jdbcTypes[i], meta.getColumnTypeName(i + 1));
			columns.add(new ColumnMetadata(meta.getColumnLabel(i + 1), types[i], meta.getPrecision(i + 1),
					meta.getScale(i + 1), meta.isNullable(i + 1) != ResultSetMetaData.columnNoNulls));
		}
		List<Row> rows = new ArrayList<>();
		boolean truncated = false;
		while (!truncated && resultSet.next())
		{
			truncated = maxRows > 0 && rows.size() == maxRows;
			if (!truncated)
			{
				List<ColumnValue> values = new ArrayList<>(count);
				for (int i = 0; i < count; i++)
				{
					values.add(value(resultSet, i + 1, jdbcTypes[i], types[i]));
				}
				rows.add(new Row(values));
			}
		}
		if (truncated)
		{
			replies.add(new WarningResponse("Result truncated to " + maxRows + " rows", "01000", 0));
		}
		replies.add(new RowMetadataResponse(columns));
		for (int from = 0; from < rows.size(); from += server.batchSize)
		{
			replies.add(new RowDataResponse(new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + server.batchSize)))));
		}
		replies.add(new StatementResponse(rows.size()));
	}

	private static DataType dataType(int jdbcType, String typeName)
	{
		return switch (jdbcType)
		{
			case Types.BOOLEAN -> DataType.BOOLEAN;
			case Types.TINYINT -> DataType.TINYINT;
			case Types.SMALLINT -> DataType.SMALLINT;
			case Types.INTEGER -> DataType.INTEGER;
			case Types.BIGINT -> DataType.BIGINT;
			case Types.REAL, Types.FLOAT, Types.DOUBLE -> DataType.FLOAT;
			case Types.DECIMAL, Types.NUMERIC -> DataType.DECIMAL;
			case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> DataType.VARBINARY;
			case Types.DATE -> DataType.DATE;
			case Types.TIME, Types.TIME_WITH_TIMEZONE -> DataType.TIME;
			case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> DataType.TIMESTAMP;
			case Types.OTHER -> typeName.startsWith("INTERVAL") ? DataType.INTERVAL : DataType.VARCHAR;
			default -> DataType.VARCHAR;
		};
	}

	/** Fills the ColumnValue field the driver reads for the column's DataType; isNull is set only for NULL. */
	private static ColumnValue value(ResultSet rs, int column, int jdbcType, DataType type) throws SQLException
	{
		ColumnValue value = new ColumnValue();
		if (rs.getObject(column) == null)
		{
			return value.setIsNull(true);
		}
		return switch (type)
		{
			case BOOLEAN -> value.setBooleanVal(rs.getBoolean(column));
			case TINYINT -> value.setTinyIntVal(rs.getByte(column));
			case SMALLINT -> value.setSmallIntVal(rs.getShort(column));
			case INTEGER -> value.setIntegerVal(rs.getInt(column));
			case BIGINT -> value.setBigintVal(rs.getLong(column));
			case FLOAT -> value.setDoubleVal(rs.getDouble(column));
			case DECIMAL -> value.setBigDecimalVal(rs.getBigDecimal(column).toString());
			case VARBINARY -> value.setBinaryVal(rs.getBytes(column));
			case DATE -> value.setDateVal(date(rs.getObject(column, LocalDate.class)));
			case TIME -> value.setTimeVal(jdbcType == Types.TIME_WITH_TIMEZONE
					? time(rs.getObject(column, OffsetTime.class))
					: time(rs.getObject(column, LocalTime.class)));
			case TIMESTAMP -> value.setTimestampVal(jdbcType == Types.TIMESTAMP_WITH_TIMEZONE
					? timestamp(rs.getObject(column, OffsetDateTime.class))
					: timestamp(rs.getObject(column, LocalDateTime.class)));
			case INTERVAL -> value.setIntervalVal(interval((org.h2.api.Interval) rs.getObject(column)));
			default -> value.setStringVal(rs.getString(column));
		};
	}

	private static Date date(LocalDate date)
	{
		return new Date(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
	}

	private static Time time(LocalTime time)
	{
		return new Time(time.getHour(), time.getMinute(), time.getSecond());
	}

	private static Time time(OffsetTime time)
	{
		return time(time.toLocalTime()).setOffsetHours(offsetHours(time.getOffset()))
				.setOffsetMinutes(offsetMinutes(time.getOffset()));
	}

	private static Timestamp timestamp(LocalDateTime t)
	{
		return new Timestamp(t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(),
				t.getSecond(), t.getNano());
	}

	private static Timestamp timestamp(OffsetDateTime t)
	{
		return timestamp(t.toLocalDateTime()).setOffsetHours(offsetHours(t.getOffset()))
				.setOffsetMinutes(offsetMinutes(t.getOffset()));
	}

	/** Hours and minutes carry the same sign, as ZoneOffset.ofHoursMinutes on the driver's side wants. */
	private static short offsetHours(ZoneOffset offset)
	{
		return (short) (offset.getTotalSeconds() / 3600);
	}

	private static short offsetMinutes(ZoneOffset offset)
	{
		return (short) (offset.getTotalSeconds() % 3600 / 60);
	}

	private static Interval interval(org.h2.api.Interval interval)
	{
		if (interval.getQualifier().isYearMonth())
		{
			return new Interval(IntervalType.YEAR_MONTH, interval.getYears(), interval.getMonths(), 0, 0, 0, 0, 0);
		}
		return new Interval(IntervalType.DAY_TIME, 0, 0, interval.getDays(), interval.getHours(),
				interval.getMinutes(), interval.getSeconds(), interval.getNanosOfSecond());
	}

	private TBase<?, ?> readMessage() throws IOException, TException, ReflectiveOperationException
	{
		int length = in.readInt();
		int type = in.readUnsignedByte();
		in.skipNBytes(3);
		byte[] payload = new byte[length - HEADER_SIZE];
		in.readFully(payload);
		MessageTypes messageType = MessageTypes.findByValue(type);
		if (messageType == null)
		{
			throw new IOException("Unknown message type " + type);
		}
		TBase<?, ?> message = (TBase<?, ?>) messageClass(messageType).getConstructor().newInstance();
		deserializer.deserialize(message, payload);
		return message;
	}

	private static Class<?> messageClass(MessageTypes type) throws ClassNotFoundException
	{
		String subPackage = switch (type)
		{
			case ProtocolCompatibleRequest, ProtocolCompatibleResponse, ProtocolIncompatibleResponse -> "compatibility.";
			default -> "v4.";
		};
		return Class.forName(MESSAGES_PACKAGE + subPackage + type.name());
	}

	private void send(TBase<?, ?> message) throws IOException, TException
	{
		MessageTypes type = MessageTypes.valueOf(message.getClass().getSimpleName());
		byte[] payload = serializer.serialize(message);
		out.write(ByteBuffer.allocate(HEADER_SIZE).putInt(HEADER_SIZE + payload.length).put((byte) type.getValue()).array());
		out.write(payload);
		out.flush();
	}
}
