/*
 * Factory that yields the Reactor-based API of the injected bucket's default collection, fetched
 * from the bucket on each create call.
 */
package org.rallavan.server.main.couchbase;

import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.ReactiveCollection;

import org.rallavan.server.di.InstantiatorFactory;
import org.rallavan.ziwsh.intf.Param;

public class ReactiveColl implements InstantiatorFactory<ReactiveCollection> {
	private final Bucket bucket;

	public ReactiveColl(@Param("bucket") Bucket bucket) {
		this.bucket = bucket;
	}

	@Override
	public ReactiveCollection create() {
		return bucket.defaultCollection().reactive();
	}
}
