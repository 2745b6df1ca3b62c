/*
 * Outcome of a create: success, id already exists, or an error.
 */
package org.rallavan.tdastore.lowlevel;

public interface TDACreateHandler {
	void success();
	void alreadyExists();
	void error(Throwable t);
}
