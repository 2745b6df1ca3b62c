/*
 * Outcome of an upsert: success or an error.
 */
package org.rallavan.tdastore.lowlevel;

public interface TDAUpsertHandler {
	void success();
	void error(Throwable t);
}
