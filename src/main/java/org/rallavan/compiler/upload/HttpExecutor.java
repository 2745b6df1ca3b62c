package org.rallavan.compiler.upload;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;

// runs an HTTP request for the Uploader (a test may give its own)
public interface HttpExecutor {
	HttpAnswer exec(HttpUriRequest req) throws ClientProtocolException, IOException;
}
