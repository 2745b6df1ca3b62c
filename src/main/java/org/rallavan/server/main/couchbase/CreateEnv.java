/*
 * Factory that builds a Couchbase cluster environment with DNS SRV lookup off, fail-fast retries
 * and an optional network resolution.
 */
package org.rallavan.server.main.couchbase;

import com.couchbase.client.core.env.IoConfig;
import com.couchbase.client.core.env.NetworkResolution;
import com.couchbase.client.core.retry.FailFastRetryStrategy;
import com.couchbase.client.java.env.ClusterEnvironment;

import org.rallavan.server.di.InstantiatorFactory;
import org.rallavan.ziwsh.intf.Param;

public class CreateEnv implements InstantiatorFactory<ClusterEnvironment> {
	private final String resolution;

	public CreateEnv(@Param("resolution") String resolution) {
		this.resolution = resolution;
	}

	@Override
	public ClusterEnvironment create() {
		ClusterEnvironment.Builder builder = ClusterEnvironment.builder();
		IoConfig.Builder iobuilder = IoConfig.builder();
		iobuilder.enableDnsSrv(false);
		// A null or empty resolution leaves the SDK default in place; otherwise the string is
		// passed to NetworkResolution.valueOf.
		if (resolution != null && resolution.length() > 0)
			iobuilder.networkResolution(NetworkResolution.valueOf(resolution));
		builder.ioConfig(iobuilder);
		// With fail-fast, a failed operation is reported to the caller instead of being retried.
		builder.retryStrategy(FailFastRetryStrategy.INSTANCE);
		return builder.build();
	}
}
