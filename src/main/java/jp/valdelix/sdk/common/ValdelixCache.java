/*
 * Keeps values with expiry times in a static ConcurrentHashMap shared by all callers. Times come
 * from SystemClock.elapsedRealtime, so changing the wall clock has no effect on expiry, and
 * expired entries are removed only when read.
 */
package jp.valdelix.sdk.common;

import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 期限付きのメモリキャッシュ。期限切れの値は読み出し時に捨てます。
 */
public class ValdelixCache {

	private static final class Entry {
		final Object value;
		final long expiresAt;

		Entry(Object value, long expiresAt) {
			this.value = value;
			this.expiresAt = expiresAt;
		}
	}

	private static final ConcurrentHashMap<String, Entry> _cache = new ConcurrentHashMap<>();

	/**
	 * @param seconds 保存期間 (秒)
	 */
	public static void setCache(String key, Object value, long seconds) {
		_cache.put(key, new Entry(value, SystemClock.elapsedRealtime() + seconds * 1000L));
	}

	/**
	 * 保存した値。無いか期限切れなら null。
	 */
	public static Object getCache(String key) {
		Entry entry = _cache.get(key);
		if (entry == null) {
			return null;
		}
		// An entry counts as expired at exactly its deadline: stored at 5,000 ms for 60 seconds,
		// it reads as null from 65,000 ms.
		if (entry.expiresAt <= SystemClock.elapsedRealtime()) {
			// Two-argument remove deletes only this stale entry, so a value set again in the
			// meantime survives.
			_cache.remove(key, entry);
			return null;
		}
		return entry.value;
	}

	public static void removeCache(String key) {
		_cache.remove(key);
	}
}
