/*
 * Builds maps from alternating key and value arguments, either into a given map or into a new
 * HashMap with String keys. Both loops stop at the last complete pair, so an odd trailing key is
 * ignored; e.g. ("a", 1, "b") gives {a=1}.
 */
package jes.utils;

import java.util.HashMap;
import java.util.Map;

public class MapUtil {

	/**
	 * 将 key、value 交替的参数放入 target 并返回 target
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> mapAnything(Map<K, V> target, Object... keyValues) {
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			// The casts are unchecked, so a mismatched type shows up only where the map is read.
			target.put((K) keyValues[i], (V) keyValues[i + 1]);
		}
		return target;
	}

	/**
	 * 由 key、value 交替的参数构造新 Map
	 */
	public static Map<String, Object> mapAnything(Object... keyValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			// A key that is not a String throws ClassCastException here.
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}
}
