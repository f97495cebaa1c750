/*
 * SQLException for use of a closed object, with a SQLState the caller chooses.
 */
package com.galrilor.jdbcdriver.exceptions;

import java.sql.SQLException;

public class ResourceClosedException extends SQLException {
	public ResourceClosedException(String msg, String sqlState) {
		super(msg, sqlState);
	}
}
