/*
 * NClob form of RdpClobImpl. Both constructors delegate, and the no-value one supplies "".
 */
package com.galrilor.jdbcdriver;

import java.sql.NClob;

public class RdpNClobImpl extends RdpClobImpl implements NClob {

	RdpNClobImpl(JdbcConnection connection) {
		super(connection, "");
	}

	RdpNClobImpl(JdbcConnection connection,  String value) {
		super(connection, value);
	}

	
}
