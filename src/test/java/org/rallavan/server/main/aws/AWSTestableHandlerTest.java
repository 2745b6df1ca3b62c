package org.rallavan.server.main.aws;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.amazonaws.services.lambda.runtime.Context;
import com.sun.net.httpserver.HttpServer;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import standin.ApiGatewayStandIn;
import standin.S3StandIn;

// AWSTestableHandler against the S3 and API Gateway stand-ins (the latter on 443, as the responder addresses the event's domainName)
public class AWSTestableHandlerTest {
	static File tmp;
	static HttpServer s3, apigw;
	static AWSTestableHandler handler;
	/**
	 * Each property pairs by index with a value in vals in start, and stop clears the same list.
	 */
	static final String[] props = { "aws.endpointUrlS3", "aws.region", "aws.accessKeyId", "aws.secretAccessKey", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword" };
	/**
	 * A proxy Context whose every method answers "lambda-req-1", so String getters such as
	 * getAwsRequestId return that string.
	 */
	static final Context cx = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class }, (p, m, a) -> "lambda-req-1");

	@BeforeClass
	public static void start() throws Exception {
		tmp = Files.createTempDirectory("awstest").toFile();
		File ks = new File(tmp, "wsapi.p12"), solibs = new File(tmp, "solibs-bucket");
		assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "wsapi", "-keyalg", "RSA",
			"-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1", "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "changeit").start().waitFor());
		solibs.mkdirs();
		Files.writeString(new File(solibs, "libx.so").toPath(), "so");
		Files.writeString(new File(solibs, "fx.jar").toPath(), "jar");
		// notes.txt shows that only the .so and .jar files are copied out, which the first test
		// checks.
		Files.writeString(new File(solibs, "notes.txt").toPath(), "no");
		s3 = S3StandIn.start(0, Map.of("config", new File("src/main/resources/aws"), "solibs", solibs));
		apigw = ApiGatewayStandIn.start(443, ks, new File(tmp, "apigw"));
		// The SDK endpoint uses the S3 server's actual port; the access key and secret key are
		// both "x".
		String[] vals = { "http://127.0.0.1:" + s3.getAddress().getPort(), "us-east-1", "x", "x", ks.getPath(), "changeit" };
		for (int i=0;i<props.length;i++)
			System.setProperty(props[i], vals[i]);
		// Reads args.json from the config bucket with stage dev and mappings aws; the first test
		// expects configs/aws-dev.json to exist after this.
		handler = handler(Map.of("CONFIG_BUCKET", "config", "CONFIG_ARGS_KEY", "args.json", "CONFIG_STAGE", "dev", "CONFIG_USE_MAPPINGS", "aws"));
		// Copies the libraries out of the solibs bucket: .so files go to tmp/solibs and .jar files
		// to tmp/jfx.
		handler.initialize("solibs", new File(tmp, "solibs"), new File(tmp, "jfx"));
	}

	static AWSTestableHandler handler(Map<String, String> vars) {
		// vars::get acts as the environment, so a variable not in the map reads as null;
		// configurations are written under tmp/configs.
		return new AWSTestableHandler(StaticCredentialsProvider.create(AwsBasicCredentials.create("x", "x")), vars::get, new File(tmp, "configs"));
	}

	@AfterClass
	public static void stop() {
		handler.close();
		s3.stop(0);
		apigw.stop(0);
		for (String p : props)
			System.clearProperty(p);
	}

	static AWSLambdaProxyResponse send(String method, String path, String body, Map<String, Object> context, String... headers) {
		AWSLambdaProxyRequest req = new AWSLambdaProxyRequest();
		req.setHttpMethod(method);
		req.setPath(path);
		req.setBody(body);
		// Each header gets a one-item list, the shape that multiValueHeaders expects.
		Map<String, List<String>> hs = new TreeMap<>();
		for (int i=0;i<headers.length;i+=2)
			hs.put(headers[i], List.of(headers[i+1]));
		req.setMultiValueHeaders(hs);
		req.setRequestContext(context);
		return handler.handleRequest(req, cx);
	}

	static AWSLambdaProxyResponse http(String method, String path, String body, String... headers) {
		// The login token checked later ends with the .example.test taken from this domainName.
		return send(method, path, body, Map.of("httpMethod", method, "domainName", "rallavan.example.test"), headers);
	}

	static AWSLambdaProxyResponse ws(String route, String body, String... headers) {
		return send(null, null, body, Map.of("routeKey", route, "connectionId", "c1", "domainName", "127.0.0.1", "stage", "dev"), headers);
	}

	static JSONObject login() throws Exception {
		// The cred is sent URL-encoded as form data; the reply is JSON holding a token and a
		// secret.
		AWSLambdaProxyResponse r = http("POST", "/fakelogin", "cred=https%3A%2F%2Frallavan.example.test%2Ffred", "Content-Type", "application/x-www-form-urlencoded");
		assertEquals(200, r.getStatusCode());
		return new JSONObject(r.getBody());
	}

	@Test
	public void theConfigurationAndLibrariesComeFromS3AndHttpIsServed() throws Exception {
		assertTrue(new File(tmp, "configs/aws-dev.json").isFile());
		assertTrue(new File(tmp, "solibs/libx.so").isFile());
		assertTrue(new File(tmp, "jfx/fx.jar").isFile());
		assertFalse(new File(tmp, "solibs/notes.txt").exists());
		assertTrue(http("GET", "/", null).getBody().contains("<h1>Rallavan</h1>"));
		assertTrue(login().getString("token").endsWith(".example.test"));
		assertEquals(200, http("PUT", "/content/a/b.json", "{\"x\": 1}").getStatusCode());
		AWSLambdaProxyResponse got = http("GET", "/content/a/b.json", null);
		// Content comes back Base64-encoded in the proxy response body, so it is decoded before
		// comparing.
		assertEquals("{\"x\": 1}", new String(Base64.getDecoder().decode(got.getBody())));
	}

	@Test
	public void aWebSocketMessageCallsAServiceWhoseReplyGoesToTheManagementAPI() throws Exception {
		JSONObject tok = login();
		assertEquals(200, ws("$connect", null, "X-Rallavan-Token", tok.getString("token"), "X-Rallavan-Secret", tok.getString("secret")).getStatusCode());
		// The invoke names handler h9. The service's success callback for it is posted back to
		// connection c1, which received.log then shows.
		ws("$default", "{\"action\":\"invoke\",\"contract\":\"org.rallavan.DataStore\",\"method\":\"attachSecondaryKeyset\",\"args\":[\"data://example.test/arena/t\",\"org.rallavan.DomainKey\",{\"_handler\":\"h9\",\"_contracts\":[]}]}");
		ws("$disconnect", null);
		// Each logged line is the HTTP method, the connection id and the JSON body, ending in a
		// newline.
		assertEquals("POST c1 {\"action\":\"handler\",\"handler\":\"h9\",\"contract\":\"org.rallavan.ziwsh.intf.IdempotentHandler\",\"method\":\"success\",\"args\":[]}\n",
			Files.readString(new File(tmp, "apigw/received.log").toPath()));
	}

	@Test
	public void theListenerAndResponderLogNeitherTokenNorSecret() throws Exception {
		JSONObject tok = login();
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.err is swapped for a buffer during one $connect so the listener and responder
		// lines can be scanned; finally restores it even if send throws.
		System.setErr(new PrintStream(log, true));
		try {
			send(null, null, null, Map.of("routeKey", "$connect", "connectionId", "c3", "domainName", "127.0.0.1", "stage", "dev"), "X-Rallavan-Token", tok.getString("token"), "X-Rallavan-Secret", tok.getString("secret"));
		} finally {
			System.setErr(err);
		}
		// The header name does appear in the log, which proves the scan sees listener output; yet
		// no listener or responder line may hold the token or secret value.
		assertTrue(log.toString().contains("ZiwshAWSListener - have received header X-Rallavan-Secret"));
		for (String l : log.toString().split("\n"))
			if (l.matches(".* (ZiwshAWSListener|AWSResponder) - .*"))
				assertFalse(l, l.contains(tok.getString("secret")) || l.contains(tok.getString("token")));
	}

	@Test
	public void eachSendClosesItsClientAndConnection() throws Exception {
		AWSResponder r = new AWSResponder(URI.create("wsconn://127.0.0.1/c2/127.0.0.1/dev"));
		r.send("{}");
		// Counts open file descriptors through /proc/self/fd, which exists on Linux. Ten more
		// sends must leave fewer than ten new descriptors, which would not hold if each send kept
		// its connection open.
		int fds = new File("/proc/self/fd").list().length;
		for (int i=0;i<10;i++)
			r.send("{}");
		Thread.sleep(500);
		int now = new File("/proc/self/fd").list().length;
		// received.log is removed so the websocket test that reads it sees only its own line.
		Files.delete(new File(tmp, "apigw/received.log").toPath());
		assertTrue(fds + " then " + now, now < fds + 10);
	}

	@Test
	public void everyCookieOfTheHeaderIsSeen() {
		// The token cookie is found whether it comes first or last, and whatever the other cookie
		// is called, even max-age.
		assertTrue(http("GET", "/", null, "Cookie", "theme=dark; token=abc").getBody().contains("<p id=\"token\">abc</p>"));
		assertTrue(http("GET", "/", null, "Cookie", "token=abc; max-age=x").getBody().contains("<p id=\"token\">abc</p>"));
	}

	@Test
	public void textWrittenAfterBytesIsInTheBody() throws Exception {
		AWSLambdaProxyResponse r = new AWSLambdaProxyResponse();
		// Bytes, a String and a char array written in turn all end up in one body, which is
		// Base64-encoded.
		r.write("a".getBytes(), 0, 1, null);
		r.write("b", null);
		r.write("c".toCharArray(), 0, 1, null);
		assertEquals("abc", new String(Base64.getDecoder().decode(r.getBody())));
	}

	@Test
	public void anEventWithNeitherRouteIs400() {
		// With only domainName in the context, the event is neither an HTTP request nor a
		// websocket route.
		AWSLambdaProxyResponse r = send(null, "/", null, Map.of("domainName", "rallavan.example.test"));
		assertEquals(400, r.getStatusCode());
		assertEquals("no httpMethod or routeKey", r.getBody());
	}

	@Test
	public void aMissingConfigVariableFailsInitializationAndEveryRequestIs500() {
		// Without CONFIG_BUCKET, initialize throws. The handler keeps that exception and answers
		// 500 to every later request, even an empty one.
		AWSTestableHandler bad = handler(Map.of("CONFIG_ARGS_KEY", "args.json"));
		try {
			bad.initialize("solibs", new File(tmp, "solibs"), new File(tmp, "jfx"));
			fail();
		} catch (RuntimeException ex) {
			assertEquals("Must specify CONFIG_BUCKET", bad.initializationException().getMessage());
		}
		assertEquals(500, bad.handleRequest(new AWSLambdaProxyRequest(), cx).getStatusCode());
	}
}
