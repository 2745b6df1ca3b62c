/*
 * Builds an in-memory server for tests under one host name. The constructor wires a
 * ServerEnvironment, in-memory storage and content store, a transaction manager and a web socket
 * finder into each other. After that, data loads a domain, tokenForUser creates identities and
 * tokens, and newConnection and message drive web socket traffic through the BrokerDelegate. The
 * instance is also the RelationHandler whose bindSecurityToken and handleText methods are invoked
 * by name through Relation.logic, with arguments filled from slots. It provides id ranges to its
 * own ZiId factory, and close shuts down the Grizzly listener that servers starts.
 */
package org.rallavan.storage.memory;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import org.codehaus.jettison.json.JSONArray;
import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.container.FLASBroker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.DataStore;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.common.UOWHost;
import org.rallavan.common.ZiIdURI;
import org.rallavan.common.ZiIdURLFactory;
import org.rallavan.core.concepts.Identity;
import org.rallavan.coreimpl.ServerEnvironment;
import org.rallavan.coreimpl.RallavanClassLoader;
import org.rallavan.coreimpl.RallavanServer;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.JVMSecurityToken;
import org.rallavan.paas.interfaces.EntityLink;
import org.rallavan.server.di.DehydratedHandler;
import org.rallavan.server.di.Instantiator;
import org.rallavan.server.grizzly.GrizzlyTDAServer;
import org.rallavan.server.grizzly.GrizzlyTDAWebSocketHandler;
import org.rallavan.server.path.PathTree;
import org.rallavan.server.path.SimplePathTree;
import org.rallavan.server.tda.WSReceiver;
import org.rallavan.services.datastore.RallavanDataStore;
import org.rallavan.servlet.CompleteDomain;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.ZiidRangeConsumer;
import org.rallavan.tdastore.ZiidRangeProvider;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.support.ThreadAwareTxManager;
import org.rallavan.tdastore.support.UOWExecutor;
import org.rallavan.tdastore.support.UOWExecutorJVM;
import org.rallavan.rallavan.ziwsh.BrokerDelegate;
import org.rallavan.ziwsh.grizzly.GrizzlyConnectionStore;
import org.rallavan.ziwsh.grizzly.ZiwshGrizzlyListener;
import org.rallavan.ziwsh.intf.WSProcessor;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.rallavan.ziwsh.jvm.UUIDHandlerNameProvider;
import org.zinutils.exceptions.WrappedException;
import org.zinutils.sync.LockingCounter;
import org.zinutils.utils.FileUtils;

public class RallavanTestInstance implements RelationHandler, ZiidRangeProvider, Closeable {
	private static final Logger logger = LoggerFactory.getLogger("RallavanTI");
	private final ClassLoader classLoader;
	private final File rootdir;
	private final String host;
	/**
	 * Shared with the executors built in createEnv and with message, which holds it while a text
	 * is processed.
	 */
	private final LockingCounter counter;
	private final ServerEnvironment env;
	private final ZiIdFactory ziidFactory;
	private final IMStorage storage;
	private final IMContentStorage contentStore;
	private final ThreadAwareTxManager txmgr;
	private final BrokerDelegate delegate;
	private final WebSocketFinder wsf;
	private final RallavanServer server;
	private final GrizzlyServers servers = new GrizzlyServers();

	public RallavanTestInstance(ClassLoader loader, File rootdir, String name, LockingCounter counter) {
		this.classLoader = loader;
		this.rootdir = rootdir;
		this.host = name;
		this.counter = counter;
		// createEnv reads counter and classLoader, so those fields must be assigned before this
		// call.
		env = createEnv();
		// The factory is given this instance as its range provider, so its ids come from
		// provideRange.
		ziidFactory = new ZiIdURLFactory(this);
		env.provideZiidFactory((ZiIdURLFactory) ziidFactory);
		storage = new IMStorage(env);
		contentStore = new IMContentStorage("http://localhost:18084", new JSONArray());
		// One class loader over the content store is handed to the storage, the content store and
		// the environment alike.
		RallavanClassLoader zcl = new RallavanClassLoader(loader, contentStore);
		storage.provideLoader(zcl);
		contentStore.provideLoader(zcl);
		env.provideLoader(zcl);
		txmgr = new IMTxManager(env, storage, contentStore, env.getUOWExec(), name, 0);
		env.provideTxMgr(txmgr);
		delegate = new BrokerDelegate(ziidFactory);
		// createEnv registers a GrizzlyConnectionStore whenever it makes the broker, so this test
		// finder is built only when the environment arrives with no finder.
		if (env.getWebSocketFinder() == null) {
			wsf = new TestWebSocketFinder(env.getBroker(), loader);
			env.provideWebSocketFinder(wsf);
		} else
			wsf = env.getWebSocketFinder();
		storage.provideWebSocketFinder(wsf);
		server = new RallavanServer(ziidFactory, true);
	}

	public IMStorage getStorage() {
		return storage;
	}

	/**
	 * Creates a broker and its connection store only if the new environment lacks a broker. It
	 * then adds a unit-of-work executor made of a five-thread pool and a single-thread blocking
	 * pool, both wrapped so their tasks are tracked by the shared counter.
	 */
	private ServerEnvironment createEnv() {
		ServerEnvironment ret = new ServerEnvironment();
		if (ret.getBroker() == null) {
			FLASBroker broker = new FLASBroker(ret);
			ret.provideBroker(broker);
			ret.provideWebSocketFinder(new GrizzlyConnectionStore(broker, classLoader));
		}
		CountingExecutor exec = new CountingExecutor(counter, Executors.newFixedThreadPool(5));
		CountingExecutor blocking = new CountingExecutor(counter, Executors.newFixedThreadPool(1));
		UOWExecutor uowexec = new UOWExecutorJVM(exec, blocking);
		ret.provideUOWExec(uowexec);
		ret.provideNameProvider(new UUIDHandlerNameProvider());
		return ret;
	}

	/**
	 * Loads stored data from rootdir/datadir, then creates this host's domain in one unit of work,
	 * owned by "owner-" plus the host (host "a" gives owner "owner-a"). It waits for that unit
	 * with block, and only then configures the domain from rootdir/datadir/host/domain using the
	 * same unit.
	 */
	public void data(String datadir) {
		storage.loadFrom(new File(rootdir, datadir));
		DataStore ds = new RallavanDataStore(env.getBroker(), storage, ziidFactory, classLoader, env.getNameProvider());
		CompleteDomain cd = new CompleteDomain(txmgr, ziidFactory, server, ds, 0, null);
		GLUnitOfWork uow = (GLUnitOfWork) txmgr.newUnit();
		uow.trait(UOWHost.class, new UOWHost(host));
		Relation r = uow.relation(this);
		cd.createDomainOnDemand(uow, r, host, "owner-" + host);
		uow.block();
		storage.configureDomain(ziidFactory, uow, host, FileUtils.combine(rootdir, datadir, host, "domain"));
	}

	/**
	 * The token is stored with "." and the host appended, so "tok_fred" on host "a" becomes
	 * "tok_fred.a". newIdentity fills slot "id", then the relation runs bindSecurityToken on this
	 * handler, and block waits for the unit.
	 */
	public void tokenForUser(String user, String token, String secret) throws GLSException {
		GLUnitOfWork uow = (GLUnitOfWork) txmgr.newUnit();
		uow.trait(UOWHost.class, new UOWHost(host));
		Relation r = uow.relation(this);
		r.load("user", user);
		r.load("token", token + "." + host);
		r.load("secret", secret);
		server.newIdentity(uow, r, "id", "persona");
		r.logic("bindSecurityToken");
		uow.block();
	}

	/**
	 * Reached through r.logic from tokenForUser. Binds the user name to the last path segment of
	 * the identity's URI, and files the security token under the ZiId that parseToken derives from
	 * the dotted token.
	 */
	public void bindSecurityToken(UnitOfWork uow, @Slot("id") Identity identity, @Slot("user") String user, @Slot("token") String token, @Slot("secret") String secret) {
		GLUnitOfWork cx = (GLUnitOfWork) uow;
		JVMSecurityToken st = new JVMSecurityToken(cx, token, secret);
		ZiIdURI identityID = (ZiIdURI) identity.ziid();
		st.setIdentity(identityID);
		storage.bindUserID(user, new File(identityID.uri().getPath()).getName());
		storage.shove(uow, parseToken(uow, token), st);
	}

	/**
	 * Rebuilds the token as "tok_"+user+"."+host and the secret as "secret_"+user, the same values
	 * RallavanTestModule.user registers. It opens the connection in a unit of work and waits for
	 * its result before returning the transport.
	 */
	public BidirectionalTransport newConnection(String user, LockingCounter counter) {
		String tok = "tok_" + user + "." + host;
		BidirectionalTransport trans = new BidirectionalTransport(this, counter, tok);
		WSResponder wsr = trans.responder;
		UnitOfWork uow = txmgr.newUnit();
		uow.trait(UOWHost.class, new UOWHost(host));
		String secret = "secret_" + user;
		delegate.open(wsf, uow, host, tok, secret, wsr);
		uow.enact();
		uow.waitForResult();
		return trans;
	}

	public void message(WSResponder responder, String tok, String text) {
		// The counter is taken before the task is queued and released in the finally block with
		// the identical key string, so it stays held until the text is handled or fails.
		counter.lock("rallavan " + tok + " " + text);
		GLUnitOfWork uow = (GLUnitOfWork) txmgr.newUnit();
		uow.trait(UOWHost.class, new UOWHost(host));
		env.getUOWExec().execute(uow, true, () -> {
			try {
				Relation r = uow.relation(this);
				r.load("responder", responder);
				r.load("tok", tok);
				r.load("message", text);
				r.logic("handleText");
				uow.enact();
				uow.waitForResult();
			} catch (GLSException ex) {
				logger.error("Error processing GLS", ex);
			} finally {
				counter.release("rallavan " + tok + " " + text);
			}
		});
	}
	/**
	 * Invoked by name from message's relation; any exception from the delegate is logged and not
	 * passed on.
	 */
	public void handleText(UnitOfWork uow, Relation r, @Slot("responder") WSResponder responder, @Slot("tok") String tok, @Slot("message") String text) {
		try {
			logger.info("Received text " + text + " for token " + tok);
			delegate.handle(wsf, uow, host, tok, responder, text);
		} catch (Exception ex) {
			logger.error("Error handling text", ex);
		}
	}
	/**
	 * Probes storage in a fresh evaluation context; any Throwable, checked or not, comes back
	 * wrapped in a WrappedException.
	 */
	public Object obtain(Object ziid) {
		try {
			return storage.probe(env.newContext(), ziid);
		} catch (Throwable t) {
			throw WrappedException.wrap(t);
		}
	}

	public ZiwshBroker getBroker() {
		return env.getBroker();
	}

	public WebSocketFinder getWebSocketFinder() {
		return wsf;
	}

	/**
	 * Ignores scheme and type: each request is answered asynchronously on the main executor with
	 * the same fixed range labelled "test".
	 */
	@Override
	public void provideRange(ZiidRangeConsumer consumer, String scheme, String type) {
		env.getUOWExec().getMain().execute(() -> consumer.range("test", 769L, 10000L));
	}

	public TxManager getTxManager() {
		return txmgr;
	}

	public BrokerDelegate getDelegate() {
		return delegate;
	}

	public ZiIdFactory getFactory() {
		return ziidFactory;
	}

	public EntityLink getLink(String table, String hash, String range) {
		// Each lookup opens a new unit of work and uses it as the evaluation context.
		return storage.obtainLinkMember((FLEvalContext) txmgr.newUnit(), table, hash, range);
	}

	/**
	 * Splits at the first dot, so "tok_fred.a" gives domain "a" and token "tok_fred", producing a
	 * "security" ZiId of type "token". A token without a dot throws.
	 */
	private ZiId parseToken(UnitOfWork uow, String token) {
		int first = token.indexOf(".");
		if (first == -1)
			throw new RuntimeException("invalid token - no domain: " + token);
		String domain = token.substring(first+1);
		token = token.substring(0, first);
		return ziidFactory.simple("security", domain, "token", token);
	}

	public void dumpDataStore() {
		storage.dump();
		
	}

	/**
	 * Only the web socket listener is started, on basePort plus 5, so a base of 8000 listens on
	 * 8005.
	 */
	public void servers(Integer basePort) throws IOException {
		servers.wsapi = ziwshListener(basePort + 5);
	}

	/**
	 * Maps "/" to a handler that instantiates ZiwshGrizzlyListener with the delegate, finder and
	 * transaction manager. The callback casts each receiver to that class to give it this host and
	 * port before attaching it, so the class option and the cast must agree.
	 */
	private GrizzlyTDAServer ziwshListener(Integer port) throws IOException {
		GrizzlyTDAServer server = new GrizzlyTDAServer(null, port);
		PathTree<WSProcessor> tree = new SimplePathTree<>();
		Map<String, Object> opts = new HashMap<>();
		opts.put("class", ZiwshGrizzlyListener.class.getName());
		opts.put("delegate", delegate);
		opts.put("connStore", wsf);
		opts.put("txmanager", txmgr);
		Instantiator entry = new Instantiator("handler", opts);
		Map<String, Object> items = new TreeMap<>();
		DehydratedHandler<WSProcessor> handler = new DehydratedHandler<WSProcessor>(entry, items);
		tree.add("/", handler);
		server.wsMappingTree(new GrizzlyTDAWebSocketHandler(), tree, (p,h) -> {
			WSReceiver receiver = h;
			ZiwshGrizzlyListener zgl = (ZiwshGrizzlyListener) receiver;
			zgl.provideHost(host, port);
			p.addReceiver(receiver);
		});
		server.start();
		return server;
	}

	@Override
	public void close() {
		servers.close();
	}

}
