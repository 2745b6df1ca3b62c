/*
 * Carries calls both ways over one WebSocket connection. dispatch parses an incoming message and
 * turns each handler argument into a RemoteHandler proxy, gathered per message. It then calls
 * either the broker's service or a handler this side remembered earlier, finding the method by
 * name through reflection. Outgoing calls go through message and marshal, which store each local
 * handler argument in the handlers map under a name, so that a later handler message can find it.
 * While a unit of work is open, an Outcome keeps each RemoteHandler holding its messages, and
 * commit or rollback releases them.
 */
package org.rallavan.ziwsh.jvm;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Beachhead;
import org.rallavan.ziwsh.intf.DessicatableHandler;
import org.rallavan.ziwsh.intf.Dessication;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.HandlerNameProvider;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.zinutils.exceptions.WrappedException;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

/** One end of a ziwsh connection. Messages are JSON objects:
 * {"action":"invoke","contract":C,"method":M,"args":[...]} calls M of the service C in the broker of the side that receives it;
 * {"action":"handler","handler":H,"contract":C,"method":M,"args":[...]} calls M of the handler named H on the side that sent it.
 * An argument that is a handler goes as {"_handler":H,"_contracts":[...]}; the receiver calls it back through a proxy.
 * A call made in a unit of work answers its handlers when the unit is over: what they were told and success on commit, failure on rollback. */
public class JsonBeachhead implements Beachhead {
	private static final Logger logger = LoggerFactory.getLogger("RallavanZiwsh");
	private static final JsonFactory jf = new JsonFactory();
	/**
	 * Static, so the fallback names built in remember are unique across every beachhead in the
	 * process, even two with the same name.
	 */
	private static final AtomicInteger nextName = new AtomicInteger(0);
	private final String name;
	private final WSResponder responder;
	private final ZiwshBroker broker;
	private final HandlerNameProvider names;
	private final ClassLoader loader;
	/**
	 * Handlers sent out from here, keyed by the name they went under. Every access synchronizes on
	 * the map itself.
	 */
	private final Map<String, Object> handlers = new TreeMap<>();

	public JsonBeachhead(WebSocketFinder wsf, HandlerCreator creator, String name, WSResponder responder, ZiwshBroker broker, HandlerNameProvider names, ClassLoader loader) {
		this.name = name;
		this.responder = responder;
		this.broker = broker;
		this.names = names;
		this.loader = loader;
	}

	// send a call of a service on the far side
	public void invoke(EvalContext cx, String contract, String method, List<Object> args) {
		// Passing this makes marshal store handler arguments in this beachhead's map, where
		// dispatch looks them up when a handler message arrives.
		responder.send(message(broker, cx, "invoke", null, contract, method, args, this));
	}

	@Override
	public void dispatch(EvalContext cx, String json, WSResponder replyTo) {
		logger.info(name + " dispatching " + json);
		try {
			// nextToken moves onto the START_OBJECT that readObject needs. A message that is not
			// an object makes readObject throw, and the outer catch logs it.
			JsonParser jp = jf.createParser(json);
			jp.nextToken();
			Map<String, Object> msg = JsonExtractor.readObject(jp);
			String method = (String) msg.get("method");
			// Gets one RemoteHandler for each top-level handler argument, in argument order, so
			// the call's outcome can be reported to them. Handlers nested inside lists go to the
			// extractor instead.
			List<RemoteHandler> remotes = new ArrayList<>();
			List<Object> args = new ArrayList<>();
			// With useClz on, maps that carry _wireable or _clz are remade as objects.
			JsonExtractor extractor = new JsonExtractor(loader, true);
			// A message without args throws a NullPointerException here, before anything is
			// called; the outer catch only logs it.
			for (Object a : (List<?>) msg.get("args"))
				args.add(unmarshal(cx, extractor, a, replyTo, remotes));
			// A handler key wins over action, so a message that has both is treated as a handler
			// call.
			switch (msg.containsKey("handler") ? "handler" : (String) msg.get("action")) {
			case "invoke": {
				String contract = (String) msg.get("contract");
				Object svc = broker.service(contract);
				// Only the handler arguments hear of a missing service; with none, the message is
				// dropped without a log line.
				if (svc == null) {
					for (RemoteHandler rh : remotes)
						rh.send("failure", Arrays.asList("there is no service " + contract));
					return;
				}
				// The Outcome starts holding every handler before the service runs, so anything
				// the service tells them waits until the unit ends. The two strings match
				// Outcome's committed and rolledBack method names.
				if (cx instanceof UnitOfWork && !remotes.isEmpty()) {
					UnitOfWork uow = (UnitOfWork) cx;
					Outcome oc = new Outcome(remotes);
					Relation r = uow.relation(oc);
					r.whenCommitted("committed");
					r.whenRolledBack("rolledBack");
					uow.makeReady(r);
				}
				try {
					call(svc, method, cx, args);
				} catch (Throwable t) {
					logger.error("service " + contract + "." + method + " failed", t);
					// In a unit of work the handlers are not told here; they hear only through the
					// Outcome when the unit ends.
					if (cx instanceof UnitOfWork)
						((UnitOfWork) cx).fatalError(t);
					else
						for (RemoteHandler rh : remotes)
							rh.send("failure", Arrays.asList(t.toString()));
					return;
				}
				// Outside a unit of work, each handler gets success right after the call, unless
				// the service already sent it success or failure. Inside one, Outcome.committed
				// does this.
				if (!(cx instanceof UnitOfWork))
					for (RemoteHandler rh : remotes)
						rh.answer();
				break;
			}
			case "handler": {
				String hn = (String) msg.get("handler");
				Object h;
				synchronized (handlers) {
					h = handlers.get(hn);
				}
				// A handler message has no contract check: the method is found by name on the
				// remembered object alone.
				if (h == null)
					logger.error(name + " has no handler " + hn + " for " + json);
				else
					call(h, method, cx, args);
				break;
			}
			default:
				logger.error(name + " cannot handle " + json);
			}
		} catch (Throwable t) {
			// Any failure, including a failing handler, is only logged; the sender gets no reply.
			logger.error(name + " could not dispatch " + json, t);
		}
	}

	// calls the method by name: FLAS methods take (cx, Object[] args), others (cx, args...)
	private static void call(Object on, String method, EvalContext cx, List<Object> args) throws Throwable {
		// getMethods lists public methods, inherited ones included, in no fixed order. With
		// overloads, the first one that has the name is used, whatever its parameters.
		for (Method m : on.getClass().getMethods()) {
			if (!m.getName().equals(method))
				continue;
			Class<?>[] ps = m.getParameterTypes();
			Object[] actual = new Object[ps.length];
			int from = takesContext(ps) ? 1 : 0;
			// If cx does not fit the first parameter's type, that parameter stays null instead of
			// failing.
			if (from == 1 && ps[0].isInstance(cx))
				actual[0] = cx;
			// A lone Object[] after the context gets all the arguments: args [1.0, "x"] to f(cx,
			// Object[]) gives [cx, {1.0, "x"}]. Otherwise, extra arguments are dropped and missing
			// ones stay null: g(cx, a, b) with one argument gets [cx, arg, null].
			if (ps.length == from+1 && ps[from] == Object[].class)
				actual[from] = args.toArray();
			else
				for (int i=from;i<ps.length && i-from<args.size();i++)
					actual[i] = args.get(i-from);
			try {
				// Lets a public method of a class that is not itself public, such as a proxy or
				// nested class, be invoked.
				m.setAccessible(true);
				m.invoke(on, actual);
			} catch (InvocationTargetException ex) {
				// Unwrapped, so the caller and its logs see the method's own exception.
				throw ex.getCause();
			}
			return;
		}
		throw new NoSuchMethodException("there is no method " + method + " on " + on);
	}

	// the arguments of a call: those after the context, a lone Object[] spread out
	public static List<Object> callArgs(Method m, Object[] args) {
		List<Object> ret = new ArrayList<>();
		// Proxies pass null args for a method with no parameters.
		if (args == null)
			return ret;
		int from = takesContext(m.getParameterTypes()) ? 1 : 0;
		// Both h(cx, Object[]) called with (cx, [a, b]) and k(cx, a, b) called with (cx, a, b)
		// give [a, b].
		if (args.length == from+1 && args[from] instanceof Object[])
			ret.addAll(Arrays.asList((Object[]) args[from]));
		else
			ret.addAll(Arrays.asList(args).subList(from, args.length));
		return ret;
	}

	private static boolean takesContext(Class<?>[] ps) {
		// Matched only on the end of the simple name, so any type whose simple name ends in
		// EvalContext counts, whatever its package.
		return ps.length > 0 && ps[0].getSimpleName().endsWith("EvalContext");
	}

	/**
	 * Builds one message string. local is this beachhead for its own outgoing calls, and null for
	 * RemoteHandler and HandlerCreator, whose handler arguments are not remembered. Generator and
	 * marshalling exceptions are rethrown wrapped.
	 */
	static String message(ZiwshBroker broker, EvalContext cx, String action, String handler, String contract, String method, List<Object> args, JsonBeachhead local) {
		try {
			StringWriter sw = new StringWriter();
			JsonGenerator gen = jf.createGenerator(sw);
			gen.writeStartObject();
			gen.writeStringField("action", action);
			if (handler != null)
				gen.writeStringField("handler", handler);
			gen.writeStringField("contract", contract);
			gen.writeStringField("method", method);
			gen.writeArrayFieldStart("args");
			for (Object o : args)
				marshal(gen, broker, cx, o, local);
			gen.writeEndArray();
			gen.writeEndObject();
			gen.close();
			return sw.toString();
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
	}

	private static void marshal(JsonGenerator gen, ZiwshBroker broker, EvalContext cx, Object o, JsonBeachhead local) throws IOException, ClassNotFoundException {
		// Double and Float go as floating numbers and every other Number as a long: Double 2 is
		// written 2.0, Integer 2 is written 2.
		if (o == null)
			gen.writeNull();
		else if (o instanceof String)
			gen.writeString((String) o);
		else if (o instanceof Boolean)
			gen.writeBoolean((Boolean) o);
		else if (o instanceof Double || o instanceof Float)
			gen.writeNumber(((Number) o).doubleValue());
		else if (o instanceof Number)
			gen.writeNumber(((Number) o).longValue());
		else if (o instanceof List || o instanceof Object[]) {
			// A List and an Object[] both become a JSON array, marshalled element by element.
			gen.writeStartArray();
			for (Object e : o instanceof List ? (List<?>) o : Arrays.asList((Object[]) o))
				marshal(gen, broker, cx, e, local);
			gen.writeEndArray();
		} else if (o instanceof IdempotentHandler && local != null) {
			// Reached only when there is a local beachhead to remember the handler; otherwise the
			// handler falls through to the ObjectMarshaller.
			gen.writeStartObject();
			gen.writeStringField("_handler", local.remember(o));
			gen.writeArrayFieldStart("_contracts");
			for (String c : contracts(o.getClass()))
				gen.writeString(c);
			gen.writeEndArray();
			gen.writeEndObject();
		} else {
			// With class names on, the receiver's JsonExtractor can remake the object from _clz or
			// _wireable.
			JsonFieldsMarshaller fm = new JsonFieldsMarshaller(gen, broker, new CollectingState());
			ObjectMarshaller om = new ObjectMarshaller(fm, true);
			om.marshal(cx, o);
		}
	}

	private Object unmarshal(EvalContext cx, JsonExtractor extractor, Object value, WSResponder replyTo, List<RemoteHandler> remotes) throws ClassNotFoundException {
		// The proxy sends back through replyTo, the connection this message came on.
		if (value instanceof Map && ((Map<?, ?>) value).containsKey("_handler")) {
			Map<?, ?> m = (Map<?, ?>) value;
			List<String> cs = new ArrayList<>();
			// A handler map without _contracts throws here, and the whole message is dropped.
			for (Object c : (List<?>) m.get("_contracts"))
				cs.add((String) c);
			RemoteHandler rh = new RemoteHandler(broker, replyTo, (String) m.get("_handler"), cs);
			remotes.add(rh);
			return rh.proxy(loader);
		}
		return extractor.unmarshal(cx, value);
	}

	private String remember(Object h) {
		Object hn = ((IdempotentHandler) h).name();
		String ret;
		// A handler that gives a String name keeps it, so sending it twice reuses one entry. Any
		// other handler gets a new name each time, from the provider if there is one, else like
		// "b1-h3" from this beachhead's name and the shared counter.
		if (hn instanceof String)
			ret = (String) hn;
		else if (names != null)
			ret = names.newName();
		else
			ret = name + "-h" + nextName.incrementAndGet();
		synchronized (handlers) {
			handlers.put(ret, h);
		}
		return ret;
	}

	/**
	 * Collects the interfaces declared by the class and each superclass, most derived first,
	 * without duplicates. Interfaces that those interfaces extend are not added.
	 */
	private static Set<String> contracts(Class<?> c) {
		Set<String> ret = new LinkedHashSet<>();
		for (;c != null;c = c.getSuperclass())
			for (Class<?> i : c.getInterfaces())
				ret.add(i.getName());
		return ret;
	}

	@Override
	public String toString() {
		return "JsonBeachhead[" + name + "]";
	}

	// a handler on the far side; while a unit of work is open for it, what it is told is held until the unit is over
	static class RemoteHandler implements InvocationHandler {
		private final ZiwshBroker broker;
		private final WSResponder sendTo;
		private final String handler;
		private final List<String> contracts;
		/**
		 * held keeps built messages in order while holding is on. answered is set once success or
		 * failure has been sent or held, so answer adds no second outcome. Both flags and held are
		 * guarded by this object's lock.
		 */
		private final List<String> held = new ArrayList<>();
		private boolean holding, answered;

		RemoteHandler(ZiwshBroker broker, WSResponder sendTo, String handler, List<String> contracts) {
			this.broker = broker;
			this.sendTo = sendTo;
			this.handler = handler;
			this.contracts = contracts;
		}

		Object proxy(ClassLoader loader) {
			Set<Class<?>> ifs = new LinkedHashSet<>();
			ifs.add(IdempotentHandler.class);
			ifs.add(DessicatableHandler.class);
			for (String c : contracts) {
				try {
					Class<?> i = Class.forName(c, false, loader);
					// Contracts that cannot be loaded here, or are not interfaces, are left out,
					// so the proxy may implement only the two handler interfaces.
					if (i.isInterface())
						ifs.add(i);
				} catch (ClassNotFoundException ex) {
					logger.info("handler " + handler + " is a " + c + ", which is not known here");
				}
			}
			return Proxy.newProxyInstance(loader, ifs.toArray(new Class<?>[ifs.size()]), this);
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			switch (m.getName()) {
			case "toString":
				return "Remote[" + handler + "@" + sendTo + "]";
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			case "name":
				// Only the no-argument name is answered locally; a contract method called name
				// with arguments is sent on.
				if (m.getParameterCount() == 0)
					return handler;
				break;
			case "_dessication":
				// contractOf("") gives the first contract, or IdempotentHandler's name when there
				// is none.
				return new Dessication(sendTo.dessicated(), handler, contractOf(""));
			}
			// Every other method becomes a message to the far handler and returns null at once.
			send(m.getName(), callArgs(m, args));
			return null;
		}

		void send(String method, List<Object> args) {
			// Built before taking the lock, so the lock covers only the flags and the queue.
			String msg = message(broker, null, "handler", handler, contractOf(method), method, args, null);
			synchronized (this) {
				if (method.equals("success") || method.equals("failure"))
					answered = true;
				if (holding) {
					held.add(msg);
					return;
				}
			}
			sendTo.send(msg);
		}

		private String contractOf(String method) {
			// success and failure always belong to IdempotentHandler: with contracts [a.B],
			// "update" goes under a.B but "success" under IdempotentHandler's name.
			if (method.equals("success") || method.equals("failure") || contracts.isEmpty())
				return IdempotentHandler.class.getName();
			return contracts.get(0);
		}

		synchronized void hold() {
			holding = true;
		}

		void answer() {
			if (!answered)
				send("success", new ArrayList<>());
		}

		void release(TxError err) {
			List<String> out;
			// holding is cleared and the queue copied under the lock, then the messages are sent
			// outside it.
			synchronized (this) {
				holding = false;
				out = new ArrayList<>(held);
				held.clear();
			}
			// On rollback only held failures are kept, matched on the text "method":"failure" that
			// message writes: held [update, failure] becomes [failure].
			if (err != null)
				out.removeIf(s -> !s.contains("\"method\":\"failure\""));
			for (String s : out)
				sendTo.send(s);
			// On commit, success follows the held messages unless one of them was already an
			// outcome. On rollback with no held failure, a failure carrying the error's message
			// goes out at once, since holding is now off.
			if (err == null)
				answer();
			else if (out.isEmpty())
				send("failure", Arrays.asList(err.getMessage()));
		}
	}

	// tells a call's handlers how its unit of work ended
	public static class Outcome implements RelationHandler {
		private final List<RemoteHandler> remotes;

		/**
		 * Holding starts in the constructor, so the Outcome has to exist before the service is
		 * called.
		 */
		Outcome(List<RemoteHandler> remotes) {
			this.remotes = remotes;
			for (RemoteHandler rh : remotes)
				rh.hold();
		}

		public void committed() {
			for (RemoteHandler rh : remotes)
				rh.release(null);
		}

		public void rolledBack(TxError err) {
			for (RemoteHandler rh : remotes)
				rh.release(err);
		}
	}
}
