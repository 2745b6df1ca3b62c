// Stand-in for the maker's zinutils graphs: a graph of entries linked to those they depend on, walked leaves first.
package org.zinutils.graphs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class DependencyGraph<T> extends DirectedAcyclicGraph<T> {
	public List<T> nodes() {
		return new ArrayList<>(nodes.keySet());
	}

	public Set<Node<T>> findAll(Predicate<T> test) {
		Set<Node<T>> ret = new HashSet<>();
		for (Node<T> n : nodes.values())
			if (test.test(n.getEntry()))
				ret.add(n);
		return ret;
	}

	/** Run the action for every node on exec, each once all the nodes it depends on are done (whether or not they failed);
	 * return when all are done, throwing the first failure */
	public void leafFirstParallelTraversal(ExecutorService exec, Consumer<Node<T>> action) {
		Map<Node<T>, CompletableFuture<Void>> futures = new HashMap<>();
		postOrderTraverse(n -> {
			CompletableFuture<?>[] deps = n.links.stream().map(futures::get).toArray(CompletableFuture[]::new);
			futures.put(n, CompletableFuture.allOf(deps).handleAsync((v, ex) -> { action.accept(n); return null; }, exec));
		});
		RuntimeException first = null;
		for (CompletableFuture<Void> f : futures.values()) {
			try {
				f.join();
			} catch (CompletionException ex) {
				if (first == null)
					first = ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause() : ex;
			}
		}
		if (first != null)
			throw first;
	}
}
