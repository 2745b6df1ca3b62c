/*
 * Factory that yields the asynchronous API of the injected bucket's default collection, asking the
 * bucket again on each create call.
 */
package org.rallavan.server.main.couchbase;

import com.couchbase.client.java.AsyncCollection;
import com.couchbase.client.java.Bucket;

import org.rallavan.server.di.InstantiatorFactory;
import org.rallavan.ziwsh.intf.Param;

public class AsyncColl implements InstantiatorFactory<AsyncCollection> {
	private final Bucket bucket;

	public AsyncColl(@Param("bucket") Bucket bucket) {
		this.bucket = bucket;
	}

	@Override
	public AsyncCollection create() {
		return bucket.defaultCollection().async();
	}
}
