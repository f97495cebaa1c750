/*
 * Collects warnings and exceptions into the linked chains that JDBC uses, each headed by a single
 * SQLWarning or SQLException. It can also build them from wire-protocol warning and error
 * responses. Each add appends at the tail held in a last-element field, so the getters return the
 * whole chain from its head. checkErrors throws the collected exceptions once and then empties
 * them.
 */
package com.galrilor.jdbcdriver;

import com.galrilor.wirelineprotocol.messages.v4.ErrorResponse;
import com.galrilor.wirelineprotocol.messages.v4.WarningResponse;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * A helper class to handle SQLWarnings or SQLExceptions because they both derive from SQLException and can be assigned to it.
 * This just makes it cleaner to have a collection of multiple warnings or exceptions.
 */
class SQLDiagnostic
{
    /**
     * Head of the exception chain; null means nothing has been recorded since the last clear or
     * throw.
     */
    private SQLException exceptions;
    /**
     * Tail of the chain, so an append does not walk the links; it is only read while exceptions is
     * non-null.
     */
    private SQLException lastException;

    private SQLWarning warnings;
    private SQLWarning lastWarning;

    void addWarning(SQLWarning w)
    {
        if (w == null)  // shouldn't happen..
            return;

        // An empty chain takes w as its head, even after a clear; lastWarning may then still point
        // at an old tail, but it is only used once a head exists.
        if (this.warnings == null)
            this.warnings = w;
        else
            this.lastWarning.setNextWarning(w);
        this.lastWarning = w;
    }

    void addWarning(WarningResponse warningResponse)
    {
        String warnStr = warningResponse.getWarningString();
        // The stack trace follows the message after a newline, giving "message\ntrace".
        if (warningResponse.isSetStackTrace())
            warnStr += "\n" + warningResponse.getStackTrace();
        SQLWarning warning = new SQLWarning(warnStr, warningResponse.getSqlStateCode(), warningResponse.getWarningCode());
        this.addWarning(warning);
    }

    void addException(SQLException e)
    {
        if (e == null)  // shouldn't happen..
            return;

        if (this.exceptions == null)
            this.exceptions = e;
        else
            this.lastException.setNextException(e);
        this.lastException = e;
    }

    void addException(ErrorResponse errorResponse)
    {
        String errStr = errorResponse.getErrorString();
        if (errorResponse.isSetStackTrace())
            errStr += "\n" + errorResponse.getStackTrace();
        this.addException(new SQLException(errStr, errorResponse.getSqlStateCode(), errorResponse.getErrorCode()));
    }

    void clearWarnings()
    {
        this.warnings = null;
    }

    void clearAll()
    {
        this.warnings = null;
        this.exceptions = null;
    }

    void checkErrors() throws SQLException
    {
        if (this.exceptions != null)
        {
            // The field is reset before throwing so a second call does not rethrow the same chain.
            SQLException tmp = this.exceptions;
            this.exceptions = null;
            throw tmp;
        }
    }

    SQLWarning getWarnings()
    {
        return this.warnings;
    }

    SQLException getExceptions()
    {
        return this.exceptions;
    }

    /**
     * Discards every add, never throws from checkErrors, and always reports null.
     */
    public static class NullDiagnostic extends SQLDiagnostic
    {
        @Override
        void addWarning(SQLWarning w)
        {
        }

        @Override
        void addWarning(WarningResponse w)
        {
        }

        @Override
        void addException(SQLException e)
        {
        }

        @Override
        void addException(ErrorResponse errorResponse)
        {
        }

        @Override
        void clearWarnings()
        {
        }

        @Override
        void clearAll()
        {
        }

        @Override
        void checkErrors()
        {
        }

        @Override
        SQLWarning getWarnings()
        {
            return null;
        }

        @Override
        SQLException getExceptions()
        {
            return null;
        }
    }
}
