/*
 * Holds a CLOB's characters in a StringBuilder and serves JDBC reads, searches and in-place writes
 * on it. Positions are 1-based, and index turns them into 0-based offsets while allowing one past
 * the end, so setString, setCharacterStream and setAsciiStream can append. Writes overwrite
 * existing characters and extend the text when they run past its end.
 */
package com.galrilor.jdbcdriver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * A CLOB whose text is held in memory.
 */
public class RdpClobImpl implements Clob {
	private final StringBuilder text;

	RdpClobImpl(JdbcConnection connection, String value) {
		text = new StringBuilder(value);
	}

	/**
	 * @return the 0-based index of the 1-based position pos, which may be at most length + 1
	 */
	private int index(long pos) throws SQLException {
		// Example: with text of length 5, positions 1 to 6 pass, and 6 maps to index 5, the end of
		// the text.
		if (pos < 1 || pos > text.length() + 1L)
			throw new SQLException("error.clob.badpos: Invalid position " + pos + ".", "22023");
		return (int) (pos - 1);
	}

	private static void checkLength(long length) throws SQLException {
		if (length < 0)
			throw new SQLException("error.clob.badlen: Invalid length " + length + ".", "22023");
	}

	@Override
	public long length() throws SQLException {
		return text.length();
	}

	@Override
	public String getSubString(long pos, int length) throws SQLException {
		int start = index(pos);
		checkLength(length);
		// The end is clamped to the text, so "hello" with pos 4 and length 10 gives "lo". The long
		// sum cannot overflow for large lengths.
		return text.substring(start, (int) Math.min(text.length(), (long) start + length));
	}

	@Override
	public Reader getCharacterStream() throws SQLException {
		return new StringReader(text.toString());
	}

	@Override
	public Reader getCharacterStream(long pos, long length) throws SQLException {
		checkLength(length);
		// Unlike getSubString, this form refuses a range that passes the end. "hello" with pos 4
		// and length 3 fails, since 3 + 3 > 5.
		if (index(pos) + length > text.length())
			throw new SQLException("error.clob.badlen: Invalid length " + length + ".", "22023");
		return new StringReader(getSubString(pos, (int) length));
	}

	@Override
	public InputStream getAsciiStream() throws SQLException {
		// getBytes replaces characters outside ASCII with '?'.
		return new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.US_ASCII));
	}

	@Override
	public long position(String searchstr, long start) throws SQLException {
		int i = text.indexOf(searchstr, index(start));
		// The 0-based hit from indexOf is turned back into a 1-based position, and a miss stays
		// -1.
		return i < 0 ? -1 : i + 1;
	}

	@Override
	public long position(Clob searchstr, long start) throws SQLException {
		return position(searchstr.getSubString(1, (int) searchstr.length()), start);
	}

	@Override
	public int setString(long pos, String str) throws SQLException {
		int start = index(pos);
		// Example: "hello" with setString(4, "pxyz") replaces "lo" and yields "helpxyz".
		text.replace(start, Math.min(text.length(), start + str.length()), str);
		return str.length();
	}

	@Override
	public int setString(long pos, String str, int offset, int len) throws SQLException {
		// Written as offset > length - len so that offset + len is never computed and cannot
		// overflow.
		if (offset < 0 || len < 0 || offset > str.length() - len)
			throw new SQLException("error.clob.badoffset: Invalid offset " + offset + " or length " + len + ".", "22023");
		return setString(pos, str.substring(offset, offset + len));
	}

	@Override
	public OutputStream setAsciiStream(long pos) throws SQLException {
		Writer writer = setCharacterStream(pos);
		return new OutputStream() {
			@Override
			public void write(int b) throws java.io.IOException {
				// Each byte is masked to 0..255 and written as the character with that code, one
				// character per byte.
				writer.write(b & 0xFF);
			}
		};
	}

	@Override
	public Writer setCharacterStream(long pos) throws SQLException {
		int start = index(pos);
		return new Writer() {
			// Starts at the position checked once when the writer was made and advances by each
			// write's length, so consecutive writes follow one another.
			private int next = start;

			@Override
			public void write(char[] cbuf, int off, int len) {
				text.replace(next, Math.min(text.length(), next + len), new String(cbuf, off, len));
				next += len;
			}

			/** Writes go straight into the text: nothing to flush. */
			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
	}

	@Override
	public void truncate(long len) throws SQLException {
		if (len < 0 || len > text.length())
			throw new SQLException("error.clob.badlen: Invalid length " + len + ".", "22023");
		text.setLength((int) len);
	}

	@Override
	public void free() throws SQLException {
		// Empties the text and releases its buffer; the object then acts as an empty CLOB.
		text.setLength(0);
		text.trimToSize();
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
