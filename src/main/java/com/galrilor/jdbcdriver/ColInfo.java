package com.galrilor.jdbcdriver;

import com.galrilor.wirelineprotocol.messages.v4.DataType;

/**
 * Describes one result set column, as read from the server's row metadata.
 */
class ColInfo {
	String name;
	String catalog;
	String schema;
	String tableName;
	int userType;
	DataType rdpType;
	int jdbcType;
	String sqlType;
	boolean isCaseSensitive;
	boolean isHidden;
	int precision;
	int displaySize;
	int bufferSize;
	int scale;
	int nullable;
	boolean isKey;
	boolean isIdentity;
	boolean isWriteable;
}
