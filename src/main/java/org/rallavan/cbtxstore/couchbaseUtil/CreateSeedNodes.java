/*
 * Turns a comma-separated server string into a set of Couchbase seed nodes, then connects to the
 * cluster with the given user, password and environment.
 */
package org.rallavan.cbtxstore.couchbaseUtil;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import com.couchbase.client.core.env.SeedNode;
import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.ClusterOptions;
import com.couchbase.client.java.env.ClusterEnvironment;

/** Connects to the cluster whose nodes are given as "host[:kvPort[:managerPort]]", separated by commas */
public class CreateSeedNodes {
	public static Cluster create(ClusterEnvironment env, String server, String user, String password) {
		Set<SeedNode> nodes = new HashSet<>();
		for (String s : server.split(",")) {
			String[] hp = s.trim().split(":");
			// For "a:11210, b" this makes node a with KV port 11210 and node b with no ports set.
			// A port that is not a number throws NumberFormatException.
			nodes.add(SeedNode.create(hp[0], port(hp, 1), port(hp, 2)));
		}
		return Cluster.connect(nodes, ClusterOptions.clusterOptions(user, password).environment(env));
	}

	private static Optional<Integer> port(String[] hp, int i) {
		return hp.length > i ? Optional.of(Integer.valueOf(hp[i])) : Optional.empty();
	}
}
