/*
 * Static helpers for the driver: mapping wire-protocol data types to java.sql.Types, naming JDBC
 * types, and turning prepared SQL plus ParamInfo values into plain SQL text. substituteParameters
 * finds markers with nextParameterMarker and writes each value as a literal through appendLiteral
 * and appendQuoted.
 */
package com.galrilor.jdbcdriver;

import com.galrilor.wirelineprotocol.messages.v4.DataType;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HexFormat;

final class RdpSupport {
	private RdpSupport() {
	}

	static SQLException linkException(SQLException e, Throwable cause) {
		// Returns the same exception so callers can write throw linkException(...). initCause
		// works only on an exception that has no cause set yet.
		e.initCause(cause);
		return e;
	}

	static int getJdbcTypeFromRdp(int rdpDataTypeValue) {
		switch (DataType.findByValue(rdpDataTypeValue)) {
			case NULL: return Types.NULL;
			case BOOLEAN: return Types.BOOLEAN;
			case TINYINT: return Types.TINYINT;
			case SMALLINT: return Types.SMALLINT;
			case INTEGER: return Types.INTEGER;
			case BIGINT: return Types.BIGINT;
			// FLOAT values travel as double
			case FLOAT: return Types.DOUBLE;
			case DECIMAL: return Types.DECIMAL;
			case VARCHAR: return Types.VARCHAR;
			case VARBINARY: return Types.VARBINARY;
			case DATE: return Types.DATE;
			case TIME: return Types.TIME;
			case TIMESTAMP: return Types.TIMESTAMP;
			// INTERVAL and any value not listed map to Types.OTHER.
			case INTERVAL:
			default: return Types.OTHER;
		}
	}

	static String getJdbcTypeName(int jdbcType) {
		return JDBCType.valueOf(jdbcType).getName();
	}

	/**
	 * @return the index of the first {@code ?} at or after from that stands outside quoted strings, quoted
	 *         identifiers and comments, or -1
	 */
	static int nextParameterMarker(String sql, int from) {
		for (int i = from; i < sql.length(); i++) {
			char c = sql.charAt(i);
			int end = i;
			if (c == '\'' || c == '"') {
				// For a quote, end is the closing quote. A doubled quote closes and reopens the
				// scan, so in 'a''?' the marker stays quoted.
				end = sql.indexOf(c, i + 1);
			} else if (sql.startsWith("--", i)) {
				end = sql.indexOf('\n', i + 2);
			} else if (sql.startsWith("/*", i)) {
				end = sql.indexOf("*/", i + 2);
				// Moves end onto the closing slash so that the loop's increment resumes after the
				// comment.
				if (end >= 0)
					end++;
			} else if (c == '?') {
				return i;
			}
			// An unterminated quote or block comment, or a line comment with no newline, hides
			// everything after it.
			if (end < 0)
				return -1;
			i = end;
		}
		return -1;
	}

	/**
	 * Replace each parameter marker by the SQL literal of the next parameter.
	 */
	static String substituteParameters(String sql, ParamInfo[] params, JdbcConnection connection) throws SQLException {
		StringBuilder out = new StringBuilder(sql.length() + params.length * 8);
		int next = 0;
		int from = 0;
		for (int marker = nextParameterMarker(sql, 0); marker >= 0; marker = nextParameterMarker(sql, from)) {
			if (next >= params.length)
				throw new SQLException("error.prepare.paramcount: More parameter markers than parameters.", "07001");
			// Example: "a = ? AND b = ?" with the values 5 and x'y becomes "a = 5 AND b = 'x''y'".
			appendLiteral(out.append(sql, from, marker), params[next++].value);
			from = marker + 1;
		}
		return out.append(sql, from, sql.length()).toString();
	}

	private static void appendLiteral(StringBuilder out, Object value) throws SQLException {
		if (value == null) {
			out.append("NULL");
		} else if (value instanceof Boolean) {
			out.append((Boolean) value ? "TRUE" : "FALSE");
		} else if (value instanceof BigDecimal) {
			out.append(((BigDecimal) value).toPlainString());
		} else if (value instanceof Number) {
			out.append(value);
		} else if (value instanceof java.sql.Date) {
			appendQuoted(out.append("DATE "), value.toString());
		} else if (value instanceof java.sql.Time) {
			appendQuoted(out.append("TIME "), value.toString());
		} else if (value instanceof java.sql.Timestamp) {
			appendQuoted(out.append("TIMESTAMP "), value.toString());
		} else if (value instanceof byte[]) {
			// HexFormat.of writes lowercase digits, so the bytes 0x0A and 0xFF become X'0aff'.
			out.append("X'").append(HexFormat.of().formatHex((byte[]) value)).append('\'');
		} else if (value instanceof Clob) {
			Clob clob = (Clob) value;
			// A CLOB is read whole and sent as a quoted string.
			appendQuoted(out, clob.getSubString(1, (int) clob.length()));
		} else {
			appendQuoted(out, value.toString());
		}
	}

	private static void appendQuoted(StringBuilder out, String s) {
		out.append('\'').append(s.replace("'", "''")).append('\'');
	}
}
