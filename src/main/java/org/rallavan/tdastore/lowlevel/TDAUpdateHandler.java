/*
 * Outcome of an update: done, record changed since it was read, or an error.
 */
package org.rallavan.tdastore.lowlevel;

public interface TDAUpdateHandler {
	void updated();
	void sinceChanged();
	void error(Throwable t);
}
