package com.galrilor.jdbcdriver;

import java.util.Properties;

/**
 * The values of the connection properties that neither the URL nor the caller set.
 */
class DefaultProperties {

	static Properties addDefaultProperties(Properties props) {
		props.putIfAbsent(Driver.DATABASENAME, "");
		props.putIfAbsent(Driver.CHARSET, "UTF-8");
		props.putIfAbsent(Driver.LOGINTIMEOUT, "30");
		props.putIfAbsent(Driver.SOTIMEOUT, "0");
		props.putIfAbsent(Driver.SOKEEPALIVE, "false");
		props.putIfAbsent(Driver.TCPNODELAY, "true");
		return props;
	}
}
