/*
 * Keeps path mappings in a tree of nodes, one node per segment, where each node holds its literal
 * children by name and at most one {name} child. add walks or grows the tree from the root and
 * marks the last node with its handler maker. makeHandler and populate both go through match,
 * which walks a request's segments and collects the {name} values met on the way. mapped lists
 * every marked node in the order added; makeUniqueHandler and toString read it.
 */
package org.rallavan.server.path;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.rallavan.server.di.MakeAHandler;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.TDAConfiguration;

public class SimplePathTree<T> implements PathTree<T> {
	/**
	 * var is the name of a {name} node (null for literal nodes and the root), rest marks a {name*}
	 * node, and handler and path are set only on mapped nodes.
	 */
	private class Node {
		private final String var;
		private final boolean rest;
		private final Map<String, Node> literals = new TreeMap<>();
		private Node variable;
		private MakeAHandler<?> handler;
		private String path;

		private Node(String var, boolean rest) {
			this.var = var;
			this.rest = rest;
		}
	}

	private final Node root = new Node(null, false);
	private final List<Node> mapped = new ArrayList<>();

	@Override
	public void add(String path, MakeAHandler<?> handler) {
		Node n = root;
		for (String s : segments(path)) {
			// A {name*} node must be last: adding "/files/{p*}/x" fails when the loop reaches "x".
			if (n.rest)
				throw new IllegalArgumentException("nothing may follow {" + n.var + "*} in " + path);
			if (s.startsWith("{") && s.endsWith("}")) {
				String v = s.substring(1, s.length()-1);
				boolean rest = v.endsWith("*");
				if (rest)
					v = v.substring(0, v.length()-1);
				// Two mappings may share a {name} node only with the same name and star, so
				// "/a/{id}" followed by "/a/{key}" fails here.
				if (n.variable == null)
					n.variable = new Node(v, rest);
				else if (!n.variable.var.equals(v) || n.variable.rest != rest)
					throw new IllegalArgumentException("cannot map " + path + ": it conflicts with " + n.variable.var);
				n = n.variable;
			} else
				n = n.literals.computeIfAbsent(s, k -> new Node(null, false));
		}
		// Empty segments are dropped, so "/a" and "/a/" reach the same node and the second one is
		// rejected as a duplicate.
		if (n.handler != null)
			throw new IllegalArgumentException("duplicate mapping for " + path);
		n.handler = handler;
		n.path = path;
		mapped.add(n);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T makeHandler(TDAConfiguration config, String path) throws Exception {
		Match m = match(path, null);
		if (m == null)
			throw new NoHandlerException("there is no handler for " + path);
		return (T) m.node.handler.instantiate(config);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T makeUniqueHandler(TDAConfiguration config) throws Exception {
		// Exactly one mapping must exist; zero or two both throw.
		if (mapped.size() != 1)
			throw new NoHandlerException("there are " + mapped.size() + " handlers, not one");
		return (T) mapped.get(0).handler.instantiate(config);
	}

	@Override
	public void populate(RequestPathParameters handler, String path) {
		match(path, handler);
	}

	private class Match {
		private final Node node;
		private final List<String[]> vars;

		private Match(Node node, List<String[]> vars) {
			this.node = node;
			this.vars = vars;
		}
	}

	/**
	 * makeHandler passes null params; only populate passes a receiver, and values are reported
	 * only when a mapped node matches, in path order.
	 */
	private Match match(String path, RequestPathParameters params) {
		Match m = match(root, segments(path), 0, new ArrayList<>());
		if (m != null && params != null) {
			for (String[] v : m.vars)
				params.stringValue(v[0], v[1], ParameterSource.PATH);
		}
		return m;
	}

	// the deepest mapped node, trying literal segments before {name}s
	private Match match(Node n, List<String> segs, int from, List<String[]> vars) {
		// A literal child is tried before the {name} child, and that only if the literal branch
		// finds nothing. If neither finds a deeper match, this node's own handler answers, which
		// gives the longest-prefix fallback: with only "/app" mapped, "/app/x/y" matches "/app"
		// with no values.
		if (from < segs.size()) {
			Node lit = n.literals.get(segs.get(from));
			Match m = null;
			if (lit != null)
				m = match(lit, segs, from+1, vars);
			if (m == null && n.variable != null) {
				Node v = n.variable;
				// vars is copied so that a failed {name} branch leaves the caller's list as it was
				// for its own fallback.
				List<String[]> nv = new ArrayList<>(vars);
				// A {name*} takes every remaining segment joined by "/" and matches only if its
				// node is mapped: "/f/{p*}" with "/f/a/b" gives p = "a/b".
				if (v.rest) {
					nv.add(new String[] { v.var, String.join("/", segs.subList(from, segs.size())) });
					m = v.handler != null ? new Match(v, nv) : null;
				} else {
					nv.add(new String[] { v.var, segs.get(from) });
					m = match(v, segs, from+1, nv);
				}
			}
			if (m != null)
				return m;
		}
		if (n.handler != null)
			return new Match(n, vars);
		return null;
	}

	/**
	 * "//a/b/" gives [a, b], and "/" gives no segments, which matches the root.
	 */
	private static List<String> segments(String path) {
		List<String> ret = new ArrayList<>();
		for (String s : path.split("/"))
			if (s.length() > 0)
				ret.add(s);
		return ret;
	}

	@Override
	public String toString() {
		List<String> paths = new ArrayList<>();
		for (Node n : mapped)
			paths.add(n.path);
		return "PathTree" + paths;
	}
}
