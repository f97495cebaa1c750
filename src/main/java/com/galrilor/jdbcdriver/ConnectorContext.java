package com.galrilor.jdbcdriver;

import java.sql.Connection;

/**
 * A connector's name with the JDBC connection that runs its SQL.
 */
class ConnectorContext {
	private final String name;
	private final Connection connectorConnection;

	ConnectorContext(String name, Connection connectorConnection) {
		this.name = name;
		this.connectorConnection = connectorConnection;
	}

	Connection getConnectorConnection() {
		return connectorConnection;
	}
}
