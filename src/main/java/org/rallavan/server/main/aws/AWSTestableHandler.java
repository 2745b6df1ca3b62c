/*
 * Lambda request handler wrapped around an AWSTDAServer. initialize starts the server while
 * copying native libraries and jars from S3. handleRequest then passes each proxy request to the
 * server and blocks until the response is complete. Credentials, the Environment and the cache
 * directory come in through the constructor, so a caller can supply its own instead of the live
 * ones. If initialization failed, every request gets an internal-error response built from the
 * stored exception, and the server is never asked to process it.
 */
package org.rallavan.server.main.aws;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.crac.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zinutils.exceptions.WrappedException;
import org.zinutils.utils.FileUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsResponse;
import software.amazon.awssdk.services.s3.model.S3Object;

public class AWSTestableHandler implements RequestHandler<AWSLambdaProxyRequest, AWSLambdaProxyResponse> {
	/**
	 * Static, but the constructor assigns it, so each new instance reassigns it.
	 */
	private static Logger logger;
	private final AwsCredentialsProvider creds;
	private AWSTDAServer server;

	public AWSTestableHandler(AwsCredentialsProvider creds, Environment env, File cacheConfigs) {
		this.creds = creds;
		server = new AWSTDAServer(creds, env, cacheConfigs);
		logger = LoggerFactory.getLogger("tdaserver");
		FileUtils.assertDirectory(cacheConfigs);
	}

	// Starts the server and installs the libraries from S3 in parallel
	public void initialize(String bucket, File solibs, File javafx) {
		// Synchronized because both threads may add to it at once.
		List<Throwable> errs = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread t1 = new Thread(()-> {
			try {
				start();
			} catch (Throwable t) {
				errs.add(t);
			}
		});
		t1.start();
		Thread t2 = new Thread(()-> {
			try {
				installSOs(bucket, solibs, javafx);
			} catch (Throwable t) {
				errs.add(t);
			}
		});
		t2.start();
		try {
			// Both threads are joined before errors are checked. Only the first error recorded is
			// rethrown.
			t1.join();
			t2.join();
			// The throw sits inside the try, so its own catch wraps it. Every failure leaves
			// initialize as a WrappedException.
			if (!errs.isEmpty())
				throw errs.get(0);
		} catch (Throwable t) {
			throw WrappedException.wrap(t);
		}
	}
	
	/**
	 * Turns the stored startup exception into a thrown one, so the initialize thread records it.
	 */
	public void start() {
		server.begin();
		if (server.initializationException() != null)
			throw WrappedException.wrap(server.initializationException());
	}


	/**
	 * Returns the number of files copied, which is 0 when everything is current.
	 */
	public int installSOs(String bucket, File todir, File jfxdir) {
		FileUtils.assertDirectory(todir);
		FileUtils.assertDirectory(jfxdir);
		Logger logger = LoggerFactory.getLogger("AWSHandler");
		S3Client s3 = S3Client.builder().credentialsProvider(creds).region(Region.US_EAST_1).build();
		int cnt = 0;
		if (todir.isDirectory()) {
			ListObjectsResponse lor = s3.listObjects(ListObjectsRequest.builder().bucket(bucket).build());
			logger.info("copying " + lor.contents().size() + " items from " + bucket + " to " + todir);
			for (S3Object f : lor.contents()) {
				// Only .so and .jar keys are copied: .so files go to todir and .jar files to
				// jfxdir, with the key as the file name.
				if (!f.key().endsWith(".so") && !f.key().endsWith(".jar"))
					continue;
				logger.info("s3 has " + f.key() + " which was updated at " + f.lastModified().toEpochMilli());
				File cto;
				if (f.key().endsWith(".so"))
					 cto = new File(todir, f.key());
				else
					cto = new File(jfxdir, f.key());
				boolean docopy;
				if (!cto.exists())
					docopy = true;
				else {
					logger.info("already have " + cto + " updated at " + cto.lastModified());
					// Copies only when S3 is strictly newer. With S3 at 5000 ms and the local file
					// at 5000 ms, the file is kept; at 4000 ms it is replaced.
					if (f.lastModified().toEpochMilli() > cto.lastModified()) {
						docopy = true;
						logger.info("replacing because s3 version is newer");
					} else
						docopy = false;
				}
				if (docopy) {
					logger.info("copying file " + f.key() + " to " + cto);
					FileUtils.copyStreamToFile(s3.getObject(GetObjectRequest.builder().bucket(bucket).key(f.key()).build()), cto);
					cnt++;
				}
			}
			logger.info("copied " + cnt + " files to " + todir);
		} else {
			logger.error("there is no directory " + todir + " to copy from " + bucket);
		}
		// The client is closed here and not in a finally block, so an exception during copying
		// skips this close.
		s3.close();
		return cnt;
	}

	@Override
	public AWSLambdaProxyResponse handleRequest(AWSLambdaProxyRequest request, Context cx) {
		try {
			// Checked before anything else, so a failed startup never reaches the server's
			// handlers.
			if (server.initializationException() != null) {
				logger.error("Error initializing server", server.initializationException());
				return AWSLambdaProxyResponse.internalError(server.initializationException());
			}
			// Passed on before processing, so transaction managers see this request's id while it
			// runs.
			server.lambdaId(cx.getAwsRequestId());
			AWSLambdaProxyResponse ret = new AWSLambdaProxyResponse();
			request.processTo(server, ret);
			logger.info("waiting for completion");
			// processTo may fill the response later; this blocks until it is complete before
			// returning it to Lambda.
			ret.waitForCompletion();
			logger.info("Response: status = " + ret.getStatusCode() + " " + ret.responseLength());
			if (logger.isDebugEnabled()) {
				logger.debug("Response text is " + ret.getBody());
			}
			return ret;
		} catch (Throwable t) {
			logger.error("Error processing request", t);
			return AWSLambdaProxyResponse.internalError(t);
		}
	}

	public Throwable initializationException() {
		return server.initializationException();
	}

	public boolean failed() {
		return server.initializationException() != null;
	}

	public void close() {
		server.destroy();
	}

	/**
	 * Both checkpoint hooks only log.
	 */
	public void beforeCheckpoint(org.crac.Context<? extends Resource> context) {
		logger.info("before checkpoint");
	}
	
	public void afterRestore(org.crac.Context<? extends Resource> context) {
		logger.info("after restore");
	}
}
