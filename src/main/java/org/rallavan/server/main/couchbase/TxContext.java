/*
 * Factory that creates a Couchbase Transactions object over the injected cluster with the default
 * transaction configuration; each create call builds a new instance.
 */
package org.rallavan.server.main.couchbase;

import com.couchbase.client.java.Cluster;
import com.couchbase.transactions.Transactions;
import com.couchbase.transactions.config.TransactionConfigBuilder;

import org.rallavan.server.di.InstantiatorFactory;
import org.rallavan.ziwsh.intf.Param;

public class TxContext implements InstantiatorFactory<Transactions> {
	private final Cluster cluster;

	public TxContext(@Param("cluster") Cluster cluster) {
		this.cluster = cluster;
	}

	@Override
	public Transactions create() {
		return Transactions.create(cluster, TransactionConfigBuilder.create().build());
	}
}
