/*
 * Entry point for AWS Lambda: every request, checkpoint and restore callback is forwarded to one
 * static AWSTestableHandler. That handler reads configuration from /tmp/configs and uses the live
 * process environment. Because the field initializer runs before the static block, the handler
 * exists before the block registers Bouncy Castle and initializes it with fixed /tmp directories.
 * All of this happens once per class load, not once per request.
 */
package org.rallavan.server.main.aws;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestHandler;

import java.io.File;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.crac.Resource;

public class AWSHandler implements RequestHandler<AWSLambdaProxyRequest, AWSLambdaProxyResponse>, Resource {
	/**
	 * Static, so a single handler instance serves every request that runs in this class loader.
	 */
	private static AWSTestableHandler handler = new AWSTestableHandler(null, new AWSLiveEnvironment(), new File("/tmp/configs"));
    static {
        Security.addProvider(new BouncyCastleProvider());
        handler.initialize("solibs.staging.example", new File("/tmp/solibs"), new File("/tmp/modules/javafx"));
    }

	@Override
	public AWSLambdaProxyResponse handleRequest(AWSLambdaProxyRequest request, Context context) {
		return handler.handleRequest(request, context);
	}

	@Override
	public void afterRestore(org.crac.Context<? extends Resource> context) throws Exception {
		handler.afterRestore(context);
	}

	@Override
	public void beforeCheckpoint(org.crac.Context<? extends Resource> context) throws Exception {
		handler.beforeCheckpoint(context);
	}

}
