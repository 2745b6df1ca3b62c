/*
 * Pairs a retrieved value with the version it was stored at, returning both unchanged.
 */
package org.rallavan.storage.memory;

import org.rallavan.tdastore.lowlevel.RetrievedObject;
import org.rallavan.tdastore.lowlevel.TDAUpdateHandler;
import org.zinutils.exceptions.NotImplementedException;

public class IMRecord<T> implements RetrievedObject<T> {
	private final T ret;
	private final long version;

	public IMRecord(T ret, long version) {
		this.ret = ret;
		this.version = version;
	}

	@Override
	public T object() {
		return ret;
	}

	/**
	 * Updates are unsupported; every call throws.
	 */
	@Override
	public void update(T updated, TDAUpdateHandler h) {
		throw new NotImplementedException();
	}

	@Override
	public long getVersion() {
		return version;
	}

}
