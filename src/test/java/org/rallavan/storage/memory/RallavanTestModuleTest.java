/*
 * Drives the module's natives against the "sample" data for test.com, with this test object
 * standing in as FLEnvironment, TestHelper and FLEvalContext, so `this` is passed to every call.
 * Before each test, the module is created from stubs/flastest, the data is loaded, and the test
 * waits up to 5000 ms for the shared LockingCounter to fall to zero so that work started by
 * loading is done. tm() reads the module's private "actual" field by reflection, and inst() gets
 * the test.com instance from it, so tests can reach storage, the transaction manager and the
 * delegate directly; the same RallavanTestModule is closed after each test. The broker, and a
 * second broker connected over a real WebSocket, carry DataStore calls.
 */
package org.rallavan.storage.memory;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.container.BoundVar;
import org.flasck.jvm.container.FLASBroker;
import org.flasck.jvm.container.FLEnvironment;
import org.flasck.jvm.fl.AssertFailed;
import org.flasck.jvm.fl.NotFound;
import org.flasck.jvm.fl.TestHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.rallavan.DataStore;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.fl.IdentityOnBench;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Beachhead;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.HandlerNameProvider;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.ObjectMarshalling;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.Wireable;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.zinutils.exceptions.InvalidUsageException;
import org.zinutils.sync.LockingCounter;

// the natives of RallavanTestModuleJVM on stubs/flastest/sample, as the FLAS JVM test runner calls them
public class RallavanTestModuleTest implements FLEnvironment, TestHelper, FLEvalContext {
	private static final String D = "test.com", LOBBY = "data://test.com/arena/lobby", ALICE = "data://test.com/entity/alice";
	/**
	 * Returned by getTestCounter; data() waits for it to reach zero before any test runs.
	 */
	private final LockingCounter counter = new LockingCounter();
	private final FLASBroker broker = new FLASBroker(this);
	private RallavanTestModuleJVM module;

	@Before
	public void data() throws Exception {
		module = RallavanTestModule.createJVM(this, new File("stubs/flastest"));
		module.data(this, D, "sample");
		counter.waitForZero(5000);
	}

	@After
	public void closeModule() throws Exception {
		tm().close();
	}

	@Test
	public void hasBench() throws Exception {
		module.hasBench(this, D, LOBBY, "front");
		// The lobby has a "front" bench but no "side" one (NotFound); the hall arena and the alice
		// entity cannot be checked at all (InvalidUsageException).
		assertThrows(NotFound.class, () -> module.hasBench(this, D, LOBBY, "side"));
		assertThrows(InvalidUsageException.class, () -> module.hasBench(this, D, "data://test.com/arena/hall", "front"));
		assertThrows(InvalidUsageException.class, () -> module.hasBench(this, D, ALICE, "front"));
	}

	@Test
	public void userBindsTokenAndMyFiles() throws Exception {
		module.user(this, D, "alice");
		assertNotNull(inst().getStorage().getJson("security://test.com/token/tok_alice"));
		BoundVar bv = new BoundVar();
		module.obtainDataEntry(this, D, key("my://test.com/profile/"), "flastest.Person", bv);
		assertEquals("Alice at home", ((FieldsContainerWrapper) bv.introduced()).get("name"));
	}

	@Test
	public void dump() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// dump prints to System.out, so output is captured, and the original stream is restored in
		// finally even if dump throws.
		System.setOut(new PrintStream(bos));
		try {
			module.dump(this, D);
		} finally {
			System.setOut(out);
		}
		assertTrue(bos.toString().contains(ALICE));
		assertTrue(bos.toString().contains("Links EntityBench"));
	}

	@Test
	public void hasEntityLink() throws Exception {
		module.hasEntityLink(this, D, "rallavan://test.com/bench/members", ALICE);
		assertThrows(NotFound.class, () -> module.hasEntityLink(this, D, "rallavan://test.com/bench/members", "data://test.com/entity/bob"));
	}

	@Test
	public void obtainDataEntry() throws Exception {
		// The entry comes back with "_clz" set to its type and no "_security" field; asking for
		// the wrong type fails an assertion, and an unknown entity is a usage error.
		BoundVar bv = new BoundVar("p");
		module.obtainDataEntry(this, D, ALICE, "flastest.Person", bv);
		FieldsContainerWrapper p = (FieldsContainerWrapper) bv.introduced();
		assertEquals("Alice", p.get("name"));
		assertEquals("flastest.Person", p.get("_clz"));
		assertNull(p.get("_security"));
		assertThrows(AssertFailed.class, () -> module.obtainDataEntry(this, D, ALICE, "flastest.Robot", bv));
		assertThrows(InvalidUsageException.class, () -> module.obtainDataEntry(this, D, "data://test.com/entity/carol", "flastest.Person", bv));
	}

	@Test
	public void obtainPersona() throws Exception {
		module.user(this, D, "alice");
		// The persona id is found by key prefix, and its "identity" field names the identity to
		// link.
		String pid = key("data://test.com/persona/");
		String iid = (String) ((FieldsContainerWrapper) inst().obtain(pid)).get("identity");
		CountDownLatch linked = new CountDownLatch(1);
		// Links the identity to the front bench of the lobby through storage directly, and waits
		// on the callback before asking for the persona.
		inst().getStorage().link(inst().getTxManager().newUnit(), new IdentityOnBench(ZiIdURI.fromString(iid), ZiIdURI.fromString("data://test.com/bench/lobby/front"), ZiIdURI.fromString(pid)), linked::countDown);
		assertTrue(linked.await(5, TimeUnit.SECONDS));
		BoundVar bv = new BoundVar();
		module.obtainPersona(this, D, LOBBY, "front", iid, "_rallavan.Persona", bv);
		assertEquals(pid, ((FieldsContainerWrapper) bv.introduced()).get("_id"));
		// The link is only on "front", so asking on "back" is NotFound.
		assertThrows(NotFound.class, () -> module.obtainPersona(this, D, LOBBY, "back", iid, "_rallavan.Persona", bv));
	}

	@Test
	public void attachCallsTheDataStoreAcrossTheTransport() throws Exception {
		module.user(this, D, "alice");
		module.attach(this, D, "alice");
		// The first attach of the DomainKey keyset succeeds and stores a seckeycat record;
		// repeating the same call reports failure.
		assertEquals("success", call(broker, "org.rallavan.DomainKey"));
		assertNotNull(inst().getStorage().getJson("seckeycat://test.com/arena/lobby/org.rallavan.DomainKey"));
		assertTrue(call(broker, "org.rallavan.DomainKey").startsWith("failure"));
	}

	@Test
	public void aBadSecretIsRefused() throws Exception {
		module.user(this, D, "alice");
		UnitOfWork uow = inst().getTxManager().newUnit();
		// alice's token with bob's secret: the unit ends in error instead of opening.
		inst().getDelegate().open(inst().getWebSocketFinder(), uow, D, "tok_alice.test.com", "secret_bob", new BTResponder("tok_alice.test.com"));
		uow.block();
		assertTrue(uow.getError().getMessage().contains("invalid secret"));
	}

	@Test
	public void baseportServesTheSameOverAWebSocket() throws Exception {
		module.user(this, D, "alice");
		int port;
		// Binding port 0 finds a free port, which is released at once so the module's server can
		// take it.
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		// The base port is passed five below the port the clients connect to, so this test relies
		// on the server listening five above its base.
		module.baseport(this, D, port - 5);
		Client c = new Client(port, "secret_alice");
		FLASBroker client = new FLASBroker(this);
		// The beachhead is attached after the socket is open, and onText dispatches incoming text
		// through it.
		c.bh = client.connectBeachhead("ws", c);
		assertEquals("success", call(client, "flastest.Person"));
		Client bad = new Client(port, "secret_bob");
		// The connection with the wrong secret is closed by the server, and the close reason
		// carries "invalid secret".
		assertTrue(bad.closed.await(5, TimeUnit.SECONDS));
		assertTrue(bad.reason, bad.reason.contains("invalid secret"));
	}

	/**
	 * Returns "success" or "failure <error>" from the handler, and fails the test if neither
	 * arrives within 5 seconds.
	 */
	private String call(FLASBroker from, String keyset) throws Exception {
		Answer h = new Answer();
		from.require(DataStore.class).attachSecondaryKeyset(this, new Object[] { LOBBY, keyset, h });
		assertTrue(h.latch.await(5, TimeUnit.SECONDS));
		return h.answer;
	}

	private String key(String prefix) throws Exception {
		// The first stored key with this prefix; if none matches, get() throws
		// NoSuchElementException.
		return inst().getStorage().allKeys().stream().filter(k -> k.startsWith(prefix)).findFirst().get();
	}

	private RallavanTestModule tm() throws Exception {
		Field f = RallavanTestModuleJVM.class.getDeclaredField("actual");
		f.setAccessible(true);
		return (RallavanTestModule) f.get(module);
	}

	private RallavanTestInstance inst() throws Exception {
		return tm().getRallavan(D);
	}

	public ClassLoader getLoader() { return getClass().getClassLoader(); }
	public LockingCounter getTestCounter() { return counter; }
	public ZiwshBroker getBroker() { return broker; }
	public WebSocketFinder getWebSocketFinder() { return null; }
	public HandlerNameProvider getNameProvider() { return null; }
	/**
	 * Every sub-context is this test object itself.
	 */
	public FLEvalContext bindSubContext(Object to) { return this; }
	public Wireable fromWire(ClassLoader loader, ObjectMarshalling om, Map<String, Object> fields) { return null; }

	/**
	 * answer is set before the latch counts down, so the waiting thread sees it after await
	 * returns.
	 */
	static class Answer implements IdempotentHandler {
		final CountDownLatch latch = new CountDownLatch(1);
		String answer;
		public void success(EvalContext cx) { answer = "success"; latch.countDown(); }
		public void failure(EvalContext cx, Object error) { answer = "failure " + error; latch.countDown(); }
		public Object name() { return null; }
	}

	/**
	 * A WebSocket client that sends alice's token with the given secret as headers, feeds text
	 * frames to its beachhead, and records why the server closed it.
	 */
	static class Client implements WSResponder, WebSocket.Listener {
		final CountDownLatch closed = new CountDownLatch(1);
		final WebSocket ws;
		Beachhead bh;
		String reason;

		Client(int port, String secret) throws Exception {
			ws = HttpClient.newHttpClient().newWebSocketBuilder().header("X-RALLAVAN-TOKEN", "tok_alice.test.com").header("X-RALLAVAN-SECRET", secret)
				.buildAsync(URI.create("ws://localhost:" + port + "/"), this).get(5, TimeUnit.SECONDS);
		}

		public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
			bh.dispatch(null, data.toString(), this);
			// Asks for the next message; the listener receives no further frames until request is
			// called.
			w.request(1);
			return null;
		}

		public CompletionStage<?> onClose(WebSocket w, int code, String reason) {
			this.reason = reason;
			closed.countDown();
			return null;
		}

		/**
		 * join waits until the frame is sent.
		 */
		public void send(String json) { ws.sendText(json, true).join(); }
		public URI connectionName() { return null; }
		public void close(String reason) { }
		public void setDessication(String token) { }
		public String dessicated() { return null; }
	}
}
