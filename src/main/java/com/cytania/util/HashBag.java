package com.cytania.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map that keeps any number of values per key, in the order they were put. Keys enumerate in
 * the order they were first added.
 */
public class HashBag {

	private final Map<Object, List<Object>> map = new LinkedHashMap<>();

	public void put(Object key, Object value) {
		map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}

	/**
	 * Removes all values of key.
	 * 
	 * @return the removed values; empty if there were none
	 */
	public Object[] remove(Object key) {
		List<Object> values = map.remove(key);
		return values == null ? new Object[0] : values.toArray();
	}

	/**
	 * Removes one value of key.
	 * 
	 * @return true if the value was there
	 */
	public boolean remove(Object key, Object value) {
		List<Object> values = map.get(key);
		if (values == null || !values.remove(value))
			return false;
		if (values.isEmpty())
			map.remove(key);
		return true;
	}

	public Enumeration keys() {
		return Collections.enumeration(new ArrayList<>(map.keySet()));
	}

	public int getCount(Object key) {
		List<Object> values = map.get(key);
		return values == null ? 0 : values.size();
	}

	public Object get(Object key, int index) {
		return map.get(key).get(index);
	}
}
