/*
 * Starts the whole server once for the class by running RallavanMain.runUntil on a background
 * thread. It uses the shipped memory configuration with its port swapped for a free one, a
 * temporary root with three directories, an imports folder of two flim and two js files, a --user
 * and a --import-flim. The server stays up until stop completes the shared done future. Requests
 * go over HTTPS through an Apache HttpClient that trusts any certificate and skips hostname
 * checks. send returns status, body and content type, and reports a failure as status "0" with the
 * exception text, which the start loop relies on while the server is still coming up.
 */
package org.rallavan.server.main;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.rallavan.storage.memory.IMContentStorage;
import org.zinutils.utils.FileUtils;

// The shipped configuration, started by RallavanMain with --user and --import-flim, answering each handler
public class RallavanMainTest {
	/**
	 * Completing this future ends runUntil and with it the server; it is static so that every test
	 * shares the one server.
	 */
	static final CompletableFuture<Void> done = new CompletableFuture<>();
	static SSLContext trustAll;
	static CloseableHttpClient http;
	static String base;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		File root = Files.createTempDirectory("rallavan").toFile();
		File imports = new File(root, "imports");
		// imports is also created by this loop, before any file is written into it.
		for (String d : new String[] { "flascklib", "modules", "imports" })
			new File(root, d).mkdir();
		// a.flim imports b, so both packages are loaded; a later test finds packageName b at
		// entity 3 and a at entity 5.
		Files.writeString(new File(imports, "a.flim").toPath(), "import b\n");
		for (String f : new String[] { "b.flim", "a.js", "b.js" })
			Files.writeString(new File(imports, f).toPath(), "var x;\n");
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		base = "https://localhost:" + port;
		// The configuration text is read from the resource and every "18080" in it is replaced by
		// the free port; the file on disk is not changed.
		String config = FileUtils.readFile(new File("src/main/resources/rallavan-memory.json")).replace("18080", Integer.toString(port));
		trustAll = SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE).build();
		http = HttpClients.custom().setSSLContext(trustAll).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build();
		// --import-flim names the imports directory created under the temporary root above.
		new Thread(() -> RallavanMain.runUntil(done, null, "--root", root.getPath(), "--config", config, "--user", "https://rallavan.localhost/alice", "--import-flim", "imports")).start();
		// Polls /dump every 100 ms, up to 100 times (about ten seconds), until package a appears.
		// While the server is not yet listening, send returns "0" and the exception text instead
		// of throwing, so the loop keeps waiting.
		for (int i=0;i<100 && !send("GET", "/dump", null)[1].contains("packages/a/");i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stop() {
		done.complete(null);
	}

	static String[] send(String method, String path, String body, String... headers) {
		// Host defaults to rallavan.localhost; setHeader in the loop below replaces it when a test
		// passes its own Host.
		RequestBuilder rb = RequestBuilder.create(method).setUri(base + path).addHeader("Host", "rallavan.localhost");
		// headers must hold name and value pairs in turn.
		for (int i=0;i<headers.length;i+=2)
			rb.setHeader(headers[i], headers[i+1]);
		if (body != null)
			rb.setEntity(new ByteArrayEntity(body.getBytes()));
		HttpUriRequest req = rb.build();
		try (var resp = http.execute(req)) {
			String ct = resp.getEntity() == null || resp.getEntity().getContentType() == null ? "" : resp.getEntity().getContentType().getValue();
			// The body is read as ISO-8859-1 so each byte becomes exactly one char; the zip test
			// turns it back into the same bytes with that charset.
			return new String[] { Integer.toString(resp.getStatusLine().getStatusCode()), resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity(), "ISO-8859-1"), ct };
		} catch (Exception ex) {
			return new String[] { "0", ex.toString(), "" };
		}
	}

	@Test
	public void indexShowsTheTokenAndRemote() {
		// Both the cookie's token and the X-Rallavan-Host value must appear in the index page.
		String[] r = send("GET", "/", null, "Cookie", "token=tok42", "X-Rallavan-Host", "wss://far");
		assertTrue(r[1], r[0].equals("200") && r[1].contains("tok42") && r[1].contains("wss://far"));
		assertEquals("405", send("POST", "/", null)[0]);
	}

	@Test
	public void completeDomainNeedsARallavanHostAndAPendingId() {
		// A missing pending parameter gives 400. A Host of plain localhost instead of
		// rallavan.localhost also gives 400. With both present, the page is served but reports
		// that the domain could not be created.
		assertEquals("400", send("GET", "/completeDomain", null)[0]);
		assertEquals("400", send("GET", "/completeDomain?pending=p1", null, "Host", "localhost")[0]);
		String[] r = send("GET", "/completeDomain?pending=p1", null);
		assertTrue(r[1], r[0].equals("200") && r[1].contains("could not be created"));
	}

	@Test
	public void deliverContentStoresAndReturns() {
		// Content is stored under its path and served back with text/json;charset=UTF-8. An
		// unknown path gives 404, and DELETE is refused with 405.
		assertEquals("200", send("PUT", "/content/a/b.json", "{\"x\":1}")[0]);
		String[] r = send("GET", "/content/a/b.json", null);
		assertArrayEquals(new String[] { "200", "{\"x\":1}", "text/json;charset=UTF-8" }, r);
		assertEquals("404", send("GET", "/content/a/none", null)[0]);
		assertEquals("405", send("DELETE", "/content/a/b.json", null)[0]);
	}

	@Test
	public void theUserAndImportsAreMadeAtTheStart() {
		String dump = send("GET", "/dump", null)[1];
		// The --user URL is URL-encoded into the credential id, so its : and / appear as %3A and
		// %2F.
		assertTrue(dump, dump.contains("zin security://cross.domain/credential/https%3A%2F%2Frallavan.localhost%2Falice"));
		// 7 equals the length of the "var x;\n" text written for a.js.
		assertTrue(dump, dump.contains("content packages/a/") && dump.contains("/js/a.js: 7"));
		// Entity 3 holds package b and entity 5 package a, so b, which a imports, is stored before
		// a.
		assertTrue(send("GET", "/object?type=data&path=/entity/3", null)[1].contains("\"packageName\":\"b\""));
		assertTrue(send("GET", "/object?type=data&path=/entity/5", null)[1].contains("\"packageName\":\"a\""));
		assertTrue(send("GET", "/object?type=rallavan&path=/domain", null)[1].contains("\"name\":\"localhost\""));
		// An object path that does not exist answers 404.
		assertEquals("404", send("GET", "/object?type=rallavan&path=/nothing", null)[0]);
	}

	@Test
	public void zipContentsHoldsTheStoreAndFillsItAgain() throws Exception {
		String[] r = send("GET", "/zip", null);
		boolean found = false;
		// Turning the body back into bytes with ISO-8859-1, the charset it was read with, restores
		// the zip data exactly.
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(r[1].getBytes("ISO-8859-1")))) {
			for (ZipEntry e; (e = zis.getNextEntry()) != null; )
				found |= e.getName().equals("zin/rallavan://localhost/domain");
		}
		assertTrue(found);
		File zip = File.createTempFile("store", ".zip");
		Files.write(zip.toPath(), r[1].getBytes("ISO-8859-1"));
		// A new IMContentStorage built while this property is set must contain the packages/a/
		// keys from the zip. The property is cleared in finally so that no later store picks it
		// up.
		System.setProperty("org.rallavan.memory.zip", zip.getPath());
		try {
			assertTrue(new IMContentStorage("x", new JSONArray()).allKeys().stream().anyMatch(k -> k.startsWith("packages/a/")));
		} finally {
			System.clearProperty("org.rallavan.memory.zip");
		}
	}

	@Test
	public void fakeLoginGivesATokenForAUserAndTheWebSocketOpensWithIt() throws Exception {
		// No body gives 400 and an unknown cred gives 401. The cred of the --user gets JSON with a
		// token and a secret, and the token ends with the domain .localhost.
		assertEquals("400", send("POST", "/login", null)[0]);
		assertEquals("401", send("POST", "/login", "cred=nobody", "Content-Type", "application/x-www-form-urlencoded")[0]);
		String[] r = send("POST", "/login", "cred=https://rallavan.localhost/alice", "Content-Type", "application/x-www-form-urlencoded");
		JSONObject jo = new JSONObject(r[1]);
		assertTrue(jo.getString("token").endsWith(".localhost"));
		// With the right secret the socket stays open; with a wrong one it closes with 1008 and a
		// reason naming the token.
		assertEquals("open", ws(jo.getString("token"), jo.getString("secret")));
		assertEquals("1008 invalid secret for token " + jo.getString("token"), ws(jo.getString("token"), "wrong"));
	}

	private String ws(String token, String secret) throws Exception {
		CompletableFuture<String> closed = new CompletableFuture<>();
		// Sends the token and secret as headers to /wsapi over wss, trusting any certificate just
		// as the HTTP client does.
		WebSocket ws = HttpClient.newBuilder().sslContext(trustAll).build().newWebSocketBuilder().header("X-RALLAVAN-TOKEN", token).header("X-RALLAVAN-SECRET", secret)
			.buildAsync(URI.create("wss://localhost:" + port + "/wsapi"), new WebSocket.Listener() {
				public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
					closed.complete(code + " " + reason);
					return null;
				}
			}).get(5, TimeUnit.SECONDS);
		// A close within one second is returned as its code and reason. If none comes, the socket
		// counts as open and is aborted so it does not outlive the check.
		try {
			return closed.get(1, TimeUnit.SECONDS);
		} catch (java.util.concurrent.TimeoutException ex) {
			ws.abort();
			return "open";
		}
	}
}
