/*
 * Outcome of a retrieve: the record found, not found, or an error.
 */
package org.rallavan.tdastore.lowlevel;

public interface TDARetrieveHandler {
	void found(RetrievedObject<?> obj);
	void notfound();
	void error(Throwable t);
}
