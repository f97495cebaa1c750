package com.galrilor.jdbcdriver.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LRU based cache.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class SimpleLRUCache<K,V>
{
    private final Map<K,V> _Map;

    public SimpleLRUCache(final int limit)
    {
        _Map = new LinkedHashMap<K,V>(limit+10, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K,V> eldest)
            {
                return size() > limit;
            }
        };
    }

    public synchronized V put(K key, V value)
    {
        return _Map.put(key, value);
    }

    public synchronized V get(K key)
    {
        return _Map.get(key);
    }

}
