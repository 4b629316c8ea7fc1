/*
 * Keeps named caches as concurrent maps inside one static map. registerCache creates a cache if it
 * is absent, and getCacheValue also creates one on first use, so registering first is optional. On
 * a miss the builder runs, and a non-null result is stored unless another thread stored one first.
 */
package jes.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import jes.tools.ObjectBuilder;

/**
 * 命名缓存：每个缓存为一个线程安全的 Map，未命中时由 ObjectBuilder 构造并保存（null 不保存）
 */
public class CacheUtil {
	private static final Logger logger = Logger.getLogger(CacheUtil.class);

	private static final Map<String, Map<Object, Object>> CACHES = new ConcurrentHashMap<String, Map<Object, Object>>();

	public static void registerCache(String cacheName, String description, String ssId) {
		CACHES.putIfAbsent(cacheName, new ConcurrentHashMap<Object, Object>());
		logger.info("注册缓存[" + cacheName + "] " + description + " (" + ssId + ")");
	}

	public static Object getCacheValue(String cacheName, Object key, ObjectBuilder builder) {
		if (key == null) {
			// A ConcurrentHashMap cannot hold a null key, so for a null key the value is built on
			// every call and never cached.
			return builder.getObject();
		}
		Map<Object, Object> cache = CACHES.get(cacheName);
		if (cache == null) {
			CACHES.putIfAbsent(cacheName, new ConcurrentHashMap<Object, Object>());
			cache = CACHES.get(cacheName);
		}
		Object value = cache.get(key);
		if (value == null) {
			value = builder.getObject();
			if (value != null) {
				// putIfAbsent returns a value stored meanwhile by another thread; returning that
				// one gives every caller the same cached object. The builder may still run more
				// than once for the same key.
				Object old = cache.putIfAbsent(key, value);
				if (old != null) {
					value = old;
				}
			}
		}
		return value;
	}
}
