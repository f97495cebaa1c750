package com.galrilor.jdbcdriver.exceptions;

import java.io.IOException;
import java.sql.SQLException;

/**
 * An I/O failure on the connection's socket.
 */
public class JdbcDriverProtocolIOException extends SQLException {
	public JdbcDriverProtocolIOException(IOException cause) {
		super(cause.getMessage(), "08S01", cause);
	}
}
