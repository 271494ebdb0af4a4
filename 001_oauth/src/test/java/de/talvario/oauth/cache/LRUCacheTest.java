/*
 * Checks LRUCache as TokenHelper uses it: entries are put under a string's hashCode with a
 * timestamp and looked up by the string. With two slots, reading a before adding c leaves b least
 * recently read, so b is evicted. With a 1000 ms expiry, an entry 1000 ms old counts as absent and
 * one 500 ms old as present.
 */
package de.talvario.oauth.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class LRUCacheTest {

    @Test
    public void leastRecentlyReadEntryIsEvictedAtCapacity() {
        LRUCache cache = new LRUCache(2, 0.75f, 60000);
        long now = new Date().getTime();
        cache.put("a".hashCode(), now);
        cache.put("b".hashCode(), now);
        assertTrue(cache.isPresent("a"));
        cache.put("c".hashCode(), now);
        assertFalse(cache.isPresent("b"));
        assertTrue(cache.isPresent("a"));
        assertTrue(cache.isPresent("c"));
    }

    @Test
    public void entryOfExpiryAgeCountsAsAbsent() {
        LRUCache cache = new LRUCache(10, 0.75f, 1000);
        long now = new Date().getTime();
        cache.put("old".hashCode(), now - 1000);
        cache.put("young".hashCode(), now - 500);
        assertFalse(cache.isPresent("old"));
        assertTrue(cache.isPresent("young"));
    }
}
