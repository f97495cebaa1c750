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
    private final Map<K,V> map;

    public SimpleLRUCache(final int limit)
    {
        map = new LinkedHashMap<K,V>(limit+10, 0.75f, true)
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
        return map.put(key, value);
    }

    public synchronized V get(K key)
    {
        return map.get(key);
    }

}
