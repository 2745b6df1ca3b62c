package org.rallavan.server.path;

import org.rallavan.server.di.MakeAHandler;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.TDAConfiguration;

/** Maps paths such as "/app/{app}" to the makers of their handlers.
 * A path reaches the mapping with the longest prefix of its segments (a literal segment before a {name});
 * a last segment {name*} takes the rest of the path.
 */
public interface PathTree<T> {
	void add(String path, MakeAHandler<?> handler);

	/** A fresh handler for the path; NoHandlerException when none is mapped */
	T makeHandler(TDAConfiguration config, String path) throws Exception;

	/** A fresh handler from the one mapping the tree holds; NoHandlerException when it holds none or several */
	T makeUniqueHandler(TDAConfiguration config) throws Exception;

	/** Each {name} of the path's mapping, by its value in the path */
	void populate(RequestPathParameters handler, String path);
}
