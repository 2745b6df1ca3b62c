/*
 * Factory that yields the blocking default collection of the injected bucket, fetched from the
 * bucket on each create call.
 */
package org.rallavan.server.main.couchbase;

import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.Collection;

import org.rallavan.server.di.InstantiatorFactory;
import org.rallavan.ziwsh.intf.Param;

public class SyncColl implements InstantiatorFactory<Collection> {
	private final Bucket bucket;

	public SyncColl(@Param("bucket") Bucket bucket) {
		this.bucket = bucket;
	}

	@Override
	public Collection create() {
		return bucket.defaultCollection();
	}
}
