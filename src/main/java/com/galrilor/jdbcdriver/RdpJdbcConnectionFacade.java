/*
 * Implements java.sql.Connection by forwarding each call to one of several underlying connections,
 * one per connector, kept in connectorMap. Most calls go to the connection of
 * currentConnectorName. Methods that take SQL first pass it through
 * RdpJdbcStatementFacade.parseSQL, which returns a connector name and the SQL to forward. Catalog
 * and client-info calls can switch the current connector and drop others from the map. Statements
 * this class creates itself are tracked through weak references, so close() shuts them before
 * closing every connector connection, including dropped ones.
 */
package com.galrilor.jdbcdriver;

import com.galrilor.jdbcdriver.exceptions.ResourceClosedException;

import java.lang.ref.WeakReference;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import org.slf4j.LoggerFactory;

/**
 * Connection facade that routes calls to per-connector connections.<br>
 * <br>
 * It also ensures the related Statements are closed when this Connection is closed, so the Statements release their
 * resources correctly.
 * 
 */
public final class RdpJdbcConnectionFacade implements Connection {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(RdpJdbcConnectionFacade.class.getName());

    // List of SqlStatements belong to this Connection.
    private final ArrayList<WeakReference> statements = new ArrayList<WeakReference>();
    /**
     * Source of new underlying connections: createConnectorConnection opens one for a named
     * connector, and createRdpConnection opens the short-lived connection that
     * setClientInfo(Properties) uses to check a connector name.
     */
    private RdpJdbcUtils rdpUtil = null;
    /**
     * Open connector contexts, keyed by connector name. Most forwarding methods look up
     * currentConnectorName here, so that key must be present whenever they run. The constructor,
     * getConnectorContext and setClientInfo upper-case names before storing them, but
     * setConnectorByName stores the name as given.
     */
    private Map<String, ConnectorContext> connectorMap = new ConcurrentHashMap<String, ConnectorContext>();
    // Connections of connectors dropped from the map; statements may still use them, so they close with this one.
    private final ConcurrentLinkedQueue<Connection> droppedConnections = new ConcurrentLinkedQueue<Connection>();
    /**
     * In ANALYTICS mode this initial RAPIDSDB name is also the only key the constructor puts in
     * connectorMap.
     */
    private String currentConnectorName = RdpJdbcUtils.RAPIDSDB_CONNECTOR_NAME;
    /**
     * A null value means the catalog is not known yet, and getCatalog fetches it from the current
     * connection. An empty string is stored when setClientInfo opens a new connector, and
     * getCatalog returns it as is.
     */
    private String currentCatalogName = null;
    /**
     * Set once, inside the statements lock in close(), and never reset. checkOpen and isValid read
     * it.
     */
    private boolean closed = false;
    /**
     * Set by setConnectorByName when it had to open a new connector. prepareStatement(String)
     * reads it to drop that connector again right after preparing, and then resets it.
     */
    private boolean openedForOneStatement = false;

    /**
     * Constructor.<br>
     * Construct a RdpJdbcConnection with RAPIDS jdbc url, and RAPIDS properties.
     * 
     * @param rdpUrl -
     *            RAPIDS jdbc url.
     * @param rdpProps -
     *            RAPIDS properties.
     * @param mode -
     *            The driver mode.
     * @throws SQLException
     *             when can not init the RAPIDS JDBC connection, or the mode is not supported.
     */
    RdpJdbcConnectionFacade(String rdpUrl, Properties rdpProps, RdpJdbcUtils.RDP_MODE mode) throws SQLException {

        // mode is assigned through the class name, so it is static and shared by every facade. The
        // branches below read it back, and it stays assigned even when the final branch throws.
        RdpJdbcUtils.mode = mode;
        this.rdpUtil = RdpJdbcUtils.getInstance(rdpUrl, rdpProps);
        // In NATIVE mode, connectors are opened here only when DEFAULTCONNECTOR is given. Without
        // it connectorMap stays empty until checkRapiDSConnector or getConnectorContext adds
        // entries.
        if (RdpJdbcUtils.mode.equals(RdpJdbcUtils.RDP_MODE.NATIVE)) {
            synchronized (this.connectorMap) {
                if (rdpProps.containsKey("DEFAULTCONNECTOR")) {

                    // The name is upper-cased so it matches the upper-cased keys that
                    // getConnectorContext and setClientInfo use.
                    this.currentConnectorName = rdpProps.getProperty("DEFAULTCONNECTOR").toUpperCase();
                    Map<String, Connection> connectorConnMap = this.rdpUtil.createConnectorConnection(this.currentConnectorName);
                    // The first key of the returned map becomes the current catalog, and its value
                    // becomes the connector's connection. For example, a returned map {"SALES": c}
                    // gives currentCatalogName "SALES" and a context wrapping c.
                    this.currentCatalogName = connectorConnMap.keySet().iterator().next();
                    this.connectorMap.put(this.currentConnectorName, new ConnectorContext(this.currentConnectorName, connectorConnMap.get(this.currentCatalogName)));
                    // The connection stays reachable through the context. Only the temporary map
                    // is emptied.
                    connectorConnMap.clear();

                    // The RAPIDSDB connector is also opened, while currentConnectorName stays on
                    // the default connector. If DEFAULTCONNECTOR is itself RAPIDSDB, this put
                    // replaces the entry stored just above under the same key.
                    this.connectorMap.put(RdpJdbcUtils.RAPIDSDB_CONNECTOR_NAME, new ConnectorContext(
                            RdpJdbcUtils.RAPIDSDB_CONNECTOR_NAME, this.rdpUtil.createConnectorConnection(RdpJdbcUtils.RAPIDSDB_CONNECTOR_NAME).values().iterator().next()));
                }
            }
        } else if (RdpJdbcUtils.mode.equals(RdpJdbcUtils.RDP_MODE.ANALYTICS)) {
            // In ANALYTICS mode, a single JdbcConnection built from the URL and properties serves
            // every call under the RAPIDSDB name.
            synchronized (this.connectorMap) {
                this.connectorMap.put(currentConnectorName, new ConnectorContext(currentConnectorName, new JdbcConnection(rdpUrl, rdpProps)));
            }
        } else {
            throw new SQLException("Can not support mode: " + mode);
        }
    }

    /**
     * Resolves a connector name to its context and opens and caches a connection on first use.
     * Unlike setConnectorByName, a connector opened here stays in the map until it is dropped or
     * the facade is closed. setCatalog relies on this to reopen a connector it has just dropped.
     */
    ConnectorContext getConnectorContext(String connectorName) throws SQLException {

        // This is a reference comparison, so callers must pass the DEFAULT_CONNECTOR_NAME constant
        // itself to get the current connector. Any other string, even one with the same text,
        // takes the named path.
        if (connectorName == RdpJdbcUtils.DEFAULT_CONNECTOR_NAME) {

            return this.connectorMap.get(this.currentConnectorName);
        } else {
            // Names are upper-cased before lookup, so "sales" and "SALES" share one entry.
            connectorName = connectorName.toUpperCase();
            if (!this.connectorMap.containsKey(connectorName)) {

                // Only the first value of the returned map is used as the connector's connection.
                Map<String, Connection> connectorConnMap = this.rdpUtil.createConnectorConnection(connectorName);
                ConnectorContext connectorCtx = new ConnectorContext(connectorName, connectorConnMap.values().iterator().next());
                this.connectorMap.put(connectorName, connectorCtx);
                connectorConnMap.clear();
                return connectorCtx;
            } else {
                return this.connectorMap.get(connectorName);
            }
        }
    }

    /**
     * Removes the connector from the map but only parks its connection in droppedConnections, and
     * close() closes it there. Dropping a name that is not in the map does nothing.
     */
    private void dropConnector(String connectorName) {

        ConnectorContext dropped = this.connectorMap.remove(connectorName);
        if (dropped != null) {
            this.droppedConnections.add(dropped.getConnectorConnection());
        }
    }

    String getCurrentConnectorName() {

        return this.currentConnectorName;
    }

    /**
     * Add a Statement which created by this Connection, so this Connection can ensure the all the related Statements
     * will be closed when it's closing.
     * 
     * @param statement -
     *            The Statement which created by this Connection.
     */
    void addStatement(RdpJdbcStatementFacade statement) {

        // Reuses the first slot that is null or whose Statement has been collected, and appends
        // only when none is free, so the list does not grow with dead entries. For example, with
        // [ref(A), null, ref(B)] the new statement goes into index 1.
        synchronized (this.statements) {
            for (int i = 0; i < this.statements.size(); i++) {
                WeakReference wr = this.statements.get(i);
                if (wr == null || wr.get() == null) {
                    this.statements.set(i, new WeakReference(statement));
                    return;
                }
            }
            this.statements.add(new WeakReference(statement));
        }
    }

    /**
     * Remove a Statement which created by this Connection.<br>
     * Slots of already collected Statements are cleared as well.
     * 
     * @param statement -
     *            The Statement which created by this Connection.
     * @throws SQLException
     */
    synchronized void removeStatement(RdpJdbcStatementFacade statement) throws SQLException {

        // Nulls the slot holding this exact statement, compared by identity, along with any slot
        // whose referent has been collected. Slots are never removed, so the list keeps its size
        // and addStatement refills the nulls. A statement that is not in the list leaves
        // everything unchanged.
        synchronized (this.statements) {
            for (int i = 0; i < this.statements.size(); i++) {
                WeakReference wr = this.statements.get(i);
                if (wr != null) {
                    Statement stmt = (Statement) wr.get();
                    if (stmt == null || stmt == statement) {
                        this.statements.set(i, null);
                    }
                }
            }
        }
    }

    /**
     * Get a connector connection by connector name.
     * 
     * @param connectorName -
     *            The connector name.
     * @return - Connector connection created by this RAPIDS connection, or null if there is none.
     */
    public Connection getConnectorConnection(String connectorName) {

        // Returns null for an unknown name. The name is not upper-cased here, so it must match the
        // stored key exactly.
        ConnectorContext connectorCtx = this.connectorMap.get(connectorName);
        if (connectorCtx != null) {

            return connectorCtx.getConnectorConnection();
        }
        return null;
    }

    /**
     * Get the connector connection of the current connector.
     * 
     * @return - Connector connection created by this RAPIDS connection.
     */
    public Connection getConnectorConnection() {

        // There is no checkOpen here. It reads the current connector's entry even after close().
        return this.connectorMap.get(this.currentConnectorName).getConnectorConnection();
    }

    /**
     * Create a Statement.
     * 
     * @see Connection#createStatement()
     */
    public Statement createStatement() throws SQLException {

        // Only the Statement facades made by createStatement are registered for close(). Prepared
        // and callable statements come straight from a connector connection and are not tracked in
        // statements.
        checkOpen();
        RdpJdbcStatementFacade stmt = new RdpJdbcStatementFacade(this);
        addStatement(stmt);
        return stmt;
    }

    /**
     * Create PreparedStatement
     * 
     * @see Connection#prepareStatement(String)
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException {

        checkOpen();
        // parseSQL returns two parts: [0] is the connector name and [1] is the SQL to forward.
        // When [0] is DEFAULT_CONNECTOR_NAME, the statement goes to the current connector.
        String[] parsedSql = RdpJdbcStatementFacade.parseSQL(sql, this);
        if (parsedSql[0].equals(RdpJdbcUtils.DEFAULT_CONNECTOR_NAME)) {

            return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().prepareStatement(parsedSql[1]);
        } else {
            // Makes sure the named connector is in the map. If it has to open one, it sets
            // openedForOneStatement.
            setConnectorByName(parsedSql[0]);
            PreparedStatement prepareStatement = this.connectorMap.get(parsedSql[0]).getConnectorConnection().prepareStatement(parsedSql[1]);
            // A connector opened only for this statement is dropped from the map again.
            if(openedForOneStatement){
                // The connector is dropped only after the statement is prepared, and its
                // connection waits in droppedConnections until close(). For example, "SALES"
                // opened just for this call is removed from the map, while the returned statement
                // keeps using its connection.
                dropConnector(parsedSql[0]);
                openedForOneStatement=false;
            }
            return prepareStatement;
        }
    }

    /**
     * Does nothing when the name is already a key. Otherwise it opens the connector under the name
     * exactly as passed and marks it as opened for one statement. Only prepareStatement(String)
     * resets that mark.
     */
    public void setConnectorByName(String connectorName) throws SQLException {

        if (this.connectorMap.containsKey(connectorName)) {
            return;
        }
        Map<String, Connection> connectorConnMap = this.rdpUtil.createConnectorConnection(connectorName);
        ConnectorContext connectorCtx = new ConnectorContext(connectorName, connectorConnMap.values().iterator().next());
        this.connectorMap.put(connectorName, connectorCtx);
        openedForOneStatement=true;
    }

    /**
     * Create a CallableStatement.
     * 
     * @see Connection#prepareCall(java.lang.String)
     */
    public CallableStatement prepareCall(String sql) throws SQLException {

        checkOpen();
        String[] parsedSql = RdpJdbcStatementFacade.parseSQL(sql, this);
        if (parsedSql[0].equals(RdpJdbcUtils.DEFAULT_CONNECTOR_NAME)) {

            return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().prepareCall(parsedSql[1]);
        } else {
            // This path does not call setConnectorByName, so it needs parsedSql[0] to be a key of
            // connectorMap already.
            return this.connectorMap.get(parsedSql[0]).getConnectorConnection().prepareCall(parsedSql[1]);
        }
    }

    /**
     * Converts the SQL statement with the connection of the connector it is addressed to.
     * 
     * @see Connection#nativeSQL(java.lang.String)
     */
    public String nativeSQL(String sql) throws SQLException {

        checkOpen();
        String[] parsedSql = RdpJdbcStatementFacade.parseSQL(sql, this);
        if (parsedSql[0].equals(RdpJdbcUtils.DEFAULT_CONNECTOR_NAME)) {

            return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().nativeSQL(parsedSql[1]);
        } else {

            // As in prepareCall, the named connector must already be in connectorMap.
            return this.connectorMap.get(parsedSql[0]).getConnectorConnection().nativeSQL(parsedSql[1]);
        }
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {

        // Only the current connector's connection is changed. Other open connectors keep their own
        // auto-commit setting.
        checkOpen();
        this.connectorMap.get(this.currentConnectorName).getConnectorConnection().setAutoCommit(autoCommit);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {

        checkOpen();
        return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {

        checkOpen();
        // Commits only the current connector's transaction. Work done on other connector
        // connections is not committed here.
        this.connectorMap.get(this.currentConnectorName).getConnectorConnection().commit();
    }

    @Override
    public void rollback() throws SQLException {

        checkOpen();
        // Rolls back only the current connector's connection.
        this.connectorMap.get(this.currentConnectorName).getConnectorConnection().rollback();
    }

    /**
     * Closes this Connection, all the related Statements and all the connector connections.<br>
     * <br>
     * If a related Statement encounter exception when closing itself, the exception will be caught and dropped
     * silently, this will not affect closing other Statements.<br>
     * 
     * @see Connection#close()
     * @see #removeStatement(RdpJdbcStatementFacade)
     */
    @SuppressWarnings("unchecked")
    public void close() throws SQLException {

        // A second call returns at once, so closing twice is harmless.
        if (this.closed) {
            return;
        }

        ArrayList tmpList;
        synchronized (this.statements) {
            // The snapshot is taken and the live list cleared under the same lock that sets
            // closed. If a statement's close calls back into removeStatement, it edits the emptied
            // live list rather than this snapshot being iterated.
            tmpList = new ArrayList(this.statements);
            this.statements.clear();
            this.closed = true;
        }

        for (int i = 0; i < tmpList.size(); i++) {

            WeakReference wr = (WeakReference) tmpList.get(i);
            if (wr != null) {
                Statement stmt = (Statement) wr.get();
                if (stmt != null) {
                    try {

                        // Only SQLException is swallowed. Any other exception from a statement's
                        // close propagates out of this method.
                        stmt.close();
                    } catch (SQLException e) {
                        // Just catch the exception and do nothing, since we
                        // just want to make sure that all the Statement are
                        // closed.
                    }
                }

            }
        }

        // Statements are closed before their connector connections, and connections dropped
        // earlier are closed last.
        for (Map.Entry<String, ConnectorContext> entry : connectorMap.entrySet()) {
            entry.getValue().getConnectorConnection().close();
        }
        for (Connection dropped : this.droppedConnections) {
            dropped.close();
        }
    }

    @Override
    public boolean isClosed() throws SQLException {

        // Reports the facade's own flag, not the state of any underlying connection.
        return this.closed;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {

        checkOpen();
        return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().getMetaData();
    }

    /**
     * Sets the read only mode on the connection of the current connector.<br>
     * 
     * @see Connection#setReadOnly(boolean)
     */
    public void setReadOnly(boolean readOnly) throws SQLException {
        checkOpen();
        // The setting is applied only to the current connector, while isReadOnly checks every open
        // connector.
        this.connectorMap.get(this.currentConnectorName).getConnectorConnection().setReadOnly(readOnly);
    }

    /**
     * This connection is read only only when all the related connector connections are read only.<br>
     * 
     * @see java.sql.Connection#isReadOnly()
     */
    public boolean isReadOnly() throws SQLException {

        checkOpen();
        // The set holds at most the two values true and false. Reducing it with identity true and
        // logical AND gives the answer. For example, connectors reporting {true, false} give
        // false. An empty map gives true.
        Set<Boolean> readOnlySet = new HashSet<Boolean>();
        for (Map.Entry<String, ConnectorContext> entry : connectorMap.entrySet()) {

            readOnlySet.add(entry.getValue().getConnectorConnection().isReadOnly());
        }
        return readOnlySet.parallelStream().reduce(true, (a, b) -> a && b);
    }

    /**
     * Set the current catalog. The current non-RAPIDSDB connector is dropped; RAPIDS catalogs switch back to the
     * RAPIDSDB connector.
     * 
     * @see Connection#setCatalog(String)
     */
    public void setCatalog(String catalog) throws SQLException {
        checkOpen();

        if(this.currentConnectorName!=null && !this.currentConnectorName.equalsIgnoreCase(RdpJdbcUtils.RAPIDSDB_CONNECTOR_NAME)){
            dropConnector(this.currentConnectorName);

        }
        // Makes sure a RAPIDSDB entry exists before the branch below may switch to it.
        checkRapiDSConnector();
        // These catalog names, compared case-insensitively, mean switching back to the RAPIDSDB
        // connector.
        if(catalog.equalsIgnoreCase("rapids")
                ||catalog.equalsIgnoreCase("RAPIDSDB")
                ||catalog.equalsIgnoreCase("METADATA")){
            // keySet also contains RAPIDSDB, so every connector is dropped here. ConcurrentHashMap
            // allows removal while it is being iterated. The next line then reopens RAPIDSDB.
            this.connectorMap.keySet().forEach(this::dropConnector);
            checkRapiDSConnector();
            this.currentConnectorName = RdpJdbcUtils.RAPIDSDB_CONNECTOR_NAME;
        }
        this.currentCatalogName = catalog;
        this.getConnectorContext(currentConnectorName).getConnectorConnection().setCatalog(this.currentCatalogName);
    }

    /**
     * Synchronized on this. An SQLException is printed and swallowed, which leaves RAPIDSDB absent
     * from the map.
     */
    private synchronized void checkRapiDSConnector() {
        if (!this.connectorMap.containsKey(RdpJdbcUtils.RAPIDSDB_CONNECTOR_NAME)) {

            try {
                Map<String, Connection> connectorConnMap = rdpUtil.createConnectorConnection(RdpJdbcUtils.RAPIDSDB_CONNECTOR_NAME);
                this.connectorMap.put(RdpJdbcUtils.RAPIDSDB_CONNECTOR_NAME, new ConnectorContext(RdpJdbcUtils.RAPIDSDB_CONNECTOR_NAME, connectorConnMap.values().iterator().next()));
                connectorConnMap.clear();
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Get the current catalog.
     * 
     * @see Connection#getCatalog()
     */
    public String getCatalog() throws SQLException {

        checkOpen();
        // Fetched lazily from the current connection and cached. An empty string is not null, so
        // it is returned without asking the connection.
        if (this.currentCatalogName == null) {

            this.currentCatalogName = this.connectorMap.get(this.currentConnectorName).getConnectorConnection().getCatalog();
        }
        return this.currentCatalogName;
    }

    public void setTransactionIsolation(int level) throws SQLException {
        checkOpen();
        // Only the current connector's isolation level is changed.
        this.connectorMap.get(this.currentConnectorName).getConnectorConnection().setTransactionIsolation(level);
    }

    public int getTransactionIsolation() throws SQLException {

        checkOpen();
        return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().getTransactionIsolation();
    }

    /**
     * Returns the SQLWarnings of the connection of the current connector.
     * 
     * @see Connection#getWarnings()
     */
    public SQLWarning getWarnings() throws SQLException {

        checkOpen();
        // Warnings come from the current connector only, but clearWarnings clears them on every
        // open connector.
        return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().getWarnings();
    }

    public void clearWarnings() throws SQLException {

        checkOpen();
        for (Map.Entry<String, ConnectorContext> entry : connectorMap.entrySet()) {
            entry.getValue().getConnectorConnection().clearWarnings();
        }
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {

        checkOpen();
        // Registered like the no-argument variant, so close() closes it as well.
        RdpJdbcStatementFacade stmt = new RdpJdbcStatementFacade(this, resultSetType, resultSetConcurrency);
        addStatement(stmt);
        return stmt;

    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {

        checkOpen();
        String[] parsedSql = RdpJdbcStatementFacade.parseSQL(sql, this);
        if (parsedSql[0].equals(RdpJdbcUtils.DEFAULT_CONNECTOR_NAME)) {

            return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().prepareStatement(parsedSql[1], resultSetType, resultSetConcurrency);
        } else {
            // The named connector must already be in connectorMap. This overload never opens or
            // drops connectors.
            return this.connectorMap.get(parsedSql[0]).getConnectorConnection().prepareStatement(parsedSql[1], resultSetType, resultSetConcurrency);
        }

    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {

        checkOpen();
        String[] parsedSql = RdpJdbcStatementFacade.parseSQL(sql, this);
        if (parsedSql[0].equals(RdpJdbcUtils.DEFAULT_CONNECTOR_NAME)) {

            return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().prepareCall(parsedSql[1], resultSetType, resultSetConcurrency);
        } else {
            return this.connectorMap.get(parsedSql[0]).getConnectorConnection().prepareCall(parsedSql[1], resultSetType, resultSetConcurrency);
        }

    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {

        checkOpen();
        return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().getTypeMap();
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {

        checkOpen();
        this.connectorMap.get(this.currentConnectorName).getConnectorConnection().setTypeMap(map);
    }

    public void setHoldability(int holdability) throws SQLException {

        checkOpen();
        // The setting reaches only the connectors open right now. Connectors opened later keep
        // their own default, and getHoldability reads just the current one.
        for (Map.Entry<String, ConnectorContext> entry : connectorMap.entrySet()) {

            entry.getValue().getConnectorConnection().setHoldability(holdability);
        }
    }

    public int getHoldability() throws SQLException {

        checkOpen();
        return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().getHoldability();
    }

    public Savepoint setSavepoint() throws SQLException {

        checkOpen();
        // Savepoints belong to the current connector's connection. Rolling one back or releasing
        // it after switching connectors sends it to the new current connection.
        return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().setSavepoint();
    }

    public Savepoint setSavepoint(String name) throws SQLException {

        checkOpen();
        return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().setSavepoint(name);
    }

    public void rollback(Savepoint savepoint) throws SQLException {

        checkOpen();
        this.connectorMap.get(this.currentConnectorName).getConnectorConnection().rollback(savepoint);
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {

        checkOpen();
        this.connectorMap.get(this.currentConnectorName).getConnectorConnection().releaseSavepoint(savepoint);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {

        checkOpen();
        RdpJdbcStatementFacade stmt = new RdpJdbcStatementFacade(this, resultSetType, resultSetConcurrency, resultSetHoldability);
        addStatement(stmt);
        return stmt;
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {

        checkOpen();
        String[] parsedSql = RdpJdbcStatementFacade.parseSQL(sql, this);
        if (parsedSql[0].equals(RdpJdbcUtils.DEFAULT_CONNECTOR_NAME)) {

            return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().prepareStatement(parsedSql[1], resultSetType, resultSetConcurrency, resultSetHoldability);
        } else {
            return this.connectorMap.get(parsedSql[0]).getConnectorConnection().prepareStatement(parsedSql[1], resultSetType, resultSetConcurrency, resultSetHoldability);
        }

    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {

        checkOpen();
        String[] parsedSql = RdpJdbcStatementFacade.parseSQL(sql, this);
        if (parsedSql[0].equals(RdpJdbcUtils.DEFAULT_CONNECTOR_NAME)) {

            return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().prepareCall(parsedSql[1], resultSetType, resultSetConcurrency, resultSetHoldability);
        } else {
            return this.connectorMap.get(parsedSql[0]).getConnectorConnection().prepareCall(parsedSql[1], resultSetType, resultSetConcurrency, resultSetHoldability);
        }

    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {

        checkOpen();
        String[] parsedSql = RdpJdbcStatementFacade.parseSQL(sql, this);
        if (parsedSql[0].equals(RdpJdbcUtils.DEFAULT_CONNECTOR_NAME)) {

            return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().prepareStatement(parsedSql[1], autoGeneratedKeys);
        } else {
            return this.connectorMap.get(parsedSql[0]).getConnectorConnection().prepareStatement(parsedSql[1], autoGeneratedKeys);
        }

    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {

        checkOpen();
        String[] parsedSql = RdpJdbcStatementFacade.parseSQL(sql, this);
        if (parsedSql[0].equals(RdpJdbcUtils.DEFAULT_CONNECTOR_NAME)) {

            return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().prepareStatement(parsedSql[1], columnIndexes);
        } else {
            return this.connectorMap.get(parsedSql[0]).getConnectorConnection().prepareStatement(parsedSql[1], columnIndexes);
        }
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {

        checkOpen();
        String[] parsedSql = RdpJdbcStatementFacade.parseSQL(sql, this);
        if (parsedSql[0].equals(RdpJdbcUtils.DEFAULT_CONNECTOR_NAME)) {

            return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().prepareStatement(parsedSql[1], columnNames);
        } else {
            return this.connectorMap.get(parsedSql[0]).getConnectorConnection().prepareStatement(parsedSql[1], columnNames);
        }
    }

    public Clob createClob() throws SQLException {
        checkOpen();
        return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().createClob();
    }

    public Blob createBlob() throws SQLException {
        checkOpen();
        return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().createBlob();
    }

    public NClob createNClob() throws SQLException {
        checkOpen();
        return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().createNClob();
    }

    public SQLXML createSQLXML() throws SQLException {
        checkOpen();
        return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().createSQLXML();
    }

    public boolean isValid(int timeout) throws SQLException {

        // There is no checkOpen here. A closed facade answers false instead of throwing.
        if (isClosed()) {
            return false;
        } else {
            return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().isValid(timeout);
        }
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        try {
            // The signature allows only SQLClientInfoException, so the closed-state error is
            // wrapped in one.
            checkOpen();
        } catch (SQLException sqlex) {
            throw new SQLClientInfoException(sqlex.getMessage(), null, sqlex);
        }

        // This key switches the current connector. Every other name is forwarded as client info to
        // the current connection.
        if (name.equals("DEFAULT_CONNECTION_NAME")) {
            // The non-RAPIDSDB connector being left is dropped before the switch.
            if(this.currentConnectorName!=null && !this.currentConnectorName.equalsIgnoreCase(RdpJdbcUtils.RAPIDSDB_CONNECTOR_NAME)){
                dropConnector(this.currentConnectorName);


            }
            synchronized (this.connectorMap) {

                // Both "RAPIDSDB" and "RAPIDS" select the RAPIDSDB connector, compared
                // case-insensitively.
                if (value.equalsIgnoreCase(RdpJdbcUtils.RAPIDSDB_CONNECTOR_NAME) || value.equalsIgnoreCase("RAPIDS")) {

                    this.currentConnectorName = RdpJdbcUtils.RAPIDSDB_CONNECTOR_NAME;
                    this.currentCatalogName = null;
                    // dropConnector removes entries while this iterator is running, which
                    // ConcurrentHashMap allows. Every non-RAPIDSDB connector is dropped, and the
                    // RAPIDSDB connection gets its catalog and schema reset.
                    Iterator<Map.Entry<String, ConnectorContext>> iterator = this.connectorMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, ConnectorContext> next = iterator.next();
                        if (!next.getKey().equalsIgnoreCase(RdpJdbcUtils.RAPIDSDB_CONNECTOR_NAME)) {
                            dropConnector(next.getKey());
                        } else {
                            Connection connector = next.getValue().getConnectorConnection();
                            // The catalog falls back to the literal text "null" when CATALOGNAME
                            // is absent, and the schema does so when DATABASENAME is empty.
                            // DATABASENAME must be present, because equals is called on its value.
                            // For example, with CATALOGNAME absent and DATABASENAME "", this runs
                            // "SET CATALOG null" and "SET SCHEMA null".
                            String catalog = RdpJdbcUtils.rdpProperties.get(Driver.CATALOGNAME) != null ? (String) RdpJdbcUtils.rdpProperties.get(Driver.CATALOGNAME) : "null";
                            String schema = RdpJdbcUtils.rdpProperties.get(Driver.DATABASENAME).equals("") ? "null" : (String) RdpJdbcUtils.rdpProperties.get(Driver.DATABASENAME);
                            try (Statement statement = connector.createStatement()) {
                                statement.execute("SET CATALOG " + catalog);
                                statement.execute("SET SCHEMA " + schema);

                            } catch (SQLException sqlex1) {
                                // The SQLException is wrapped because the method may only throw
                                // SQLClientInfoException.
                                throw new SQLClientInfoException(null, sqlex1);
                            }
                        }
                    }

                } else {

                    try {
                        this.currentConnectorName = value.toUpperCase();
                        if (!this.connectorMap.containsKey(this.currentConnectorName)) {

                            // An empty string marks the catalog of a newly opened connector, and
                            // getCatalog then returns "" without asking the connection.
                            this.currentCatalogName = "";
                            Map<String, Connection> connectorConnMap = this.rdpUtil.createConnectorConnection(this.currentConnectorName);
                            // Unlike the constructor, this takes the entry keyed by the connector
                            // name itself rather than the first entry of the returned map.
                            this.connectorMap.put(this.currentConnectorName, new ConnectorContext(this.currentConnectorName, connectorConnMap.get(this.currentConnectorName)));
                            connectorConnMap.clear();

                        } else {

                            // For a connector that is already open, the catalog is refreshed from
                            // its connection.
                            this.currentCatalogName = this.connectorMap.get(this.currentConnectorName).getConnectorConnection().getCatalog();
                        }
                    } catch (Exception ex) {

                        // Any exception, not only SQLException, is wrapped as the cause.
                        throw new SQLClientInfoException(null, ex);
                    }
                }
            }
        } else {

            this.connectorMap.get(this.currentConnectorName).getConnectorConnection().setClientInfo(name,value);
        }
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {

        try {
            checkOpen();
        } catch (SQLException sqlex) {
            throw new SQLClientInfoException(sqlex.getMessage(), null, sqlex);
        }

        if (!properties.containsKey("DEFAULT_CONNECTION_NAME")) {

            // Without the connector key, the whole property set goes to the current connection.
            // With the key, only the switch below happens and no other property is forwarded.
            this.connectorMap.get(this.currentConnectorName).getConnectorConnection().setClientInfo(properties);
        } else {

            synchronized (this.connectorMap) {

                String connectorName = properties.getProperty("DEFAULT_CONNECTION_NAME");
                // Only the exact RAPIDSDB name matches here, not "RAPIDS". Nothing is dropped, no
                // SET statements run, and the method returns at once.
                if (connectorName.equalsIgnoreCase(RdpJdbcUtils.RAPIDSDB_CONNECTOR_NAME)) {

                    this.currentConnectorName = RdpJdbcUtils.RAPIDSDB_CONNECTOR_NAME;
                    this.currentCatalogName = null;
                    return;
                }

                Connection rdpConn = null;
                Statement stmt = null;
                ResultSet rs = null;

                try {

                    // Quotes are doubled so the name stays inside the string literal.
                    String sql = "select CONNECTOR_NAME from RAPIDS.SYSTEM.connectors where connector_name='" + connectorName.toUpperCase().replace("'", "''") + "'";

                    // A separate connection is used only to check that the connector is
                    // registered, and the finally block below closes it.
                    rdpConn = this.rdpUtil.createRdpConnection();
                    stmt = rdpConn.createStatement();
                    rs = stmt.executeQuery(sql);
                    // Any returned row means the connector exists. No row leads to the exception
                    // below.
                    if (rs.next()) {

                        this.currentConnectorName = connectorName.toUpperCase();
                        if (!this.connectorMap.containsKey(this.currentConnectorName)) {

                            this.currentCatalogName = "";
                            Map<String, Connection> connectorConnMap = this.rdpUtil.createConnectorConnection(this.currentConnectorName);
                            this.connectorMap.put(this.currentConnectorName, new ConnectorContext(this.currentConnectorName, connectorConnMap.get(this.currentConnectorName)));
                            connectorConnMap.clear();
                        } else {

                            this.currentCatalogName = this.connectorMap.get(this.currentConnectorName).getConnectorConnection().getCatalog();
                        }
                    } else {

                        // SQLClientInfoException is a SQLException, so the catch below catches
                        // this and rewraps it as the cause of a new one.
                        throw new SQLClientInfoException("Connector " + connectorName + " is not exist.", null);
                    }
                } catch (SQLException sqlex) {

                    throw new SQLClientInfoException(null, sqlex);
                } finally {

                    try {

                        // Resources are closed in the reverse order of their creation.
                        if (rs != null) {
                            rs.close();
                        }

                        if (stmt != null) {
                            stmt.close();
                        }

                        if (rdpConn != null) {
                            rdpConn.close();
                        }

                    } catch (SQLException sqlex) {

                        // An exception thrown from this finally block replaces any exception
                        // already leaving the try block.
                        throw new SQLClientInfoException("Can't close RapidsDB Connection", null, sqlex);
                    }
                }
            }
        }
    }

    public String getClientInfo(String name) throws SQLException {

        checkOpen();
        // Client info is read from the current connector's connection only.
        return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().getClientInfo(name);
    }

    public Properties getClientInfo() throws SQLException {

        checkOpen();
        return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().getClientInfo();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {

        checkOpen();
        return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().createArrayOf(typeName, elements);
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {

        checkOpen();
        return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().createStruct(typeName, attributes);
    }

    public void setSchema(String schema) throws SQLException {
        
        checkOpen();
        // Only the current connector's schema changes. setCatalog, not this method, can switch
        // connectors.
        this.connectorMap.get(this.currentConnectorName).getConnectorConnection().setSchema(schema);
    }

    public String getSchema() throws SQLException {
        checkOpen();
        return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().getSchema();
    }

    public void abort(Executor executor) throws SQLException {

        // checkOpen makes aborting an already closed facade throw. Only the current connector is
        // aborted, and the closed flag is not set.
        checkOpen();
        this.connectorMap.get(this.currentConnectorName).getConnectorConnection().abort(executor);
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {

        checkOpen();
        // The timeout applies only to the current connector's connection.
        this.connectorMap.get(this.currentConnectorName).getConnectorConnection().setNetworkTimeout(executor, milliseconds);
    }

    public int getNetworkTimeout() throws SQLException {

        checkOpen();
        return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().getNetworkTimeout();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {

        checkOpen();
        // Unwrapping is delegated entirely to the current connection, so the facade's own type is
        // never matched here.
        return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {

        checkOpen();
        return this.connectorMap.get(this.currentConnectorName).getConnectorConnection().isWrapperFor(iface);
    }

    /**
     * Check the connection status, if the connection is closed, throw ResourceClosedException.
     * 
     * @throws ResourceClosedException
     */
    void checkOpen() throws SQLException {

        // Every guarded method relies on this check. It throws ResourceClosedException with the
        // given SQL state once close() has set the flag.
        if (isClosed()) {
            throw new ResourceClosedException("Connection object is closed.", "HY010");
        }
    }

}
