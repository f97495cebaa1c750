/*
 * Answers JDBC result-set metadata queries from an array of per-column ColInfo records supplied at
 * construction. Every per-column method goes through one bounds check that turns the 1-based JDBC
 * index into an array slot, then reads a field or derives a value from the column's java.sql.Types
 * code. Absent catalog, schema and table names are reported as empty strings, and a few properties
 * are constant for every column.
 */
package com.galrilor.jdbcdriver;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class JdbcResultSetMetaData implements ResultSetMetaData {
	/**
	 * Stored as passed in, so its order defines column positions 1 through columns.length.
	 */
	private final ColInfo[] columns;

	JdbcResultSetMetaData(ColInfo[] columns) {
		this.columns = columns;
	}

	/**
	 * JDBC indexes are 1-based: index 1 reads slot 0, while 0 or columns.length + 1 throws
	 * SQLException with SQLState 07009.
	 */
	private ColInfo column(int column) throws SQLException {
		if (column < 1 || column > columns.length) {
			throw new SQLException("Column index out of range: " + column, "07009");
		}
		return columns[column - 1];
	}

	@Override
	public int getColumnCount() throws SQLException {
		return columns.length;
	}

	@Override
	public String getColumnName(int column) throws SQLException {
		return column(column).name;
	}

	@Override
	public String getColumnLabel(int column) throws SQLException {
		// The label is the same stored name, since no separate alias is kept.
		return column(column).name;
	}

	@Override
	public int getColumnType(int column) throws SQLException {
		return column(column).jdbcType;
	}

	@Override
	public String getColumnTypeName(int column) throws SQLException {
		return column(column).sqlType;
	}

	@Override
	public String getColumnClassName(int column) throws SQLException {
		// Maps the type code to a Java class name; for example REAL and FLOAT both report
		// java.lang.Double, and unlisted codes such as Types.ARRAY fall back to java.lang.Object.
		return switch (column(column).jdbcType) {
			case Types.BIT, Types.BOOLEAN -> Boolean.class.getName();
			case Types.TINYINT -> Byte.class.getName();
			case Types.SMALLINT -> Short.class.getName();
			case Types.INTEGER -> Integer.class.getName();
			case Types.BIGINT -> Long.class.getName();
			case Types.REAL, Types.FLOAT, Types.DOUBLE -> Double.class.getName();
			case Types.DECIMAL, Types.NUMERIC -> BigDecimal.class.getName();
			case Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.NCHAR, Types.NVARCHAR, Types.LONGNVARCHAR -> String.class.getName();
			case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY -> byte[].class.getName();
			case Types.DATE -> Date.class.getName();
			case Types.TIME -> Time.class.getName();
			case Types.TIMESTAMP -> Timestamp.class.getName();
			default -> Object.class.getName();
		};
	}

	@Override
	public int getPrecision(int column) throws SQLException {
		return column(column).precision;
	}

	@Override
	public int getScale(int column) throws SQLException {
		return column(column).scale;
	}

	@Override
	public int isNullable(int column) throws SQLException {
		return column(column).nullable;
	}

	@Override
	public int getColumnDisplaySize(int column) throws SQLException {
		return column(column).displaySize;
	}

	@Override
	public String getCatalogName(int column) throws SQLException {
		String catalog = column(column).catalog;
		// Null is turned into an empty string, as with schema and table name below.
		return catalog == null ? "" : catalog;
	}

	@Override
	public String getSchemaName(int column) throws SQLException {
		String schema = column(column).schema;
		return schema == null ? "" : schema;
	}

	@Override
	public String getTableName(int column) throws SQLException {
		String tableName = column(column).tableName;
		return tableName == null ? "" : tableName;
	}

	@Override
	public boolean isAutoIncrement(int column) throws SQLException {
		return column(column).isIdentity;
	}

	@Override
	public boolean isCaseSensitive(int column) throws SQLException {
		return column(column).isCaseSensitive;
	}

	@Override
	public boolean isSearchable(int column) throws SQLException {
		// Called only for its range check, so an invalid index still throws before the constant
		// result.
		column(column);
		return true;
	}

	@Override
	public boolean isCurrency(int column) throws SQLException {
		column(column);
		return false;
	}

	@Override
	public boolean isSigned(int column) throws SQLException {
		// Only numeric codes count as signed; BIT, BOOLEAN, character, binary and date-time codes
		// fall to false.
		return switch (column(column).jdbcType) {
			case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.REAL, Types.FLOAT, Types.DOUBLE,
					Types.DECIMAL, Types.NUMERIC -> true;
			default -> false;
		};
	}

	@Override
	public boolean isReadOnly(int column) throws SQLException {
		// Negation of isWriteable; isWritable and isDefinitelyWritable both return that flag
		// unchanged.
		return !column(column).isWriteable;
	}

	@Override
	public boolean isWritable(int column) throws SQLException {
		return column(column).isWriteable;
	}

	@Override
	public boolean isDefinitelyWritable(int column) throws SQLException {
		return column(column).isWriteable;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Returns this object only when it already implements the requested interface, such as
		// ResultSetMetaData; otherwise it throws.
		if (!iface.isInstance(this)) {
			throw new SQLException("Not a wrapper for " + iface.getName());
		}
		return iface.cast(this);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
