/*
 * Checks how IMStorage turns stored objects into JSON and rebuilds them, and how a subscriber that
 * has been dried is reached through its connection. setup wires the same environment as the
 * storage tests, but the UOW executor runs its first kind of task inline on the calling thread,
 * and storage gets a one-connection WebSocket finder whose send appends to sent. cx is a new unit
 * from the transaction manager, used as the evaluation context for every store and probe.
 */
package org.rallavan.ziwsh.jvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jettison.json.JSONArray;
import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.container.FLASBroker;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.fl.JVMArena;
import org.rallavan.core.fl.JVMBench;
import org.rallavan.coreimpl.RallavanClassLoader;
import org.rallavan.coreimpl.ServerEnvironment;
import org.rallavan.storage.memory.IMContentStorage;
import org.rallavan.storage.memory.IMStorage;
import org.rallavan.storage.memory.IMTxManager;
import org.rallavan.tdastore.support.UOWExecutorJVM;
import org.rallavan.ziwsh.intf.Beachhead;
import org.rallavan.ziwsh.intf.DessicatableHandler;
import org.rallavan.ziwsh.intf.Dessication;
import org.rallavan.ziwsh.intf.EntryId;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.WebSocketFinder;

public class StoreMarshallingTest {
	public interface Changed {
		/**
		 * The contract named in the Dessication; the notify lambda casts its handler to this and
		 * calls changed, which arrives at OneConnection.send as a JSON handler message.
		 */
		void changed(FLEvalContext cx, Object[] args);
	}

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final ExecutorService exec = Executors.newFixedThreadPool(2);
	private final ServerEnvironment env = new ServerEnvironment();
	private final List<String> sent = new ArrayList<>();
	private IMStorage storage;
	private FLEvalContext cx;

	@Before
	public void setup() {
		env.provideBroker(new FLASBroker(env));
		// Runnable::run executes those tasks on the calling thread, while exec takes the others.
		env.provideUOWExec(new UOWExecutorJVM(Runnable::run, exec));
		env.provideNameProvider(new UUIDHandlerNameProvider());
		storage = new IMStorage(env);
		IMContentStorage cs = new IMContentStorage("http://localhost/", new JSONArray());
		RallavanClassLoader zcl = new RallavanClassLoader(getClass().getClassLoader(), cs);
		env.provideLoader(zcl);
		storage.provideLoader(zcl);
		storage.provideWebSocketFinder(new OneConnection());
		IMTxManager txmgr = new IMTxManager(env, storage, cs, env.getUOWExec(), "test", 0);
		env.provideTxMgr(txmgr);
		cx = (FLEvalContext) txmgr.newUnit();
	}

	@After
	public void stop() {
		exec.shutdownNow();
	}

	@Test
	public void anArenaWithItsBenchesAndFieldsIsReadBackAsItWent() throws Exception {
		JVMArena arena = new JVMArena(cx);
		arena.provideID("data://d/arena/a");
		@SuppressWarnings("unchecked")
		List<Object> benches = (List<Object>) arena.get("_benches");
		benches.add(new JVMBench(cx, ZiIdURI.fromString("data://d/bench/a/b1"), "b1"));
		arena.set("count", 4.0);
		arena.set("weight", 2.0);
		arena.set("open", true);
		arena.set("notes", new TreeMap<>(Map.of("k", "v")));
		storage.shove(cx, ZiIdURI.fromString("data://d/arena/a"), arena);
		String json = storage.getJson("data://d/arena/a");
		// The JSON starts with the class name, which is how probe knows what to rebuild.
		assertTrue(json, json.startsWith("{\"_clz\":\"org.rallavan.core.fl.JVMArena\""));

		JVMArena back = (JVMArena) storage.probe(cx, "data://d/arena/a");
		assertEquals("b1", back.bench("b1").name());
		assertEquals(JVMBench.class, back.bench("b1").getClass());
		assertEquals(4.0, back.get("count"));
		assertEquals(2.0, back.get("weight"));
		assertEquals(true, back.get("open"));
		assertEquals(Map.of("k", "v"), back.get("notes"));
		storage.shove(cx, ZiIdURI.fromString("data://d/arena/again"), back);
		// Storing the rebuilt arena gives JSON equal to the first, so a round trip loses nothing.
		assertEquals(json, storage.getJson("data://d/arena/again"));
	}

	@Test
	public void aWholeNumberInADataFileIsReadBackAsTheDoubleItWas() throws Exception {
		File dir = tmp.newFolder("data");
		new File(dir, "d").mkdir();
		// The file writes the whole number 2; it is read back as 2.0.
		Files.writeString(new File(dir, "d/p1.en").toPath(), "\ttype org.rallavan.PendingDomain\n\t\tnumber \"tries\" 2\n");
		storage.loadFrom(dir);
		assertEquals(2.0, ((FieldsContainerWrapper) storage.probe(cx, "data://d/entity/p1")).get("tries"));
	}

	@Test
	public void aStoredClassThatIsNeitherWireableNorFieldsCannotBeRemade() throws Exception {
		// A plain map whose "_clz" names String, a class the rebuild cannot use; probe must fail
		// with a message naming that class.
		storage.shove(cx, ZiIdURI.fromString("data://d/entity/x"), new TreeMap<>(Map.of("_clz", "java.lang.String")));
		try {
			storage.probe(cx, "data://d/entity/x");
			fail("remade a String");
		} catch (RuntimeException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("java.lang.String"));
		}
	}

	@Test
	public void aSubscriberIsKeptDriedAndToldThroughItsConnection() throws Exception {
		Dessication d = new Dessication("tok_fred.d", "h1", Changed.class.getName());
		// The subscriber is kept only as its dried form: token tok_fred.d, handler h1 and the
		// contract.
		storage.subscribe(null, "data://d/entity/e", new Subscriber(d));
		storage.notifySubscribers(null, "data://d/entity/e", (uow, id, h) -> ((Changed) h).changed(null, new Object[] { id, 3.0 }));
		// No one is subscribed to "other", so that lambda must never run.
		storage.notifySubscribers(null, "data://d/entity/other", (uow, id, h) -> fail("not subscribed"));
		// Exactly one message is sent, naming handler h1, the contract, the method and its
		// arguments, with 3.0 kept as a double.
		assertEquals(List.of("{\"action\":\"handler\",\"handler\":\"h1\",\"contract\":\"" + Changed.class.getName() + "\",\"method\":\"changed\",\"args\":[\"data://d/entity/e\",3.0]}"), sent);
	}

	private class Subscriber implements IdempotentHandler, DessicatableHandler {
		private final Dessication d;

		Subscriber(Dessication d) {
			this.d = d;
		}

		public Dessication _dessication() { return d; }
		public void success(EvalContext cx) {}
		public void failure(EvalContext cx, Object error) {}
		/**
		 * The handler's name is the name held in its Dessication.
		 */
		public Object name() { return d.name; }
	}

	/**
	 * One object serves as the finder, its single entry and that entry's responder, so whatever
	 * storage sends lands in sent.
	 */
	private class OneConnection implements WebSocketFinder, WebSocketFinder.Entry, WSResponder {
		public void remember(EvalContext cx, String tok, EntryId mytok, String secret, WSResponder responder) {}
		/**
		 * Only the token tok_fred.d finds a connection; any other token gets null.
		 */
		public Entry find(String tok, EntryId mytok) { return tok.equals("tok_fred.d") ? this : null; }
		public Beachhead beachhead() { return null; }
		public WSResponder responder() { return this; }
		public void dispatch(EvalContext cx, String text) {}
		public void send(String json) { sent.add(json); }
		public URI connectionName() { return null; }
		public void close(String reason) {}
		public void setDessication(String token) {}
		public String dessicated() { return "tok_fred.d"; }
	}
}
