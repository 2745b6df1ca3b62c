/*
 * A retrieved record's object, which can be updated against the version it was read at.
 */
package org.rallavan.tdastore.lowlevel;

public interface RetrievedObject<T> extends ExistingRecord {
	T object();
	void update(T updated, TDAUpdateHandler h);
}
