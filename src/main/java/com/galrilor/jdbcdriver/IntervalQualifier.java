/*
 * Lists six time units, from the largest, YEAR, to the smallest, SECOND.
 */
package com.galrilor.jdbcdriver;

public enum IntervalQualifier {
	YEAR, 
	MONTH, 
	DAY, 
	HOUR, 
	MINUTE, 
	SECOND;
}
