package com.galrilor.jdbcdriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

public class JdbcPreparedStatement extends JdbcStatement implements PreparedStatement {
	private final String sql;
	private final ParamInfo[] params;

	JdbcPreparedStatement(JdbcConnection connection, String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		super(connection, resultSetType, resultSetConcurrency);
		this.sql = sql;
		params = new ParamInfo[countParameters(sql)];
		for (int i = 0; i < params.length; i++) {
			params[i] = new ParamInfo();
		}
	}

	private static int countParameters(String sql) {
		int count = 0;
		for (int i = RdpSupport.nextParameterMarker(sql, 0); i >= 0; i = RdpSupport.nextParameterMarker(sql, i + 1)) {
			count++;
		}
		return count;
	}

	private void setParam(int parameterIndex, Object value, int jdbcType) throws SQLException {
		checkOpen();
		if (parameterIndex < 1 || parameterIndex > params.length) {
			throw new SQLException("Parameter index out of range: " + parameterIndex, "07009");
		}
		ParamInfo param = params[parameterIndex - 1];
		param.value = value;
		param.jdbcType = jdbcType;
		param.isSet = true;
	}

	private SQLException notAllowed(String method) throws SQLException {
		checkOpen();
		return new SQLException(method + " cannot be called on a PreparedStatement.");
	}

	private int typeOf(Object value) throws SQLException {
		if (value == null) {
			return Types.NULL;
		} else if (value instanceof String) {
			return Types.VARCHAR;
		} else if (value instanceof Integer) {
			return Types.INTEGER;
		} else if (value instanceof Long) {
			return Types.BIGINT;
		} else if (value instanceof Short) {
			return Types.SMALLINT;
		} else if (value instanceof Byte) {
			return Types.TINYINT;
		} else if (value instanceof Boolean) {
			return Types.BOOLEAN;
		} else if (value instanceof Float) {
			return Types.REAL;
		} else if (value instanceof Double) {
			return Types.DOUBLE;
		} else if (value instanceof BigDecimal) {
			return Types.DECIMAL;
		} else if (value instanceof byte[]) {
			return Types.VARBINARY;
		} else if (value instanceof Date) {
			return Types.DATE;
		} else if (value instanceof Time) {
			return Types.TIME;
		} else if (value instanceof Timestamp) {
			return Types.TIMESTAMP;
		} else if (value instanceof NClob) {
			return Types.NCLOB;
		} else if (value instanceof Clob) {
			return Types.CLOB;
		}
		throw unsupported("A parameter of type " + value.getClass().getName());
	}

	private static String read(Reader reader, long length) throws SQLException {
		if (reader == null) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[8192];
		try {
			int count;
			while (text.length() < length
					&& (count = reader.read(buffer, 0, (int) Math.min(buffer.length, length - text.length()))) != -1) {
				text.append(buffer, 0, count);
			}
		} catch (IOException e) {
			throw new SQLException("Could not read the parameter value.", e);
		}
		return text.toString();
	}

	@Override
	public void clearParameters() throws SQLException {
		checkOpen();
		for (ParamInfo param : params) {
			param.value = null;
			param.isSet = false;
		}
	}

	@Override
	public void addBatch() throws SQLException {
		ParamInfo[] copy = new ParamInfo[params.length];
		for (int i = 0; i < params.length; i++) {
			copy[i] = new ParamInfo();
			copy[i].value = params[i].value;
			copy[i].jdbcType = params[i].jdbcType;
			copy[i].isSet = params[i].isSet;
		}
		addBatch(sql, copy);
	}

	@Override
	public boolean execute() throws SQLException {
		return run(sql, params);
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		return runQuery(sql, params);
	}

	@Override
	public int executeUpdate() throws SQLException {
		return runUpdate(sql, params);
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		throw notAllowed("execute(String)");
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		throw notAllowed("executeQuery(String)");
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		throw notAllowed("executeUpdate(String)");
	}

	@Override
	public void addBatch(String sql) throws SQLException {
		throw notAllowed("addBatch(String)");
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		setParam(parameterIndex, null, sqlType);
	}

	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		setParam(parameterIndex, null, sqlType);
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		setParam(parameterIndex, x, Types.BOOLEAN);
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		setParam(parameterIndex, x, Types.TINYINT);
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		setParam(parameterIndex, x, Types.SMALLINT);
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		setParam(parameterIndex, x, Types.INTEGER);
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		setParam(parameterIndex, x, Types.BIGINT);
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		setParam(parameterIndex, x, Types.REAL);
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		setParam(parameterIndex, x, Types.DOUBLE);
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		setParam(parameterIndex, x, Types.DECIMAL);
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		setParam(parameterIndex, x, Types.VARCHAR);
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		setParam(parameterIndex, value, Types.NVARCHAR);
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		setParam(parameterIndex, x, Types.VARBINARY);
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		setParam(parameterIndex, x, Types.DATE);
	}

	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		setDate(parameterIndex, x);
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		setParam(parameterIndex, x, Types.TIME);
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		setTime(parameterIndex, x);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		setParam(parameterIndex, x, Types.TIMESTAMP);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		setTimestamp(parameterIndex, x);
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		setObject(parameterIndex, x, Types.NULL);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		setParam(parameterIndex, x, x == null ? targetSqlType : typeOf(x));
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		setObject(parameterIndex, x, targetSqlType);
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		setParam(parameterIndex, x, Types.CLOB);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		setClob(parameterIndex, reader, Long.MAX_VALUE);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		String text = read(reader, length);
		setClob(parameterIndex, text == null ? null : new RdpClobImpl(connection, text));
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		setParam(parameterIndex, value, Types.NCLOB);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		setNClob(parameterIndex, reader, Long.MAX_VALUE);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		String text = read(reader, length);
		setNClob(parameterIndex, text == null ? null : new RdpNClobImpl(connection, text));
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		setString(parameterIndex, read(reader, Long.MAX_VALUE));
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		setString(parameterIndex, read(reader, length));
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		setString(parameterIndex, read(reader, length));
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		setNString(parameterIndex, read(value, Long.MAX_VALUE));
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		setNString(parameterIndex, read(value, length));
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		throw unsupported("getMetaData on a PreparedStatement");
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		throw unsupported("getParameterMetaData");
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		throw unsupported("setAsciiStream");
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw unsupported("setAsciiStream");
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw unsupported("setAsciiStream");
	}

	@Deprecated
	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw unsupported("setUnicodeStream");
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		throw unsupported("setBinaryStream");
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw unsupported("setBinaryStream");
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw unsupported("setBinaryStream");
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		throw unsupported("setBlob");
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		throw unsupported("setBlob");
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		throw unsupported("setBlob");
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		throw unsupported("setRef");
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		throw unsupported("setArray");
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		throw unsupported("setURL");
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw unsupported("setRowId");
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		throw unsupported("setSQLXML");
	}
}
