/*
 * Builds an in-memory server environment and checks CompleteDomain and FakeLogin against it. The
 * environment holds a broker, a unit-of-work executor, a name provider, a class loader over empty
 * content storage, the storage itself, a transaction manager and a data store. Each test opens a
 * unit of work tagged with host example.com, queues its work, then waits with block before
 * inspecting results through storage.probe in a fresh context. In setup, the transaction manager
 * and data store are built from what env and storage already hold, so they come last.
 */
package org.rallavan.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.container.FLASBroker;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.rallavan.common.UOWHost;
import org.rallavan.common.ZiIdURI;
import org.rallavan.common.ZiIdURLFactory;
import org.rallavan.core.concepts.Arena;
import org.rallavan.core.concepts.Domain;
import org.rallavan.core.fl.JVMArena;
import org.rallavan.core.fl.JVMCredential;
import org.rallavan.core.fl.JVMDomain;
import org.rallavan.core.fl.JVMIdentity;
import org.rallavan.core.fl.JVMPersona;
import org.rallavan.core.fl.JVMSecondaryKeyCatalogue;
import org.rallavan.core.fl.SecondaryInArena;
import org.rallavan.coreimpl.FailUOWHandler;
import org.rallavan.coreimpl.RallavanClassLoader;
import org.rallavan.coreimpl.RallavanServer;
import org.rallavan.coreimpl.ServerEnvironment;
import org.rallavan.openid.GLSSecurityStore;
import org.rallavan.openid.JVMSecurityToken;
import org.rallavan.services.datastore.RallavanDataStore;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.storage.memory.FakeLogin;
import org.rallavan.storage.memory.IMContentStorage;
import org.rallavan.storage.memory.IMStorage;
import org.rallavan.storage.memory.IMTxManager;
import org.rallavan.storage.memory.MemoryZiidProvider;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.support.UOWExecutorJVM;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.jvm.UUIDHandlerNameProvider;

public class CompleteDomainTest {
	/**
	 * Both pools are passed to UOWExecutorJVM and shut down with shutdownNow after each test.
	 */
	private final ExecutorService exec = Executors.newFixedThreadPool(5);
	private final ExecutorService blocking = Executors.newFixedThreadPool(1);
	private final ServerEnvironment env = new ServerEnvironment();
	private final ZiIdURLFactory factory = new ZiIdURLFactory(new MemoryZiidProvider());
	private IMStorage storage;
	private IMTxManager txmgr;
	private RallavanDataStore ds;
	private CompleteDomain cd;

	@Before
	public void setup() {
		env.provideBroker(new FLASBroker(env));
		env.provideUOWExec(new UOWExecutorJVM(exec, blocking));
		env.provideNameProvider(new UUIDHandlerNameProvider());
		storage = new IMStorage(env);
		IMContentStorage cs = new IMContentStorage("http://localhost/", new JSONArray());
		RallavanClassLoader zcl = new RallavanClassLoader(getClass().getClassLoader(), cs);
		storage.provideLoader(zcl);
		env.provideLoader(zcl);
		txmgr = new IMTxManager(env, storage, cs, env.getUOWExec(), "test", 0);
		env.provideTxMgr(txmgr);
		ds = new RallavanDataStore(env.getBroker(), storage, factory, zcl, env.getNameProvider());
		cd = new CompleteDomain(txmgr, factory, new RallavanServer(factory, true), ds, 0, null);
	}

	@After
	public void stop() {
		exec.shutdownNow();
		blocking.shutdownNow();
	}

	private UnitOfWork unit() {
		UnitOfWork uow = txmgr.newUnit();
		// Gives the unit the host example.com, the same domain the tests create.
		uow.trait(UOWHost.class, new UOWHost("example.com"));
		return uow;
	}

	private JVMCredential credential(EvalContext cx, String user) throws Exception {
		return (JVMCredential) storage.probe(cx, "security://cross.domain/credential/" + URLEncoder.encode(user, StandardCharsets.UTF_8));
	}

	@Test
	public void aDomainMadeOnDemandWithTwoUsersIsStored() throws Exception {
		UnitOfWork uow = unit();
		Relation r = uow.relation(null);
		// The domain and the second user are created in the same unit and relation; nothing is
		// checked until block returns.
		Domain d = cd.createDomainOnDemand(uow, r, "example.com", "https://rallavan.example.com/alice");
		cd.createUserInDomain(uow, r, d, "https://rallavan.example.com/bob");
		uow.block();
		assertFalse(uow.hadError());
		// The apps arena can be obtained from the relation under the key apparena-example.com,
		// which is built from the domain name.
		assertEquals("data://example.com/arena/apps", r.obtain(Arena.class, "apparena-example.com").ziid().toString());

		EvalContext cx = env.newContext();
		JVMDomain dom = (JVMDomain) storage.probe(cx, "rallavan://example.com/domain");
		assertEquals("example.com", dom.get("name"));
		assertTrue(storage.probe(cx, "data://example.com/arena/apps") instanceof JVMArena);
		JVMCredential alice = credential(cx, "https://rallavan.example.com/alice");
		JVMCredential bob = credential(cx, "https://rallavan.example.com/bob");
		// The domain owner is the first user's identity. The second user gets a distinct identity
		// that lists only its own credential.
		assertEquals(dom.get("owner"), alice.get("identity"));
		assertNotEquals(alice.get("identity"), bob.get("identity"));
		JVMIdentity bobid = (JVMIdentity) storage.probe(cx, bob.get("identity"));
		assertEquals(Arrays.asList(bob.id()), bobid.get("credentials"));
		JVMPersona owner = (JVMPersona) storage.probe(cx, dom.get("persona"));
		assertEquals(alice.get("identity"), owner.get("identity"));

		// The domain gets a DomainKey catalogue by type, and the apps arena a PackageByName
		// catalogue on packageName, which is linked as a key for CodePackage.
		JVMSecondaryKeyCatalogue dk = (JVMSecondaryKeyCatalogue) storage.probe(cx, "seckeycat://example.com/domain/org.rallavan.DomainKey");
		assertEquals(true, dk.get("bytype"));
		String pbn = "seckeycat://example.com/arena/apps/org.rallavan.secondaries.PackageByName";
		assertEquals(Arrays.asList("packageName"), ((JVMSecondaryKeyCatalogue) storage.probe(cx, pbn)).fields());
		SecondaryInArena sia = (SecondaryInArena) storage.obtainLinkMember((FLEvalContext) cx, "SecondaryInArena", "data://example.com/arena/apps", pbn);
		assertEquals("org.rallavan.CodePackage", sia.ofEntity);
		assertTrue(sia.iskey());
	}

	@Test
	public void aKeysetThatIsNotThereFailsTheUnit() {
		UnitOfWork uow = unit();
		// org.rallavan.NoKeyset names no catalogue, so the attach fails and the unit ends with an
		// error through FailUOWHandler.
		ds.attachSecondaryKeyset((FLEvalContext) uow, new Object[] { new ZiIdURI("data", "example.com", "arena", "apps").toString(), "org.rallavan.NoKeyset", new FailUOWHandler(uow) });
		uow.block();
		assertTrue(uow.hadError());
	}

	@Test
	public void theCredentialOfTheOwnerLogsInWithANewToken() throws Exception {
		UnitOfWork uow = unit();
		// Here the owner credential is a bare string rather than a URL, and login later looks it
		// up as given.
		cd.createDomainOnDemand(uow, uow.relation(null), "example.com", "alice");
		uow.block();
		assertEquals(200, login("alice"));
		JSONObject jo = new JSONObject(body.toString());
		String tok = jo.getString("token").replace(".example.com", "");
		JVMSecurityToken st = (JVMSecurityToken) storage.probe(env.newContext(), "security://example.com/token/" + tok);
		assertEquals(jo.getString("secret"), st.getSecret());
		// A credential that was never created gets 401.
		assertEquals(401, login("bob"));
	}

	/**
	 * Holds the body of the last login reply; login clears it at its start.
	 */
	private final StringBuilder body = new StringBuilder();

	private int login(String cred) throws Exception {
		FakeLogin login = new FakeLogin(factory, txmgr, storage, new GLSSecurityStore(factory));
		login.requestMethod("POST");
		login.provideHost("rallavan.example.com", 443);
		// The cred arrives as a query or post parameter, as a form post would supply it.
		login.stringValue("cred", cred, ParameterSource.QUERYPOST);
		int[] status = new int[1];
		body.setLength(0);
		// A Proxy Responder records setStatus and appends the first argument of each write.
		// Boolean methods return true and all others return null, so status stays 0 if setStatus
		// is never called.
		login.process((Responder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Responder.class }, (p, m, a) -> {
			if (m.getName().equals("setStatus"))
				status[0] = (Integer) a[0];
			else if (m.getName().equals("write"))
				body.append(a[0]);
			return m.getReturnType() == boolean.class ? true : null;
		}));
		return status[0];
	}
}
