/*
 * Outcome of a delete: success or an error.
 */
package org.rallavan.tdastore.lowlevel;

public interface TDADeleteHandler {
	void success();
	void error(Throwable t);
}
