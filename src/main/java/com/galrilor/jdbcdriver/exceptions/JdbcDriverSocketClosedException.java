package com.galrilor.jdbcdriver.exceptions;

import java.net.SocketException;
import java.sql.SQLException;

/**
 * The socket was closed while a message was read or written.
 */
public class JdbcDriverSocketClosedException extends SQLException {
	public JdbcDriverSocketClosedException(String msg) {
		super(msg, "08006");
	}

	public JdbcDriverSocketClosedException(SocketException cause) {
		super(cause.getMessage(), "08006", cause);
	}
}
