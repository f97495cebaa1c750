package com.galrilor.jdbcdriver.exceptions;

import java.sql.SQLException;

/**
 * A message payload over the protocol's size limit.
 */
public class JdbcDriverPayloadTooBigException extends SQLException {
	public JdbcDriverPayloadTooBigException(String msg, int payloadSize) {
		super(msg, "08S01");
	}
}
