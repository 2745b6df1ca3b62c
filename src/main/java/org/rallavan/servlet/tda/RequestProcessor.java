/*
 * Handles a request by producing its reply through the given Responder.
 */
package org.rallavan.servlet.tda;

public interface RequestProcessor {
	void process(Responder r) throws Exception;
}
