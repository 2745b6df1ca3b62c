/*
 * Contract for a server that builds its routing from named handlers and reports problems into
 * errors.
 */
package org.rallavan.server.main.config;

import java.util.Map;
import java.util.TreeSet;

import org.rallavan.server.di.DehydratedHandler;

public interface RallavanTDAServer {
	void configure(TreeSet<String> errors, Map<String, DehydratedHandler<?>> processors) throws Exception;
}
