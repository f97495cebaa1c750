package com.galrilor.jdbcdriver;

/**
 * One prepared statement parameter, substituted into the SQL by the client.
 */
class ParamInfo {
	boolean isOutput;
	boolean isRetVal;
	boolean isSet;
	Object value;
	int jdbcType;
}
