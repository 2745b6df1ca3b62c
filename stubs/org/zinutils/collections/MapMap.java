// Stand-in for the maker's org.zinutils collections: a map keyed by two keys (only what this project calls).
package org.zinutils.collections;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MapMap<K1, K2, V> {
	private final Map<K1, Map<K2, V>> map = new TreeMap<>();

	public void add(K1 k1, K2 k2, V value) {
		map.computeIfAbsent(k1, k -> new TreeMap<>()).put(k2, value);
	}

	public boolean contains(K1 k1) {
		return map.containsKey(k1);
	}

	public boolean contains(K1 k1, K2 k2) {
		return map.containsKey(k1) && map.get(k1).containsKey(k2);
	}

	public V get(K1 k1, K2 k2) {
		return map.containsKey(k1) ? map.get(k1).get(k2) : null;
	}

	public Set<K2> key2Set(K1 k1) {
		return map.get(k1).keySet();
	}

	public void remove(K1 k1, K2 k2) {
		Map<K2, V> inner = map.get(k1);
		if (inner == null)
			return;
		inner.remove(k2);
		if (inner.isEmpty())
			map.remove(k1);
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
