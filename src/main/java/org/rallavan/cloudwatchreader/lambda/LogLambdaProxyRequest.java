/*
 * Bean holding the two string inputs, since and env, which the handler checks for null before use.
 */
package org.rallavan.cloudwatchreader.lambda;

public class LogLambdaProxyRequest {
	private String since;
	private String env;

	public void setSince(String since) {
		this.since = since;
	}
	public void setEnv(String env) {
		this.env = env;
	}
	public String getSince() {
		return since;
	}
	public String getEnv() {
		return env;
	}
}
