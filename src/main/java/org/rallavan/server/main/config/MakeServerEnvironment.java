/*
 * Builds a ServerEnvironment step by step: a class loader over the app loader and content store,
 * then a broker made over the environment, a connection store from broker and loader, unit-of-work
 * executors and a UUID handler name provider.
 */
package org.rallavan.server.main.config;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.flasck.jvm.container.FLASBroker;
import org.rallavan.coreimpl.RallavanClassLoader;
import org.rallavan.coreimpl.ServerEnvironment;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.server.di.InstantiatorFactory;
import org.rallavan.tdastore.support.UOWExecutorJVM;
import org.rallavan.ziwsh.grizzly.GrizzlyConnectionStore;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.jvm.UUIDHandlerNameProvider;

/** The server's environment: the broker and its connection store, the units' executors, handler names, and the class loader over the content store */
public class MakeServerEnvironment implements InstantiatorFactory<ServerEnvironment> {
	private final ClassLoader appLoader;
	private final ContentStorage contentStore;

	public MakeServerEnvironment(@Param("appLoader") ClassLoader appLoader, @Param("contentStore") ContentStorage contentStore) {
		this.appLoader = appLoader;
		this.contentStore = contentStore;
	}

	@Override
	public ServerEnvironment create() {
		ServerEnvironment env = new ServerEnvironment();
		RallavanClassLoader loader = new RallavanClassLoader(appLoader, contentStore);
		env.provideLoader(loader);
		FLASBroker broker = new FLASBroker(env);
		env.provideBroker(broker);
		env.provideWebSocketFinder(new GrizzlyConnectionStore(broker, loader));
		// Daemon threads keep the two pools from holding the JVM open once the other threads
		// finish.
		ThreadFactory daemons = r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		};
		// A pool of five threads and a single-thread pool, both with daemon threads;
		// UOWExecutorJVM decides which work runs on each.
		env.provideUOWExec(new UOWExecutorJVM(Executors.newFixedThreadPool(5, daemons), Executors.newFixedThreadPool(1, daemons)));
		env.provideNameProvider(new UUIDHandlerNameProvider());
		return env;
	}
}
