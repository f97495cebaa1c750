package com.galrilor.jdbcdriver.exceptions;

import java.sql.SQLException;

/**
 * A message type that the wire line protocol does not know.
 */
public class JdbcDriverInvalidMessageTypeException extends SQLException {
	public JdbcDriverInvalidMessageTypeException(String msg) {
		super(msg, "08S01");
	}
}
