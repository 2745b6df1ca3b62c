// Stand-in for the maker's zinutils graphs: a node holding an entry and the nodes it links to (depends on).
package org.zinutils.graphs;

import java.util.ArrayList;
import java.util.List;

public class Node<T> {
	private final T entry;
	final List<Node<T>> links = new ArrayList<>();

	Node(T entry) {
		this.entry = entry;
	}

	public T getEntry() {
		return entry;
	}

	@Override
	public String toString() {
		return String.valueOf(entry);
	}
}
