/*
 * Calls LogReaderHandler directly with a request built from since and env, and checks the status,
 * message and group list of the response it returns. The tests need the shared fixture server and
 * a writable /mnt/storage directory.
 */
package org.rallavan.cloudwatchreader.lambda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.rallavan.cloudwatchreader.StandInFixture;

public class LogReaderHandlerTest {
	@BeforeClass
	public static void standIn() throws Exception {
		StandInFixture.start();
		new File("/mnt/storage").mkdirs(); // the Lambda's mounted storage
		// If the directory cannot be made here, the tests are skipped rather than failed.
		Assume.assumeTrue(new File("/mnt/storage").isDirectory());
	}

	private static LogLambdaProxyResponse call(String since, String env) {
		LogLambdaProxyRequest req = new LogLambdaProxyRequest();
		req.setSince(since);
		req.setEnv(env);
		// The handler is given a null context, so nothing it does on these paths may rely on one.
		return new LogReaderHandler().handleRequest(req, null);
	}

	@Test
	public void sinceAndEnvAnswerTheEnvsStreams() throws Exception {
		LogLambdaProxyResponse resp = call("1000", "production");
		assertEquals(200, resp.getStatusCode());
		// Only ProductionRallavanLambda matches env production, and its single stream is p0.
		assertEquals(List.of("/aws/lambda/ProductionRallavanLambda p0"), resp.getGroups());
		// The handler also writes this file into mounted storage as part of a successful call.
		assertEquals("hello, world", Files.readString(new File("/mnt/storage/fred").toPath()));
	}

	@Test
	public void aMissingOrBadArgumentIs400() {
		assertBad(call(null, "staging"), "there is no argument 'since'");
		assertBad(call("1000", null), "there is no argument 'env'");
		// A non-numeric since comes back as the exception's own text.
		assertBad(call("soon", "staging"), "java.lang.NumberFormatException: For input string: \"soon\"");
	}

	private static void assertBad(LogLambdaProxyResponse resp, String msg) {
		assertEquals(400, resp.getStatusCode());
		assertEquals(msg, resp.getMessage());
		assertNull(resp.getGroups());
	}
}
