/*
 * Factory that returns the bucket named by the "bucket" parameter from the injected cluster,
 * asking the cluster afresh on each create call.
 */
package org.rallavan.server.main.couchbase;

import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.Cluster;

import org.rallavan.server.di.InstantiatorFactory;
import org.rallavan.ziwsh.intf.Param;

public class OpenBucket implements InstantiatorFactory<Bucket> {
	private final Cluster cluster;
	private final String bucketName;

	public OpenBucket(@Param("cluster") Cluster cluster, @Param("bucket") String bucketName) {
		this.cluster = cluster;
		this.bucketName = bucketName;
	}

	@Override
	public Bucket create() {
		return cluster.bucket(bucketName);
	}
}
