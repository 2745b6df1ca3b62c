// Stand-in for the maker's zinutils graphs: a directed graph without cycles, each node linking to the nodes it depends on.
package org.zinutils.graphs;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.zinutils.exceptions.UtilException;

public class DirectedAcyclicGraph<T> {
	protected final Map<T, Node<T>> nodes = new LinkedHashMap<>();

	public Node<T> ensure(T entry) {
		return nodes.computeIfAbsent(entry, Node::new);
	}

	public void ensureLink(T from, T to) {
		Node<T> f = ensure(from);
		Node<T> t = ensure(to);
		if (f.links.contains(t))
			return;
		if (reaches(t, f, new HashSet<>()))
			throw new UtilException("cycle: " + from + " needs " + to + ", which needs " + from);
		f.links.add(t);
	}

	private boolean reaches(Node<T> from, Node<T> to, Set<Node<T>> seen) {
		if (from == to)
			return true;
		if (!seen.add(from))
			return false;
		for (Node<T> n : from.links)
			if (reaches(n, to, seen))
				return true;
		return false;
	}

	/** Visit every node after all the nodes it links to */
	public void postOrderTraverse(Consumer<Node<T>> visitor) {
		Set<Node<T>> done = new HashSet<>();
		for (Node<T> n : nodes.values())
			visit(n, done, visitor);
	}

	private void visit(Node<T> n, Set<Node<T>> done, Consumer<Node<T>> visitor) {
		if (!done.add(n))
			return;
		for (Node<T> l : n.links)
			visit(l, done, visitor);
		visitor.accept(n);
	}
}
