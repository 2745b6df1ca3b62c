/*
 * Wires a ServerEnvironment with in-memory storage, content store and transactions, and stores a
 * domain and one application assembly under two names. It then serves RallavanAssembler and
 * IndexHandler over a GrizzlyTDAServer and checks the raw HTTP responses for pages, package files,
 * redirects and errors.
 */
package org.rallavan.flasckAssembler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jettison.json.JSONArray;
import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.container.FLASBroker;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.rallavan.common.ZiIdURLFactory;
import org.rallavan.core.fl.JVMDomain;
import org.rallavan.coreimpl.RallavanClassLoader;
import org.rallavan.coreimpl.ServerEnvironment;
import org.rallavan.deployment.fl.JVMApplicationAssembly;
import org.rallavan.deployment.fl.JVMPackageInfo;
import org.rallavan.flasckAssembler.sources.TDAStorageAssemblerSourceProvider;
import org.rallavan.server.grizzly.GrizzlyTDAServer;
import org.rallavan.server.main.cardviewer.IndexHandler;
import org.rallavan.server.path.SimplePathTree;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.storage.memory.IMContentStorage;
import org.rallavan.storage.memory.IMStorage;
import org.rallavan.storage.memory.IMTxManager;
import org.rallavan.storage.memory.MemoryZiidProvider;
import org.rallavan.tdastore.support.UOWExecutorJVM;
import org.rallavan.ziwsh.jvm.UUIDHandlerNameProvider;

public class RallavanAssemblerTest {
	/**
	 * One pool of five threads serves as both executors given to UOWExecutorJVM.
	 */
	private final ExecutorService exec = Executors.newFixedThreadPool(5);
	private final ServerEnvironment env = new ServerEnvironment();
	private final ZiIdURLFactory factory = new ZiIdURLFactory(new MemoryZiidProvider());
	private GrizzlyTDAServer server;
	private int port;

	@Before
	public void setup() throws Exception {
		// The environment's services are provided before IMStorage and IMTxManager are made from
		// it. The loader goes to both storage and environment.
		env.provideBroker(new FLASBroker(env));
		env.provideUOWExec(new UOWExecutorJVM(exec, exec));
		env.provideNameProvider(new UUIDHandlerNameProvider());
		IMStorage storage = new IMStorage(env);
		IMContentStorage cs = new IMContentStorage("http://cs.example/", new JSONArray());
		RallavanClassLoader zcl = new RallavanClassLoader(getClass().getClassLoader(), cs);
		storage.provideLoader(zcl);
		env.provideLoader(zcl);
		// The transaction manager takes the storage, the content store and the UOW executor
		// already in env, so it comes last.
		IMTxManager txmgr = new IMTxManager(env, storage, cs, env.getUOWExec(), "test", 0);
		env.provideTxMgr(txmgr);

		FLEvalContext cx = (FLEvalContext) env.newContext();
		// A domain object stored for example.com is what lets a request's Host header resolve.
		// Hosts with no such entry fail, as the last test shows.
		storage.shove(cx, factory.unique("rallavan", "example.com", "domain"), new JVMDomain(cx));
		JVMPackageInfo pi = new JVMPackageInfo(cx);
		// Each field holds what cs.store returned for that file, so the package lists its script,
		// stylesheet and asset by their stored entries.
		pi.set("javascript", List.of(cs.store("packages/p/app.js", "var x = 1;".getBytes(), "text/javascript")));
		pi.set("css", List.of(cs.store("packages/p/app.css", "body {}".getBytes(), "text/css")));
		pi.set("assets", List.of(cs.store("packages/p/logo.png", new byte[] { 1 }, "image/png")));
		JVMApplicationAssembly aa = new JVMApplicationAssembly(cx);
		aa.set("packages", List.of(pi));
		storage.shove(cx, factory.simple("assembler", "example.com", "assembly", "myapp"), aa);
		// The same assembly is stored as "card", which is the app the card viewer serves.
		storage.shove(cx, factory.simple("assembler", "example.com", "assembly", "card"), aa);

		// Opening a socket on port 0 learns a free port. The socket is closed so the server can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		TDAStorageAssemblerSourceProvider source = new TDAStorageAssemblerSourceProvider(factory);
		SimplePathTree<RequestProcessor> tree = new SimplePathTree<>();
		// {app} in the path names the assembly to look up. A factory makes each handler.
		tree.add("/app/{app}", c -> new RallavanAssembler(txmgr, factory, source, "https://r.example", "wss://r.example/ws"));
		tree.add("/card", c -> new IndexHandler(txmgr, factory, source, "https://r.example", "wss://r.example/ws"));
		server = new GrizzlyTDAServer(port);
		server.httpMappingTree(tree);
		server.start();
	}

	@After
	public void stop() {
		server.stop();
		exec.shutdownNow();
	}

	private String get(String domain, String path) throws Exception {
		try (Socket s = new Socket("localhost", port)) {
			// HTTP/1.0 makes the server close the connection after replying, so readAllBytes
			// returns the whole response. The Host is "rallavan." plus the domain under test.
			s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: rallavan." + domain + "\r\n\r\n").getBytes());
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void anAppGivesItsPageAndItsPackages() throws Exception {
		String page = get("example.com", "/app/myapp");
		assertTrue(page, page.startsWith("HTTP/1.1 200") && page.contains("Content-Type: text/html"));
		// The stylesheet link comes before the script tag, and both are served under the app's own
		// path.
		assertTrue(page, page.contains("<link rel='stylesheet' href='/app/myapp/packages/p/app.css'>\n<script src='/app/myapp/packages/p/app.js'></script>"));
		assertTrue(page, page.contains("appl.securityModule = new RallavanSecurityModule();\n") && page.contains("const rallavanServer = 'wss://r.example/ws'\n"));
		String js = get("example.com", "/app/myapp/packages/p/app.js");
		// Script and CSS files are served inline, so the body is the exact stored text after the
		// blank line.
		assertTrue(js, js.startsWith("HTTP/1.1 200") && js.contains("Content-Type: text/javascript") && js.endsWith("\r\n\r\nvar x = 1;"));
		String css = get("example.com", "/app/myapp/packages/p/app.css");
		assertTrue(css, css.contains("Content-Type: text/css") && css.endsWith("\r\n\r\nbody {}"));
		String asset = get("example.com", "/app/myapp/packages/p/logo.png");
		// An asset is not served inline. It is a 302 to its content store location.
		assertTrue(asset, asset.startsWith("HTTP/1.1 302") && asset.contains("Location: http://cs.example/packages/p/logo.png"));
		// A file the package does not list gives 404.
		assertTrue(get("example.com", "/app/myapp/packages/p/none.js").startsWith("HTTP/1.1 404"));
	}

	@Test
	public void theCardViewerGivesThePageOfTheCardAppOfTheRequestsDomain() throws Exception {
		String page = get("example.com", "/card");
		assertTrue(page, page.startsWith("HTTP/1.1 200") && page.contains("<script src='/app/card/packages/p/app.js'></script>"));
	}

	@Test
	public void anUnknownAppIs404AndAnUnknownDomain500WithTheError() throws Exception {
		assertTrue(get("example.com", "/app/other").startsWith("HTTP/1.1 404"));
		String resp = get("nowhere.com", "/app/myapp");
		// An unknown Host domain gives a 500 whose body contains the error text.
		assertTrue(resp, resp.startsWith("HTTP/1.1 500") && resp.contains("There is no domain nowhere.com"));
	}
}
