package org.rallavan.compiler.upload;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.ssl.SSLContextBuilder;
import org.codehaus.jettison.json.JSONObject;
import org.flasck.flas.Configuration;
import org.flasck.flas.errors.ErrorResult;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.rallavan.compiler.options.RallavanOptions;
import org.rallavan.server.main.RallavanMain;
import org.zinutils.exceptions.InvalidUsageException;
import org.zinutils.exceptions.RallavanHttpException;

import rallavancloud.RallavanCloud;

// uploads to the stand-in Rallavan cloud (RallavanMain with its ContentStore and Uploader services), trusting its self-signed certificate
public class UploaderTest {
	static final CompletableFuture<Void> done = new CompletableFuture<>();
	static SSLContext wasDefault;
	static String home, base;
	static File tmp;

	@BeforeClass
	public static void start() throws Exception {
		tmp = Files.createTempDirectory("uploader").toFile();
		int port;
		// A port found by opening and closing socket 0 is handed to the server.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		base = "https://localhost:" + port;
		new File(tmp, "flascklib").mkdir();
		new File(tmp, "modules").mkdir();
		String[] args = RallavanCloud.arguments(new String[] { "--root", tmp.getPath(), "--user", "https://rallavan.localhost/alice" });
		// The second argument carries port 18080; it is swapped for the free port.
		args[1] = args[1].replace("18080", Integer.toString(port));
		// The server runs on its own thread until done completes in stop.
		new Thread(() -> RallavanMain.runUntil(done, null, args)).start();
		wasDefault = SSLContext.getDefault();
		// A trust-all default SSLContext lets the HTTP clients accept the self-signed certificate.
		// stop restores the old one.
		SSLContext.setDefault(SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE).build());
		HttpAnswer login = null;
		// The server is polled for a login up to 100 times, 100 ms apart (about 10 seconds), while
		// it starts. Errors before it is up are ignored.
		for (int i=0;i<100 && (login == null || !login.isLoggedIn());i++) {
			Thread.sleep(100);
			HttpPost post = new HttpPost(base + "/login");
			post.setEntity(new StringEntity("cred=https://rallavan.localhost/alice", org.apache.http.entity.ContentType.APPLICATION_FORM_URLENCODED));
			try {
				login = new HttpClientExecutor().exec(post);
			} catch (Exception ex) {
			}
		}
		home = System.getProperty("user.home");
		// user.home points at tmp so the token written to .zintok is found there. stop restores
		// it.
		System.setProperty("user.home", tmp.getPath());
		Files.write(new File(tmp, ".zintok").toPath(), get(login));
	}

	@AfterClass
	public static void stop() {
		done.complete(null);
		SSLContext.setDefault(wasDefault);
		System.setProperty("user.home", home);
	}

	private static byte[] get(HttpAnswer a) throws Exception {
		java.io.ByteArrayOutputStream bs = new java.io.ByteArrayOutputStream();
		a.writeTo(bs);
		return bs.toByteArray();
	}

	private static String get(String path) throws Exception {
		HttpAnswer a = new HttpClientExecutor().exec(new HttpGet(base + path));
		a.assertSuccess();
		return new String(get(a));
	}

	@Test
	public void aFlasckLibIsUploadedFileByFile() throws Exception {
		File lib = new File(tmp, "lib");
		// skip.txt is not a .js file and must not be uploaded. Main files land at the version
		// root, while live and test keep their folder.
		for (String f : new String[] { "main/a.js", "main/skip.txt", "live/b.js", "test/c.js" }) {
			new File(lib, f).getParentFile().mkdirs();
			Files.writeString(new File(lib, f).toPath(), "// " + f);
		}
		Uploader.uploadFlasckLib(base, base.replace("https", "wss") + "/wsapi", lib);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The version is today's date in UTC as yyyyMMdd.
		String v = sdf.format(new Date()), at = "packages/js/runtime/" + v;
		assertEquals("// main/a.js", get("/content/" + at + "/a.js"));
		assertEquals("// live/b.js", get("/content/" + at + "/live/b.js"));
		assertEquals("// test/c.js", get("/content/" + at + "/test/c.js"));
		JSONObject rec = new JSONObject(get("/content/uploads/flascklib/" + v + ".json"));
		// Jettison writes "/" as "\/", which is undone before comparing. Only main files are
		// listed under "main".
		assertEquals("[\"" + at + "/a.js\"]", rec.getJSONArray("main").toString().replace("\\/", "/"));
		assertFalse(get("/dump").contains("skip"));
	}

	@Test
	public void aLibraryFileTheServerRefusesStopsTheUpload() throws Exception {
		File lib = new File(tmp, "refused");
		new File(lib, "main").mkdirs();
		Files.writeString(new File(lib, "main/r.js").toPath(), "// r");
		try (Uploader u = new Uploader()) {
			// Only PUTs are refused with 507 "full"; every other request reaches the server, so
			// connecting still works.
			u.setHttpClient(req -> req instanceof HttpPut ? new HttpAnswer(507, "full".getBytes()) : new HttpClientExecutor().exec(req));
			// makeConnection is not public, so it is called by reflection to connect without going
			// through uploadFlasckLib's own setup.
			Method connect = Uploader.class.getDeclaredMethod("makeConnection", String.class, String.class);
			connect.setAccessible(true);
			connect.invoke(u, base, base.replace("https", "wss") + "/wsapi");
			// A refused file ends the upload with the status and body as "HTTP 507: full".
			assertEquals("HTTP 507: full", assertThrows(RallavanHttpException.class, () -> u.uploadFlasckLib(lib, true)).getMessage());
		}
	}

	@Test
	public void aRefusedConnectionIsReported() throws Exception {
		RallavanOptions opts = new RallavanOptions();
		// Nothing listens on port 1, so connecting fails. complete reports this through errors
		// instead of throwing.
		opts.rallavan = "https://localhost:1";
		ErrorResult errors = new ErrorResult();
		new Uploader().complete(errors, new Configuration(List.of(opts)), List.of(), null, List::of);
		assertTrue(errors.singleString(), errors.singleString().contains("Could not connect to Rallavan at https://localhost:1"));
	}

	@Test(expected = InvalidUsageException.class)
	public void tooFewArgumentsGiveTheUsage() throws Exception {
		// --flascklib with only the server URL is too few arguments.
		Uploader.main(new String[] { "--flascklib", base });
	}
}
