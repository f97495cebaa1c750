package com.galrilor.jdbcdriver.exceptions;

import java.sql.SQLException;

/**
 * A message that could not be written to the wire.
 */
public class JdbcDriverProtocolEncodingException extends SQLException {
	public JdbcDriverProtocolEncodingException(String msg, Throwable cause) {
		super(msg, "08S01", cause);
	}
}
