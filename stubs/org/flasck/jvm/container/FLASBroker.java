// Stand-in for the maker's FLAS runtime FLASBroker: a container's services, and its connection (beachhead) to the far side; the work is ziwsh's
package org.flasck.jvm.container;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;

import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.rallavan.ziwsh.intf.Beachhead;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.rallavan.ziwsh.jvm.ConnectToWSAPI;
import org.rallavan.ziwsh.jvm.HandlerCreator;
import org.rallavan.ziwsh.jvm.JsonBeachhead;
import org.zinutils.exceptions.InvalidUsageException;

public class FLASBroker implements ZiwshBroker {
	private final FLEnvironment env;
	private final Map<String, Object> services = new TreeMap<>();
	private final Map<String, Beachhead> clients = new TreeMap<>();
	private JsonBeachhead beachhead;
	private HandlerCreator creator;
	private ConnectToWSAPI wsapi;

	public FLASBroker(FLEnvironment env) {
		this.env = env;
	}

	@Override
	public synchronized HandlerCreator creator() {
		if (creator == null)
			creator = new HandlerCreator(env.getWebSocketFinder(), getDispatcher(), this, getClassLoader(), env.getNameProvider());
		return creator;
	}

	// handler calls are run on the thread that delivers them
	@Override
	public Executor getDispatcher() {
		return Runnable::run;
	}

	@Override
	public ClassLoader getClassLoader() {
		ClassLoader ret = env.getLoader();
		return ret != null ? ret : FLASBroker.class.getClassLoader();
	}

	@Override
	public synchronized <T> void provide(Class<T> contract, T service) {
		services.put(contract.getName(), service);
	}

	@Override
	public synchronized Object service(String contract) {
		return services.get(contract);
	}

	// a service of the far side once connected, else the one provided here
	@Override
	public <T> T require(Class<T> contract) {
		return contract.cast(Proxy.newProxyInstance(getClassLoader(), new Class<?>[] { contract }, (proxy, m, args) -> {
			if (m.getName().equals("toString") && m.getParameterCount() == 0)
				return "Service[" + contract.getName() + "]";
			if (m.getDeclaringClass() == Object.class)
				return m.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
			JsonBeachhead bh;
			synchronized (this) {
				bh = beachhead;
			}
			if (bh != null) {
				EvalContext cx = args != null && args.length > 0 && args[0] instanceof EvalContext ? (EvalContext) args[0] : null;
				bh.invoke(cx, contract.getName(), m.getName(), JsonBeachhead.callArgs(m, args));
				return null;
			}
			Object svc = service(contract.getName());
			if (svc == null)
				throw new InvalidUsageException("there is no service " + contract.getName());
			return m.invoke(svc, args);
		}));
	}

	@Override
	public synchronized boolean hasBeachhead() {
		return beachhead != null;
	}

	@Override
	public synchronized Beachhead connectBeachhead(String name, WSResponder sendTo) {
		beachhead = new JsonBeachhead(null, creator(), name, sendTo, this, env.getNameProvider(), getClassLoader());
		return beachhead;
	}

	// the beachhead over a client WebSocket; its texts are dispatched in the environment's context when it is one (ClientEnvironment)
	public void connectBeachhead(ConnectToWSAPI c, SSLEngineConfigurator tls) throws Exception {
		wsapi = c;
		c.open(connectBeachhead("wsapi", c), env instanceof EvalContext ? (EvalContext) env : null, tls);
	}

	public boolean successfullyConnected() {
		return wsapi != null && wsapi.isOpen();
	}

	public void close() {
		if (wsapi != null)
			wsapi.close("closed");
	}

	// the beachhead serving a client connected here by that token
	@Override
	public synchronized void clientBeachhead(String tok, Beachhead bh) {
		clients.put(tok, bh);
	}
}
