package com.galrilor.jdbcdriver.cache;

import java.util.Collection;

/**
 * Abstraction of statement or prepared handle cache.
 */
public interface StatementCache
{
    /**
     * Get an existing handle from the cache
     *
     * @param sql the sql statement
     * @return the already prepared handle or null
     */
    Object get(String sql);

    /**
     * put a handle into the cache
     *
     * @param sql the sql statement
     * @param handle the handle for the statement
     */
    void put(String sql, Object handle);

    /**
     * remove the sql and handle combination from the cache.
     *
     * @param sql the sql statement
     */
    void remove(String sql);

    /**
     * Return a collection of obsolete handles, that should be closed externally
     *
     * @param handles the collection of current valid handles
     * @return collection of handles that should be closed/destroyed
     */
    Collection getObsoleteHandles(Collection handles);
}
