// Stand-in for the maker's org.zinutils collections: a map from a key to a set of values (only what this project calls).
package org.zinutils.collections;

import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SetMap<K, V> implements Iterable<K> {
	private final Map<K, Set<V>> map = new TreeMap<>();

	public void add(K key, V value) {
		map.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
	}

	public boolean contains(K key) {
		return map.containsKey(key);
	}

	public Set<V> get(K key) {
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
