// Stand-in for the maker's FLAS JVM test runner as host of RallavanTestModuleJVM: the part it touches and no more. It makes the
// FLEnvironment (a TestHelper with the test counter) and the test's context and broker, calls RallavanTestModule.createJVM(env, rootdir),
// then runs the steps of its input file in order: a native of RallavanTester with its arguments (a BoundVar for the last argument of
// obtainDataEntry/obtainPersona), "service <contract> <method> <args>" (the test's code calling a service its broker requires, with a
// handler), or "socket <port> <token> <secret> <contract> <method> <args>" (a client over the WebSocket), printing what each gives or throws.
package flastest;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.container.BoundVar;
import org.flasck.jvm.container.FLASBroker;
import org.flasck.jvm.container.FLEnvironment;
import org.flasck.jvm.fl.TestHelper;
import org.rallavan.storage.memory.RallavanTestModule;
import org.rallavan.storage.memory.RallavanTestModuleJVM;
import org.rallavan.storage.memory.RallavanTester;
import org.rallavan.ziwsh.intf.Beachhead;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.HandlerNameProvider;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.ObjectMarshalling;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.Wireable;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.zinutils.exceptions.WrappedException;
import org.zinutils.sync.LockingCounter;

public class SystemTestHost implements FLEnvironment, TestHelper {
	private final LockingCounter counter = new LockingCounter();
	private final FLASBroker broker = new FLASBroker(this);
	private final FLEvalContext cx = new TestContext(broker);

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Usage: SystemTestHost <rootdir> <steps file>");
			System.exit(1);
		}
		SystemTestHost host = new SystemTestHost();
		RallavanTestModuleJVM module = RallavanTestModule.createJVM(host, new File(args[0]));
		for (String line : Files.readAllLines(new File(args[1]).toPath())) {
			List<String> words = words(line);
			if (words.isEmpty() || words.get(0).startsWith("#"))
				continue;
			System.out.println("> " + line.trim());
			try {
				System.out.println("  " + host.step(module, words));
			} catch (Throwable t) {
				System.out.println("  throws " + unwrap(t));
			}
			host.counter.waitForZero(10000);
		}
		System.exit(0);
	}

	private String step(RallavanTestModuleJVM module, List<String> words) throws Throwable {
		String what = words.get(0);
		List<Object> args = new ArrayList<>(words.subList(1, words.size()));
		switch (what) {
		case "service":
			return call(broker, args);
		case "socket":
			return socket(args);
		}
		BoundVar bv = null;
		if (what.equals("obtainDataEntry") || what.equals("obtainPersona"))
			args.set(args.size()-1, bv = new BoundVar((String) args.get(args.size()-1)));
		for (int i=0;i<args.size();i++)
			if (args.get(i) instanceof String && ((String) args.get(i)).matches("[0-9]+"))
				args.set(i, Integer.valueOf((String) args.get(i)));
		args.add(0, cx);
		for (Method m : RallavanTester.class.getMethods()) {
			if (m.getName().equals(what)) {
				m.invoke(module, args.toArray());
				return bv == null ? "done" : "bound " + bv;
			}
		}
		return "there is no native " + what;
	}

	// the test's code: calls the service its broker requires, with a handler that says what comes back
	private String call(FLASBroker from, List<Object> args) throws Exception {
		Class<?> contract = Class.forName((String) args.get(0));
		Object svc = from.require(contract);
		PrintingHandler h = new PrintingHandler();
		List<Object> cargs = new ArrayList<>(args.subList(2, args.size()));
		cargs.add(h);
		for (Method m : contract.getMethods())
			if (m.getName().equals(args.get(1)))
				m.invoke(svc, cx, cargs.toArray());
		return h.latch.await(10, TimeUnit.SECONDS) ? h.answer : "no answer";
	}

	// a client of the WebSocket listener (baseport + 5): opens with the token headers, then makes the same call over it
	private String socket(List<Object> args) throws Exception {
		FLASBroker client = new FLASBroker(this);
		SocketResponder sr = new SocketResponder();
		WebSocket ws;
		try {
			ws = HttpClient.newHttpClient().newWebSocketBuilder().header("X-RALLAVAN-TOKEN", (String) args.get(1)).header("X-RALLAVAN-SECRET", (String) args.get(2))
				.buildAsync(URI.create("ws://localhost:" + args.get(0) + "/"), sr).get(10, TimeUnit.SECONDS);
		} catch (Exception ex) {
			return "could not open: " + unwrap(ex);
		}
		sr.ws = ws;
		sr.bh = client.connectBeachhead("socket", sr);
		if (sr.closed.await(500, TimeUnit.MILLISECONDS))
			return "closed: " + sr.closedWith;
		String ret = call(client, args.subList(3, args.size()));
		if (sr.closed.await(1, TimeUnit.SECONDS))
			ret += "; closed: " + sr.closedWith;
		ws.abort();
		return ret;
	}

	private static List<String> words(String line) {
		List<String> ret = new ArrayList<>();
		for (String w : line.trim().split("\\s+"))
			if (!w.isEmpty())
				ret.add(w);
		return ret;
	}

	private static Throwable unwrap(Throwable t) {
		while (t instanceof InvocationTargetException || (t instanceof WrappedException && t.getCause() != null) || (t.getCause() != null && t.getClass().getName().startsWith("java.util.concurrent")))
			t = t.getCause();
		return t;
	}

	@Override
	public ClassLoader getLoader() {
		return SystemTestHost.class.getClassLoader();
	}

	@Override
	public LockingCounter getTestCounter() {
		return counter;
	}

	@Override
	public ZiwshBroker getBroker() {
		return broker;
	}

	@Override
	public WebSocketFinder getWebSocketFinder() {
		return null;
	}

	@Override
	public HandlerNameProvider getNameProvider() {
		return null;
	}

	public static class PrintingHandler implements IdempotentHandler {
		final CountDownLatch latch = new CountDownLatch(1);
		String answer;

		@Override
		public void success(EvalContext cx) {
			answer = "handler: success";
			latch.countDown();
		}

		@Override
		public void failure(EvalContext cx, Object error) {
			answer = "handler: failure " + error;
			latch.countDown();
		}

		@Override
		public Object name() {
			return null;
		}
	}

	// the test's evaluation context: its broker; values are already whole
	static class TestContext implements FLEvalContext {
		private final FLASBroker broker;

		TestContext(FLASBroker broker) {
			this.broker = broker;
		}

		@Override
		public ZiwshBroker getBroker() {
			return broker;
		}

		@Override
		public Object full(Object o) {
			return o;
		}

		@Override
		public FLEvalContext bindSubContext(Object to) {
			return this;
		}

		@Override
		public Wireable fromWire(ClassLoader loader, ObjectMarshalling om, Map<String, Object> fields) {
			return null;
		}
	}

	static class SocketResponder implements WSResponder, WebSocket.Listener {
		private final StringBuilder text = new StringBuilder();
		final CountDownLatch closed = new CountDownLatch(1);
		String closedWith;
		WebSocket ws;
		Beachhead bh;

		@Override
		public void send(String json) {
			ws.sendText(json, true).join();
		}

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				String msg = text.toString();
				text.setLength(0);
				bh.dispatch(null, msg, this);
			}
			webSocket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
			closedWith = statusCode + " " + reason;
			closed.countDown();
			return null;
		}

		@Override
		public URI connectionName() {
			return null;
		}

		@Override
		public void close(String reason) {
			ws.sendClose(WebSocket.NORMAL_CLOSURE, reason);
		}

		@Override
		public void setDessication(String token) {
		}

		@Override
		public String dessicated() {
			return null;
		}

		@Override
		public String toString() {
			return "SocketResponder" + Arrays.asList(closedWith);
		}
	}
}
