/*
 * Checks that a SimpleLRUCache of capacity 2 evicts the entry used longest ago: reading "a" after
 * adding "b" makes "b" the one dropped when "c" arrives.
 */
package com.galrilor.jdbcdriver.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class SimpleLRUCacheTest {

	@Test
	void leastRecentlyUsedEntryGoesFirst() {
		SimpleLRUCache<String, Integer> cache = new SimpleLRUCache<>(2);
		cache.put("a", 1);
		cache.put("b", 2);
		assertEquals(1, cache.get("a"));
		cache.put("c", 3);
		assertEquals(1, cache.get("a"));
		assertEquals(3, cache.get("c"));
		assertNull(cache.get("b"));
	}
}
