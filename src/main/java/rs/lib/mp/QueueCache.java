/*
 * Size-bounded cache that evicts its oldest entries before each insert. A non-positive maxSize
 * leaves the limit at 1.
 */
package rs.lib.mp;

import rs.lib.mp.cache.Cache;

public final class QueueCache extends Cache<Object, Object> {
	private int maxSize;

	@Override
	public void put(Object key, Object value) {
		int infiniteCount = 100;

		// Removes entries until the size drops below maxSize, so with maxSize 3 and 3 entries, one
		// is evicted. After 100 removals it logs and inserts anyway.
		while (this.size() >= this.maxSize) {
			int next = infiniteCount - 1;
			if (infiniteCount <= 0) {
				Logger.logSevere("infinite loop in QueueCache");
				break;
			}
			this.removeOldest();
			infiniteCount = next;
		}

		super.put(key, value);
	}

	public QueueCache(int maxSize) {
		this.maxSize = 1;
		if (maxSize > 0) {
			this.setMaxSize(maxSize);
		}

	}

	private final void setMaxSize(int n) {
		if (n < 1) {
			Logger.logSevere("Unexpected n value, n=" + n);
		} else {
			this.maxSize = n;
		}

	}
}
