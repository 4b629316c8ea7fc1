/*
 * HashMap subclass whose putValue stores an entry and returns the same map, so puts can be
 * chained.
 */
package jes.tools;

import java.util.HashMap;

/**
 * 可链式 put 的 HashMap
 */
public class EasyMap<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = 1L;

	public EasyMap<K, V> putValue(K key, V value) {
		put(key, value);
		return this;
	}
}
