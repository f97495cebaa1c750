package com.galrilor.jdbcdriver.exceptions;

import java.sql.SQLException;

/**
 * A server message that arrived out of the protocol's order.
 */
public class JdbcDriverProtocolSequenceException extends SQLException {
	public JdbcDriverProtocolSequenceException(String msg) {
		super(msg, "08S01");
	}
}
