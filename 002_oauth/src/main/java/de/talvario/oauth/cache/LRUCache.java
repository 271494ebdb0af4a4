/*
 * Keeps a bounded map from integer keys to millisecond timestamps, shared as one lazily created
 * instance, and tells whether a string's entry is younger than the expiry window; the map is
 * ordered by access, so the least recently used entry is dropped first.
 */
package de.talvario.oauth.cache;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache extends LinkedHashMap<Integer, Long> {

	private static final long serialVersionUID = 1L;

	/* Single shared instance, created lazily by getInstance */
	private static LRUCache _lruCache = null;

	public static synchronized LRUCache getInstance() {
		if (_lruCache == null) {
			System.out.println("Initialize the cache");
			_lruCache = new LRUCache(10000, 0.75f, 3600000L);
		}
		return _lruCache;
	}

	private int capacity;
	private long expire_in;

	public LRUCache(int capacity, float loadFactor, long expire_in) {
		// The third argument true orders entries by access, so each get in isPresent also marks
		// that entry as recently used.
		super(capacity, loadFactor, true);

		this.capacity = capacity;
		this.expire_in = expire_in;

	}

	protected boolean removeEldestEntry(Map.Entry<Integer, Long> eldest) {
		if (size() > capacity) {

			return true;
		}
		return false;
	}

	public boolean isPresent(String key) {
		Long lastServerMilliSeconds = this.get(key.hashCode());

		if (lastServerMilliSeconds != null) {
			Long currentTime = new Date().getTime();
			Long elapsed = currentTime - lastServerMilliSeconds;
			// An entry stored at 1000 ms and read at 3601000 ms has elapsed 3600000, which is not
			// less than the one-hour window, so it counts as absent even though it stays in the
			// map.
			if (elapsed >= this.expire_in) {
				return false;
			}
			return true;
		}
		return false;
	}

}
