/*
 * Runs SQL text over the connection's RdpProtocol and reports the outcome as either one
 * forward-only, read-only result set or an update count. Every public call goes through checkOpen
 * first, so closing the statement or its connection makes later calls fail with SQLState HY010.
 * run is the only execution path: executeQuery, executeUpdate, execute and executeBatch all reach
 * it, and prepared parameters arrive as a ParamInfo array or as null. Each run closes the previous
 * result set and resets the update count and diagnostics before the server is asked, and registers
 * any new result set as the connection's active one.
 */
package com.galrilor.jdbcdriver;

import com.galrilor.jdbcdriver.exceptions.ResourceClosedException;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class JdbcStatement implements Statement {
	final JdbcConnection connection;
	/**
	 * Collects the server's warnings and errors for the current execution. run clears it, and
	 * executeBatch also hands it to the protocol for each entry's counts.
	 */
	final SQLDiagnostic messages = new SQLDiagnostic();
	/**
	 * Statements queued by addBatch, with null params for plain SQL. executeBatch empties it
	 * whether the run succeeds or fails.
	 */
	private final List<BatchEntry> batch = new ArrayList<>();
	/**
	 * The open result set of the last run, or null after an update, a close or getMoreResults.
	 */
	private JdbcResultSet resultSet;
	/**
	 * Is -1 when the last run produced a result set, failed, or has not happened yet, which is
	 * what JDBC expects from getUpdateCount.
	 */
	private int updateCount = -1;
	/**
	 * Passed unchanged to executeSQL on every run.
	 */
	private int maxRows;
	int fetchSize;
	/**
	 * Only stored and returned; nothing in this class acts on it, and the same holds for
	 * queryTimeout.
	 */
	private int fetchDirection = ResultSet.FETCH_FORWARD;
	private int queryTimeout;
	private boolean closed;

	private record BatchEntry(String sql, ParamInfo[] params) {
	}

	JdbcStatement(JdbcConnection connection, int resultSetType, int resultSetConcurrency) throws SQLException {
		// Any other type or concurrency fails here, which lets getResultSetType and
		// getResultSetConcurrency return constants.
		if (resultSetType != ResultSet.TYPE_FORWARD_ONLY || resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
			throw new SQLFeatureNotSupportedException("Only forward-only, read-only result sets are supported.", "0A000");
		}
		this.connection = connection;
	}

	void checkOpen() throws SQLException {
		// isClosed also counts a closed connection, so statements stop working with their
		// connection without being told.
		if (isClosed()) {
			throw new ResourceClosedException("Statement is closed.", "HY010");
		}
	}

	/**
	 * @return the exception to throw for an unsupported feature, or throws ResourceClosedException once closed
	 */
	SQLException unsupported(String feature) throws SQLException {
		// Checked first so that a closed statement reports HY010 rather than the
		// unsupported-feature error. Callers write throw unsupported(...).
		checkOpen();
		return new SQLFeatureNotSupportedException(feature + " is not supported.", "0A000");
	}

	/**
	 * Runs the SQL, substituting params unless they are null.
	 * @return true if the SQL produced a result set, which is then the active one on the connection
	 */
	boolean run(String sql, ParamInfo[] params) throws SQLException {
		checkOpen();
		// The previous result set is closed before anything else, so each statement has at most
		// one open at a time.
		closeResultSet();
		messages.clearAll();
		updateCount = -1;
		// The active marker is dropped before executing, so the connection does not keep pointing
		// at a closed set if executeSQL or checkErrors throws.
		connection.setActiveResultSet(null);
		RdpProtocol protocol = connection.getProtocol();
		protocol.executeSQL(sql, null, params, maxRows, messages);
		// Errors gathered in messages are checked before the outcome is read, so a failed run
		// leaves updateCount at -1 and no result set.
		messages.checkErrors();
		// Without result-set metadata the run counts as an update, and the protocol's affected-row
		// count is cast to int. For example, 3 rows gives updateCount 3 and a false return.
		if (!protocol.hasResultSetMetadata()) {
			updateCount = (int) protocol.getAffectedRows();
			return false;
		}
		resultSet = new JdbcResultSet(this, protocol.getColumns());
		connection.setActiveResultSet(resultSet);
		return true;
	}

	ResultSet runQuery(String sql, ParamInfo[] params) throws SQLException {
		if (!run(sql, params)) {
			throw new SQLException("The statement did not return a result set.");
		}
		return resultSet;
	}

	int runUpdate(String sql, ParamInfo[] params) throws SQLException {
		if (run(sql, params)) {
			// Closed before throwing so that the unexpected result set is not left open on the
			// statement.
			closeResultSet();
			throw new SQLException("The statement returned a result set.");
		}
		return updateCount;
	}

	void addBatch(String sql, ParamInfo[] params) throws SQLException {
		checkOpen();
		batch.add(new BatchEntry(sql, params));
	}

	private void closeResultSet() throws SQLException {
		if (resultSet != null) {
			JdbcResultSet rs = resultSet;
			resultSet = null;
			rs.close();
		}
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		return runQuery(sql, null);
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		return runUpdate(sql, null);
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		return run(sql, null);
	}

	@Override
	public void addBatch(String sql) throws SQLException {
		addBatch(sql, null);
	}

	@Override
	public void clearBatch() throws SQLException {
		checkOpen();
		batch.clear();
	}

	@Override
	public int[] executeBatch() throws SQLException {
		checkOpen();
		// Collected as long values from the protocol and narrowed to int only when returned or
		// thrown.
		ArrayList<Long> counts = new ArrayList<>();
		try {
			for (BatchEntry entry : batch) {
				// Each entry runs through run, which closes the prior entry's result set and
				// clears messages. getBatchCounts then appends this entry's counts to the shared
				// list.
				run(entry.sql(), entry.params());
				connection.getProtocol().getBatchCounts(counts, messages);
			}
		} catch (SQLException e) {
			// The counts gathered so far go into the BatchUpdateException, together with the
			// original SQLState, error code and cause. For example, a failure on the third of five
			// entries carries whatever counts the first two entries added.
			throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(),
					counts.stream().mapToInt(Long::intValue).toArray(), e);
		} finally {
			// Cleared in finally, so a failed batch is not replayed by calling executeBatch again.
			batch.clear();
		}
		return counts.stream().mapToInt(Long::intValue).toArray();
	}

	@Override
	public void close() throws SQLException {
		if (closed) {
			return;
		}
		try {
			closeResultSet();
		} finally {
			// Done in finally so the statement is marked closed and removed from the connection
			// even when closing the result set throws. A second close returns early.
			closed = true;
			connection.removeStatement(this);
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed || connection.isClosed();
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		checkOpen();
		return resultSet;
	}

	@Override
	public int getUpdateCount() throws SQLException {
		checkOpen();
		return updateCount;
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		checkOpen();
		// Only one result per execution is supported: the current result set is closed and
		// updateCount set to -1. Together with the false return, this tells JDBC callers there are
		// no more results.
		closeResultSet();
		updateCount = -1;
		return false;
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
		// The current flag is ignored, and the result set is always closed.
		return getMoreResults();
	}

	@Override
	public Connection getConnection() throws SQLException {
		checkOpen();
		return connection;
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		checkOpen();
		return messages.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		checkOpen();
		messages.clearWarnings();
	}

	@Override
	public int getMaxRows() throws SQLException {
		checkOpen();
		return maxRows;
	}

	@Override
	public void setMaxRows(int max) throws SQLException {
		checkOpen();
		maxRows = max;
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		checkOpen();
		return 0;
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException {
		throw unsupported("setMaxFieldSize");
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		checkOpen();
		return queryTimeout;
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		checkOpen();
		queryTimeout = seconds;
	}

	@Override
	public int getFetchSize() throws SQLException {
		checkOpen();
		return fetchSize;
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		checkOpen();
		fetchSize = rows;
	}

	@Override
	public int getFetchDirection() throws SQLException {
		checkOpen();
		return fetchDirection;
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		checkOpen();
		fetchDirection = direction;
	}

	@Override
	public int getResultSetType() throws SQLException {
		checkOpen();
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		checkOpen();
		return ResultSet.CONCUR_READ_ONLY;
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		checkOpen();
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException {
		throw unsupported("setEscapeProcessing");
	}

	@Override
	public void cancel() throws SQLException {
		throw unsupported("cancel");
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		throw unsupported("setCursorName");
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		throw unsupported("getGeneratedKeys");
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		throw unsupported("executeUpdate with generated keys");
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		throw unsupported("executeUpdate with generated keys");
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		throw unsupported("executeUpdate with generated keys");
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		throw unsupported("execute with generated keys");
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		throw unsupported("execute with generated keys");
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		throw unsupported("execute with generated keys");
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		throw unsupported("setPoolable");
	}

	@Override
	public boolean isPoolable() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		throw unsupported("closeOnCompletion");
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		checkOpen();
		// The statement itself is returned cast to iface; there is no wrapped delegate.
		if (!iface.isInstance(this)) {
			throw new SQLException("Not a wrapper for " + iface.getName());
		}
		return iface.cast(this);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		checkOpen();
		return iface.isInstance(this);
	}
}
