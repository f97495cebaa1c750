/*
 * The two short constructors fill the missing fields with zeros or a fixed date and delegate to
 * the full one. Every conversion goes through toEpochMillis, which validates the fields and
 * resolves them in the stored zone.
 */
package com.galrilor.jdbcdriver;

import java.sql.SQLException;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.TimeZone;

/**
 * A date, time or timestamp received as wall-clock fields in a time zone
 * (the JVM default when none is given).
 */
class utilDateTime {
	private final int year;
	private final int month;
	private final int day;
	private final int hour;
	private final int minute;
	private final int second;
	private final int nanos;
	private final ZoneId zone;

	utilDateTime(short year, int month, int day, TimeZone tz) {
		this(year, month, day, 0, 0, 0, 0, tz);
	}

	/** A time of day, placed on 1970-01-01. */
	utilDateTime(int hour, int minute, int second, TimeZone tz, boolean isTime) {
		this((short) 1970, 1, 1, hour, minute, second, 0, tz);
	}

	utilDateTime(short year, int month, int day, int hour, int minute, int second, int nanos, TimeZone tz) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.nanos = nanos;
		this.zone = tz == null ? ZoneId.systemDefault() : tz.toZoneId();
	}

	java.sql.Date toDate() throws SQLException {
		return new java.sql.Date(toEpochMillis());
	}

	java.sql.Time toTime() throws SQLException {
		return new java.sql.Time(toEpochMillis());
	}

	java.sql.Timestamp toTimestamp() throws SQLException {
		java.sql.Timestamp ts = new java.sql.Timestamp(toEpochMillis());
		// The millisecond value already holds nanos / 1,000,000, and setNanos restores the full
		// fraction. For example, 123456789 ns gives .123456789 rather than .123.
		ts.setNanos(nanos);
		return ts;
	}

	private long toEpochMillis() throws SQLException {
		try {
			// LocalDateTime.of rejects out-of-range fields such as month 13, which become SQLState
			// 22007. atZone moves a time that falls in a daylight-saving gap forward instead of
			// failing.
			return LocalDateTime.of(year, month, day, hour, minute, second, nanos)
					.atZone(zone).toInstant().toEpochMilli();
		} catch (DateTimeException e) {
			throw RdpSupport.linkException(new SQLException("error.datetime.invalid: " + e.getMessage(), "22007"), e);
		}
	}
}
