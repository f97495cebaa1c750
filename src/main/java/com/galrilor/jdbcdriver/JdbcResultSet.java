package com.galrilor.jdbcdriver;

import com.galrilor.jdbcdriver.exceptions.ResourceClosedException;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.HexFormat;
import java.util.Map;
import java.util.function.Function;

public class JdbcResultSet implements ResultSet {
	private final JdbcStatement statement;
	private final JdbcConnection connection;
	private final ColInfo[] columns;
	private Object[] row;
	private int rowNumber;
	private boolean afterLast;
	private boolean wasNull;
	private int fetchSize;
	private boolean closed;

	JdbcResultSet(JdbcStatement statement, ColInfo[] columns) {
		this.statement = statement;
		this.connection = statement.connection;
		this.columns = columns;
		this.fetchSize = statement.fetchSize;
	}

	private void checkOpen() throws SQLException {
		if (isClosed()) {
			throw new ResourceClosedException("ResultSet is closed.", "HY010");
		}
	}

	private SQLException unsupported(String feature) throws SQLException {
		checkOpen();
		return statement.unsupported(feature);
	}

	private Object getValue(int columnIndex) throws SQLException {
		checkOpen();
		if (columnIndex < 1 || columnIndex > columns.length) {
			throw new SQLException("Column index out of range: " + columnIndex, "07009");
		}
		if (row == null) {
			throw new SQLException("The result set is not positioned on a row.", "24000");
		}
		Object value = row[columnIndex - 1];
		wasNull = value == null;
		return value;
	}

	private static SQLException cannotConvert(Object value, String type) {
		return new SQLException("Cannot convert " + value.getClass().getSimpleName() + " to " + type + ".", "22018");
	}

	private static <T> T parse(Object value, Function<String, T> parser, String type) throws SQLException {
		try {
			return parser.apply(value.toString().trim());
		} catch (IllegalArgumentException e) {
			throw cannotConvert(value, type);
		}
	}

	private static String toStr(Object value) {
		if (value instanceof byte[] bytes) {
			return HexFormat.of().formatHex(bytes);
		}
		return value == null ? null : value.toString();
	}

	private static BigDecimal toBigDecimal(Object value) throws SQLException {
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		} else if (value instanceof Boolean b) {
			return b ? BigDecimal.ONE : BigDecimal.ZERO;
		} else if (value instanceof Number || value instanceof String) {
			return parse(value, BigDecimal::new, "BigDecimal");
		}
		throw cannotConvert(value, "BigDecimal");
	}

	private static long toLong(Object value) throws SQLException {
		if (value instanceof Number n) {
			return n.longValue();
		}
		return value == null ? 0 : toBigDecimal(value).longValue();
	}

	private static double toDouble(Object value) throws SQLException {
		if (value instanceof Number n) {
			return n.doubleValue();
		}
		return value == null ? 0 : toBigDecimal(value).doubleValue();
	}

	private static boolean toBoolean(Object value) throws SQLException {
		if (value == null || value instanceof Boolean) {
			return Boolean.TRUE.equals(value);
		} else if (value instanceof String s && (s.trim().equalsIgnoreCase("true") || s.trim().equalsIgnoreCase("false"))) {
			return Boolean.parseBoolean(s.trim());
		}
		return toBigDecimal(value).signum() != 0;
	}

	private static byte[] toBytes(Object value) throws SQLException {
		if (value == null || value instanceof byte[]) {
			return (byte[]) value;
		}
		throw cannotConvert(value, "byte[]");
	}

	private static Date toDate(Object value) throws SQLException {
		if (value == null || value instanceof Date) {
			return (Date) value;
		} else if (value instanceof Timestamp ts) {
			return new Date(ts.getTime());
		} else if (value instanceof String) {
			return parse(value, Date::valueOf, "Date");
		}
		throw cannotConvert(value, "Date");
	}

	private static Time toTime(Object value) throws SQLException {
		if (value == null || value instanceof Time) {
			return (Time) value;
		} else if (value instanceof Timestamp ts) {
			return new Time(ts.getTime());
		} else if (value instanceof String) {
			return parse(value, Time::valueOf, "Time");
		}
		throw cannotConvert(value, "Time");
	}

	private static Timestamp toTimestamp(Object value) throws SQLException {
		if (value == null || value instanceof Timestamp) {
			return (Timestamp) value;
		} else if (value instanceof java.util.Date d) {
			return new Timestamp(d.getTime());
		} else if (value instanceof String) {
			return parse(value, Timestamp::valueOf, "Timestamp");
		}
		throw cannotConvert(value, "Timestamp");
	}

	@Override
	public boolean next() throws SQLException {
		checkOpen();
		row = null;
		if (connection.getActiveResultSet() != this) {
			afterLast = true;
			return false;
		}
		RdpProtocol protocol = connection.getProtocol();
		boolean hasRow = protocol.nextRow(statement.messages);
		if (hasRow) {
			row = protocol.getRowData().clone();
			rowNumber++;
		} else {
			afterLast = true;
			connection.setActiveResultSet(null);
		}
		statement.messages.checkErrors();
		return hasRow;
	}

	@Override
	public void close() throws SQLException {
		if (closed) {
			return;
		}
		closed = true;
		row = null;
		if (connection.getActiveResultSet() == this) {
			connection.setActiveResultSet(null);
			connection.getProtocol().cleanUp(statement.messages);
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed || statement.isClosed();
	}

	@Override
	public boolean wasNull() throws SQLException {
		checkOpen();
		return wasNull;
	}

	@Override
	public int findColumn(String columnLabel) throws SQLException {
		checkOpen();
		for (int i = 0; i < columns.length; i++) {
			if (columnLabel.equalsIgnoreCase(columns[i].name)) {
				return i + 1;
			}
		}
		throw new SQLException("Column not found: " + columnLabel, "S0022");
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		return toStr(getValue(columnIndex));
	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		return getString(findColumn(columnLabel));
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		return getString(columnIndex);
	}

	@Override
	public String getNString(String columnLabel) throws SQLException {
		return getString(findColumn(columnLabel));
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		return toBoolean(getValue(columnIndex));
	}

	@Override
	public boolean getBoolean(String columnLabel) throws SQLException {
		return getBoolean(findColumn(columnLabel));
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException {
		return (byte) toLong(getValue(columnIndex));
	}

	@Override
	public byte getByte(String columnLabel) throws SQLException {
		return getByte(findColumn(columnLabel));
	}

	@Override
	public short getShort(int columnIndex) throws SQLException {
		return (short) toLong(getValue(columnIndex));
	}

	@Override
	public short getShort(String columnLabel) throws SQLException {
		return getShort(findColumn(columnLabel));
	}

	@Override
	public int getInt(int columnIndex) throws SQLException {
		return (int) toLong(getValue(columnIndex));
	}

	@Override
	public int getInt(String columnLabel) throws SQLException {
		return getInt(findColumn(columnLabel));
	}

	@Override
	public long getLong(int columnIndex) throws SQLException {
		return toLong(getValue(columnIndex));
	}

	@Override
	public long getLong(String columnLabel) throws SQLException {
		return getLong(findColumn(columnLabel));
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException {
		return (float) toDouble(getValue(columnIndex));
	}

	@Override
	public float getFloat(String columnLabel) throws SQLException {
		return getFloat(findColumn(columnLabel));
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		return toDouble(getValue(columnIndex));
	}

	@Override
	public double getDouble(String columnLabel) throws SQLException {
		return getDouble(findColumn(columnLabel));
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return toBigDecimal(getValue(columnIndex));
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return getBigDecimal(findColumn(columnLabel));
	}

	@Deprecated
	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		BigDecimal value = getBigDecimal(columnIndex);
		return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
	}

	@Deprecated
	@Override
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return getBigDecimal(findColumn(columnLabel), scale);
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		return toBytes(getValue(columnIndex));
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException {
		return getBytes(findColumn(columnLabel));
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException {
		return toDate(getValue(columnIndex));
	}

	@Override
	public Date getDate(String columnLabel) throws SQLException {
		return getDate(findColumn(columnLabel));
	}

	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return getDate(columnIndex);
	}

	@Override
	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return getDate(findColumn(columnLabel));
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException {
		return toTime(getValue(columnIndex));
	}

	@Override
	public Time getTime(String columnLabel) throws SQLException {
		return getTime(findColumn(columnLabel));
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return getTime(columnIndex);
	}

	@Override
	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return getTime(findColumn(columnLabel));
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return toTimestamp(getValue(columnIndex));
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return getTimestamp(findColumn(columnLabel));
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return getTimestamp(columnIndex);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		return getTimestamp(findColumn(columnLabel));
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		return getValue(columnIndex);
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException {
		return getObject(findColumn(columnLabel));
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		Object value = getValue(columnIndex);
		Object result;
		if (value == null || type.isInstance(value)) {
			result = value;
		} else if (type == String.class) {
			result = toStr(value);
		} else if (type == Boolean.class) {
			result = toBoolean(value);
		} else if (type == Byte.class) {
			result = (byte) toLong(value);
		} else if (type == Short.class) {
			result = (short) toLong(value);
		} else if (type == Integer.class) {
			result = (int) toLong(value);
		} else if (type == Long.class) {
			result = toLong(value);
		} else if (type == Float.class) {
			result = (float) toDouble(value);
		} else if (type == Double.class) {
			result = toDouble(value);
		} else if (type == BigDecimal.class) {
			result = toBigDecimal(value);
		} else if (type == Date.class) {
			result = toDate(value);
		} else if (type == Time.class) {
			result = toTime(value);
		} else if (type == Timestamp.class) {
			result = toTimestamp(value);
		} else if (type == LocalDate.class) {
			result = toDate(value).toLocalDate();
		} else if (type == LocalTime.class) {
			result = toTime(value).toLocalTime();
		} else if (type == LocalDateTime.class) {
			result = toTimestamp(value).toLocalDateTime();
		} else {
			throw cannotConvert(value, type.getName());
		}
		return type.cast(result);
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return getObject(findColumn(columnLabel), type);
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		String value = getString(columnIndex);
		return value == null ? null : new StringReader(value);
	}

	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return getCharacterStream(findColumn(columnLabel));
	}

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return getCharacterStream(columnIndex);
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return getCharacterStream(findColumn(columnLabel));
	}

	@Override
	public Clob getClob(int columnIndex) throws SQLException {
		String value = getString(columnIndex);
		return value == null ? null : new RdpClobImpl(connection, value);
	}

	@Override
	public Clob getClob(String columnLabel) throws SQLException {
		return getClob(findColumn(columnLabel));
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		String value = getString(columnIndex);
		return value == null ? null : new RdpNClobImpl(connection, value);
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException {
		return getNClob(findColumn(columnLabel));
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		checkOpen();
		return new JdbcResultSetMetaData(columns);
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		checkOpen();
		return statement.messages.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		checkOpen();
		statement.messages.clearWarnings();
	}

	@Override
	public Statement getStatement() throws SQLException {
		checkOpen();
		return statement;
	}

	@Override
	public int getType() throws SQLException {
		checkOpen();
		return TYPE_FORWARD_ONLY;
	}

	@Override
	public int getConcurrency() throws SQLException {
		checkOpen();
		return CONCUR_READ_ONLY;
	}

	@Override
	public int getHoldability() throws SQLException {
		checkOpen();
		return statement.getResultSetHoldability();
	}

	@Override
	public int getFetchSize() throws SQLException {
		checkOpen();
		return fetchSize;
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		checkOpen();
		fetchSize = rows;
	}

	@Override
	public int getFetchDirection() throws SQLException {
		checkOpen();
		return FETCH_FORWARD;
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		checkOpen();
		if (direction != FETCH_FORWARD) {
			throw unsupported("Fetch direction " + direction + " on a forward-only result set");
		}
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		checkOpen();
		return rowNumber == 0 && connection.getActiveResultSet() == this && connection.getProtocol().hasRowData();
	}

	@Override
	public boolean isFirst() throws SQLException {
		checkOpen();
		return rowNumber == 1 && row != null;
	}

	@Override
	public boolean isAfterLast() throws SQLException {
		checkOpen();
		return afterLast && rowNumber > 0;
	}

	@Override
	public int getRow() throws SQLException {
		checkOpen();
		return row == null ? 0 : rowNumber;
	}

	@Override
	public String getCursorName() throws SQLException {
		throw unsupported("getCursorName");
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		checkOpen();
		if (!iface.isInstance(this)) {
			throw new SQLException("Not a wrapper for " + iface.getName());
		}
		return iface.cast(this);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		checkOpen();
		return iface.isInstance(this);
	}

	@Override
	public void updateNull(int columnIndex) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateNull(String columnLabel) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateByte(String columnLabel, byte x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateShort(String columnLabel, short x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateInt(int columnIndex, int x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateInt(String columnLabel, int x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateLong(String columnLabel, long x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateFloat(String columnLabel, float x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateDouble(String columnLabel, double x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateString(int columnIndex, String x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateString(String columnLabel, String x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateDate(String columnLabel, Date x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateTime(String columnLabel, Time x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateRef(String columnLabel, Ref x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateClob(String columnLabel, Clob x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateNString(int columnIndex, String nString) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateNString(String columnLabel, String nString) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateClob(String columnLabel, Reader reader) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader) throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void insertRow() throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void updateRow() throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void deleteRow() throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void refreshRow() throws SQLException {
		throw unsupported("refreshRow");
	}

	@Override
	public void cancelRowUpdates() throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void moveToCurrentRow() throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public void beforeFirst() throws SQLException {
		throw unsupported("Scrolling a forward-only result set");
	}

	@Override
	public void afterLast() throws SQLException {
		throw unsupported("Scrolling a forward-only result set");
	}

	@Override
	public boolean first() throws SQLException {
		throw unsupported("Scrolling a forward-only result set");
	}

	@Override
	public boolean last() throws SQLException {
		throw unsupported("Scrolling a forward-only result set");
	}

	@Override
	public boolean previous() throws SQLException {
		throw unsupported("Scrolling a forward-only result set");
	}

	@Override
	public boolean absolute(int row) throws SQLException {
		throw unsupported("Scrolling a forward-only result set");
	}

	@Override
	public boolean relative(int rows) throws SQLException {
		throw unsupported("Scrolling a forward-only result set");
	}

	@Override
	public boolean isLast() throws SQLException {
		throw unsupported("isLast on a forward-only result set");
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public boolean rowInserted() throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public boolean rowDeleted() throws SQLException {
		throw unsupported("Updating a result set");
	}

	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		throw unsupported("getAsciiStream");
	}

	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		throw unsupported("getAsciiStream");
	}

	@Deprecated
	@Override
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		throw unsupported("getUnicodeStream");
	}

	@Deprecated
	@Override
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		throw unsupported("getUnicodeStream");
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		throw unsupported("getBinaryStream");
	}

	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		throw unsupported("getBinaryStream");
	}

	@Override
	public Ref getRef(int columnIndex) throws SQLException {
		throw unsupported("getRef");
	}

	@Override
	public Ref getRef(String columnLabel) throws SQLException {
		throw unsupported("getRef");
	}

	@Override
	public Blob getBlob(int columnIndex) throws SQLException {
		throw unsupported("getBlob");
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException {
		throw unsupported("getBlob");
	}

	@Override
	public Array getArray(int columnIndex) throws SQLException {
		throw unsupported("getArray");
	}

	@Override
	public Array getArray(String columnLabel) throws SQLException {
		throw unsupported("getArray");
	}

	@Override
	public URL getURL(int columnIndex) throws SQLException {
		throw unsupported("getURL");
	}

	@Override
	public URL getURL(String columnLabel) throws SQLException {
		throw unsupported("getURL");
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		throw unsupported("getRowId");
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException {
		throw unsupported("getRowId");
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		throw unsupported("getSQLXML");
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		throw unsupported("getSQLXML");
	}

	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		throw unsupported("getObject with a type map");
	}

	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		throw unsupported("getObject with a type map");
	}
}
