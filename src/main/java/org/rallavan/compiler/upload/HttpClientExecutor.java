/*
 * Runs each request on a new Apache HttpClient built with the JVM's default SSL context. The whole
 * body is read into an HttpAnswer, and then the client and response are closed.
 */
package org.rallavan.compiler.upload;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

// runs requests with Apache HttpClient, trusting what the JVM's default SSL context trusts (as the WebSocket does)
public class HttpClientExecutor implements HttpExecutor {
	@Override
	public HttpAnswer exec(HttpUriRequest req) throws ClientProtocolException, IOException {
		try (CloseableHttpClient cli = HttpClients.custom().setSSLContext(SSLContext.getDefault()).build(); CloseableHttpResponse resp = cli.execute(req)) {
			// A response with no entity gives an empty body, not null.
			return new HttpAnswer(resp.getStatusLine().getStatusCode(), resp.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(resp.getEntity()));
		} catch (NoSuchAlgorithmException ex) {
			throw new IOException(ex);
		}
	}
}
