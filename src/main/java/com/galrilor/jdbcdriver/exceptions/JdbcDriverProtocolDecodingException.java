package com.galrilor.jdbcdriver.exceptions;

import java.sql.SQLException;

/**
 * A message that could not be read from the wire.
 */
public class JdbcDriverProtocolDecodingException extends SQLException {
	public JdbcDriverProtocolDecodingException(String msg) {
		super(msg, "08S01");
	}

	public JdbcDriverProtocolDecodingException(String msg, Throwable cause) {
		super(msg, "08S01", cause);
	}
}
