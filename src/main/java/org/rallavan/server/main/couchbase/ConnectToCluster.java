/*
 * Factory that connects to a Couchbase cluster through CreateSeedNodes, using the injected
 * environment and credentials.
 */
package org.rallavan.server.main.couchbase;

import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.env.ClusterEnvironment;

import org.rallavan.cbtxstore.couchbaseUtil.CreateSeedNodes;
import org.rallavan.server.di.InstantiatorFactory;
import org.rallavan.ziwsh.intf.Param;

public class ConnectToCluster implements InstantiatorFactory<Cluster> {
	private final ClusterEnvironment env;
	private final String server;
	private final String user;
	private final String password;

	public ConnectToCluster(@Param("env") ClusterEnvironment env, @Param("server") String server, @Param("user") String user, @Param("password") String password) {
		this.env = env;
		this.server = server;
		this.user = user;
		this.password = password;
		
		// Connection strings with a couchbase, couchbases, http or https scheme are refused here,
		// at construction, so a wrong server value fails while wiring rather than at the first
		// create call.
		if (server.startsWith("couchbase://") || server.startsWith("http://") || server.startsWith("couchbases://") || server.startsWith("https://")) {
			throw new RuntimeException("I was expecting a CreateSeedNodes string (qv)");
		}
	}

	@Override
	public Cluster create() {
		return CreateSeedNodes.create(env, server, user,  password);
	}
}
