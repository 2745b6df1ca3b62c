/*
 * Implements Environment by reading process environment variables through System.getenv.
 */
package org.rallavan.server.main.aws;

public class AWSLiveEnvironment implements Environment {

	@Override
	public String getenv(String key) {
		return System.getenv(key);
	}

}
