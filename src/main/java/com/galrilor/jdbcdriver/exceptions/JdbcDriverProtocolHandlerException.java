package com.galrilor.jdbcdriver.exceptions;

import java.sql.SQLException;

/**
 * A failure while handling a server message.
 */
public class JdbcDriverProtocolHandlerException extends SQLException {
}
