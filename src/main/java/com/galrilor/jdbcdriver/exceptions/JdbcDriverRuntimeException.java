/*
 * Unchecked counterpart to the driver's SQLException types, built from a message, a cause, or
 * both.
 */
package com.galrilor.jdbcdriver.exceptions;

public class JdbcDriverRuntimeException extends RuntimeException {
	public JdbcDriverRuntimeException(String msg) {
		super(msg);
	}

	public JdbcDriverRuntimeException(Throwable cause) {
		super(cause);
	}

	public JdbcDriverRuntimeException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
