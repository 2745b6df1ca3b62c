/*
 * Writes one JSON data file describing log groups, streams and events, and starts
 * CloudWatchLogsStandIn over that file. It then sets the system properties that send AWS SDK calls
 * to that server. Every test class calls start before run, and run calls Main.main with System.out
 * redirected, so callers get back whatever Main printed.
 */
package org.rallavan.cloudwatchreader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.zinutils.exceptions.CantHappenException;

import com.sun.net.httpserver.HttpServer;

import standin.CloudWatchLogsStandIn;

// Starts the CloudWatch Logs stand-in once, on a free port, over a data file written here, and points the SDK at it.
public class StandInFixture {
	/**
	 * The server stays null until the first start call. Together with the synchronized check, this
	 * means later calls from other test classes reuse the same server.
	 */
	private static HttpServer server;

	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		String empty = ""; // streams with no events, more than a page of them
		// Seven streams, e1 to e7, are added after r in /paged/a.
		for (int i=1;i<8;i++)
			empty += "," + stream("e" + i, "");
		File data = File.createTempFile("cwlogs", ".json");
		data.deleteOnExit();
		Files.writeString(data.toPath(), "{\"groups\":[{\"name\":\"/aws/lambda/StagingRallavanLambda\",\"streams\":["
			+ stream("s0", request(7200, "GET /x", "u0")) + "," + stream("s1", request(3600, "POST /y/z", "u1") + "," + request(3000, "GET /x", "u2")) + ","
			+ stream("s2", request(1200, "GET /w", "u3")) + "," + stream("s3", request(300, "PUT /v", "u4"))
			+ "]},{\"name\":\"/aws/lambda/ProductionRallavanLambda\",\"streams\":[" + stream("p0", request(600, "GET /p", "u5"))
			+ "]},{\"name\":\"/paged/a\",\"streams\":[" + stream("r", request(30, "GET /r", "u6")) + empty + "]},{\"name\":\"/paged/b\",\"streams\":[" + stream("e0", "") + "]}]}");
		// Port 0 lets the system choose a free port, and that port is read back from the server's
		// address.
		server = CloudWatchLogsStandIn.start(data, 0);
		System.setProperty("aws.endpointUrl", "http://127.0.0.1:" + server.getAddress().getPort());
		System.setProperty("aws.region", "us-east-1");
		System.setProperty("aws.accessKeyId", "test");
		System.setProperty("aws.secretAccessKey", "test");
	}

	private static String stream(String name, String events) {
		return "{\"name\":\"" + name + "\",\"events\":[" + events + "]}";
	}

	/**
	 * Each request is four events, START, HTTP, UOW and END, whose ages count down by one. The
	 * events therefore run in time order, and the RequestId ties them to the UOW name.
	 */
	private static String request(int ago, String http, String uow) {
		// The backslash is doubled so that the JSON text holds a \n escape, which the reader turns
		// back into a newline.
		return "{\"ago\":" + ago + ",\"message\":\"START RequestId: r-" + uow + "\\n\"},{\"ago\":" + (ago-1) + ",\"message\":\"HTTP handling " + http + "\\n\"},"
			+ "{\"ago\":" + (ago-2) + ",\"message\":\"Created UOW " + uow + "\\n\"},{\"ago\":" + (ago-3) + ",\"message\":\"END RequestId: r-" + uow + "\\n\"}";
	}

	// runs Main as the command line does and answers what it printed (and its usage exception)
	public static String run(String... args) {
		PrintStream was = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Autoflush is on so that every print reaches bos before it is read.
		System.setOut(new PrintStream(bos, true));
		try {
			Main.main(args);
		} catch (CantHappenException ex) {
			// Usage failures come out as a CantHappenException. Its message is appended after a
			// "thrown: " prefix, which TimeOptionsTest looks for.
			System.out.print("thrown: " + ex.getMessage());
		} finally {
			// The real System.out is restored even if Main throws something else.
			System.setOut(was);
		}
		return bos.toString();
	}
}
