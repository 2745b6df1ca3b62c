// Stand-in for the maker's org.zinutils collections: a map from a key to a list of values (only what this project calls).
package org.zinutils.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ListMap<K, V> implements Iterable<K> {
	private final Map<K, List<V>> map = new TreeMap<>();

	public void add(K key, V value) {
		map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}

	public boolean contains(K key) {
		return map.containsKey(key);
	}

	public List<V> get(K key) {
		return map.get(key);
	}

	@Override
	public Iterator<K> iterator() {
		return map.keySet().iterator();
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
