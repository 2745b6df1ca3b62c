/*
 * Tests the in-memory storage, transaction manager and content store, wired into one
 * ServerEnvironment by setup before each test. The test class is itself the RelationHandler: run()
 * binds the "user" and "entity" slots, names one of the public logic methods here by string, and
 * registers done and failed as the commit and rollback callbacks. Those methods write the seen,
 * committed and rolledBack fields, which the tests assert after the unit finishes. Other tests
 * load a data directory, read ids from a sequence, and write the content store out as a zip and
 * read it back.
 */
package org.rallavan.storage.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jettison.json.JSONArray;
import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.container.FLASBroker;
import org.flasck.jvm.rallavan.ContentObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.rallavan.CodePackageVersion;
import org.rallavan.PendingDomain;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.common.UOWHost;
import org.rallavan.common.ZiIdURI;
import org.rallavan.common.ZiIdURLFactory;
import org.rallavan.core.concepts.Arena;
import org.rallavan.core.fl.CrobagEntry;
import org.rallavan.coreimpl.RallavanClassLoader;
import org.rallavan.coreimpl.RallavanServer;
import org.rallavan.coreimpl.ServerEnvironment;
import org.rallavan.services.datastore.RallavanDataStore;
import org.rallavan.servlet.CompleteDomain;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.support.UOWExecutorJVM;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.jvm.UUIDHandlerNameProvider;

public class IMStorageTest implements RelationHandler {
	/**
	 * Entity id shared by check, bump, run and the tests that shove a PendingDomain there first.
	 */
	private static final String P1 = "data://example.com/entity/p1";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Pools handed to UOWExecutorJVM in setup; stop() shuts both down with shutdownNow after each
	 * test.
	 */
	private final ExecutorService exec = Executors.newFixedThreadPool(5);
	private final ExecutorService blocking = Executors.newFixedThreadPool(1);
	private final ServerEnvironment env = new ServerEnvironment();
	private final ZiIdURLFactory factory = new ZiIdURLFactory(new MemoryZiidProvider());
	private IMStorage storage;
	private IMContentStorage cs;
	private IMTxManager txmgr;
	/**
	 * Written by the logic and callback methods and read by the assertions once the unit has
	 * finished.
	 */
	private String seen;
	private TxError rolledBack;
	private boolean committed;

	@Before
	public void setup() {
		env.provideBroker(new FLASBroker(env));
		env.provideUOWExec(new UOWExecutorJVM(exec, blocking));
		env.provideNameProvider(new UUIDHandlerNameProvider());
		// The class loader is built over cs and given to both storage and env, and the transaction
		// manager takes env.getUOWExec(), so it is built after provideUOWExec.
		storage = new IMStorage(env);
		cs = new IMContentStorage("http://localhost/", new JSONArray());
		RallavanClassLoader zcl = new RallavanClassLoader(getClass().getClassLoader(), cs);
		storage.provideLoader(zcl);
		env.provideLoader(zcl);
		txmgr = new IMTxManager(env, storage, cs, env.getUOWExec(), "test", 0);
		env.provideTxMgr(txmgr);
	}

	@After
	public void stop() {
		exec.shutdownNow();
		blocking.shutdownNow();
	}

	/**
	 * Every unit made here carries a UOWHost trait for example.com.
	 */
	private UnitOfWork unit() {
		UnitOfWork uow = txmgr.newUnit();
		uow.trait(UOWHost.class, new UOWHost("example.com"));
		return uow;
	}

	private File file(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		// Parent directories are made so nested names such as "example.com/games.ar" can be
		// written.
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}

	/**
	 * A PendingDomain with only its "domain" field set.
	 */
	private PendingDomain pending(String domain) {
		PendingDomain pd = new PendingDomain((FLEvalContext) env.newContext());
		pd.set("domain", domain);
		return pd;
	}

	@Test
	public void aDataDirectoryIsLoadedAndItsDomainFileReadAgainstTheDomain() throws Exception {
		File dir = tmp.newFolder("data");
		// Directory layout: example.com holds an arena file (.ar), an entity file (.en) whose 2.5
		// must come back as that number, and a "domain" file that is read later by
		// configureDomain, not by loadFrom.
		file(dir, "example.com/games.ar", "the games\n\tarena org.example.Games\n\t\tbench \"lobby\"\n\t\tbench \"hall\"\n");
		file(dir, "example.com/p1.en", "\ttype org.rallavan.PendingDomain\n\t\tstring \"domain\" \"example.com\"\n\t\tnumber \"tries\" 2.5\n");
		File df = file(dir, "example.com/domain", "\tbench \"members\"\n\t\tentity \"p1\"\n");
		storage.loadFrom(dir);
		UnitOfWork uow = unit();
		CompleteDomain cd = new CompleteDomain(txmgr, factory, new RallavanServer(factory, true),
			new RallavanDataStore(env.getBroker(), storage, factory, env.getLoader(), env.getNameProvider()), 0, null);
		cd.createDomainOnDemand(uow, uow.relation(null), "example.com", "alice");
		// Blocking lets the domain created for alice exist before configureDomain reads the domain
		// file against it.
		uow.block();
		storage.configureDomain(factory, uow, "example.com", df);

		EvalContext cx = env.newContext();
		Arena games = (Arena) storage.probe(cx, "data://example.com/arena/games");
		assertEquals("data://example.com/bench/games/hall", games.bench("hall").ziid().toString());
		assertNull(games.bench("members"));
		PendingDomain pd = (PendingDomain) storage.probe(cx, P1);
		assertEquals("example.com", pd._field_domain((FLEvalContext) cx));
		assertEquals(2.5, pd.get("tries"));
		assertNotNull(((Arena) storage.probe(cx, "rallavan://example.com/domain")).bench("members"));
		assertNotNull(storage.obtainLinkMember((FLEvalContext) cx, "EntityBench", P1, "rallavan://example.com/bench/members"));
		assertTrue(storage.getJson("seckey://example.com/domain/org.rallavan.DomainKey/org.rallavan.PendingDomain").contains(P1));
	}

	@Test
	public void anErrorInADataFileSaysWhere() throws Exception {
		File dir = tmp.newFolder("bad");
		file(dir, "example.com/x.en", "\ttype org.rallavan.PendingDomain\n\t\tcolour \"domain\" \"red\"\n");
		try {
			storage.loadFrom(dir);
			fail("loaded a bad file");
		} catch (RuntimeException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("x.en:2:"));
		}
	}

	/**
	 * Slot values come from the names given to load and get in run(); creating P1, which the
	 * calling test has already stored, makes the unit roll back.
	 */
	public void check(UnitOfWork uow, Relation r, @Slot("entity") PendingDomain pd, @Slot("user") String user) {
		seen = user + "@" + pd.get("domain");
		r.create(P1, pending("other.com"));
	}

	/**
	 * Nothing is stored at entity/p2, so pd is null and seen becomes "found null".
	 */
	public void make(Relation r, @Slot("entity") PendingDomain pd) {
		seen = "found " + pd;
		r.create("data://example.com/entity/p2", pending("made.com"));
	}

	public void bump(Relation r, @Slot("entity") PendingDomain pd) {
		// A second unit changes P1 and is blocked until it is done, so by the time r.update runs,
		// P1 differs from what this unit read.
		UnitOfWork other = unit();
		other.relation(null).update(P1, pending("first.com"));
		other.block();
		r.update(P1, pd);
	}

	public void failed(TxError e) {
		rolledBack = e;
	}

	public void done(TxError e) {
		// committed is true only when the unit finished with no error.
		committed = e == null;
	}

	private UnitOfWork run(String logic) throws Exception {
		UnitOfWork uow = unit();
		Relation r = uow.relation(this);
		r.load("user", "alice");
		// "make" reads the empty p2 slot; every other logic reads P1.
		r.get("entity", logic.equals("make") ? "data://example.com/entity/p2" : P1);
		r.logic(logic);
		r.whenCommitted("done");
		r.whenRolledBack("failed");
		// block waits for the logic and the done or failed callback before the test asserts.
		uow.block();
		return uow;
	}

	@Test
	public void logicRunsOnItsSlotsAndACreateOfAnIdThatExistsRollsTheUnitBack() throws Exception {
		// P1 is written directly with shove, outside any unit, so it already exists when check
		// creates it.
		storage.shove(env.newContext(), ZiIdURI.fromString(P1), pending("example.com"));
		UnitOfWork uow = run("check");
		assertEquals("alice@example.com", seen);
		assertTrue(uow.hadError());
		// The error passed to failed is the same object the unit reports, and P1 keeps its
		// original domain.
		assertSame(uow.getError(), rolledBack);
		assertFalse(committed);
		assertEquals("example.com", ((PendingDomain) storage.probe(env.newContext(), P1)).get("domain"));
	}

	@Test
	public void aSlotWithNothingStoredIsNullAndTheUnitCommits() throws Exception {
		UnitOfWork uow = run("make");
		assertEquals("found null", seen);
		assertFalse(uow.hadError());
		assertTrue(committed);
		assertEquals("made.com", ((PendingDomain) storage.probe(env.newContext(), "data://example.com/entity/p2")).get("domain"));
	}

	@Test
	public void anUpdateOfAnObjectChangedSinceItWasReadFails() throws Exception {
		storage.shove(env.newContext(), ZiIdURI.fromString(P1), pending("example.com"));
		UnitOfWork uow = run("bump");
		assertTrue(uow.hadError());
		assertNotNull(rolledBack);
		assertEquals("first.com", ((PendingDomain) storage.probe(env.newContext(), P1)).get("domain"));
	}

	public void late(@Slot("late") String s) {
		seen = s;
	}

	@Test
	public void aBackgroundSlotLoadedAfterEnactRunsTheLogicAndALateWhenCommittedIsStillCalled() throws Exception {
		UnitOfWork uow = unit();
		Relation r = uow.relation(this);
		r.logic("late");
		// "late" is a background slot, so enact can start the unit before it is loaded; loading it
		// afterwards runs the logic, and a whenCommitted added after enact is still called.
		r.background("late");
		uow.enact();
		r.load("late", "at last");
		r.whenCommitted("done");
		uow.waitForResult();
		assertEquals("at last", seen);
		assertTrue(committed);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aContentObjectAndAnEntityLinkAreWrittenAndReadBack() throws Exception {
		// The content object is stored first so cs.get can hand it to the package's mainjs list;
		// the read-back object must keep both its key and its bytes.
		cs.store("packages/p/1/js/p.js", "hello".getBytes("UTF-8"), "text/javascript");
		UnitOfWork uow = unit();
		FLEvalContext ucx = (FLEvalContext) uow;
		CodePackageVersion cpv = (CodePackageVersion) CodePackageVersion.eval(ucx, "p", "1", new ArrayList<>());
		((List<Object>) cpv._field_mainjs(ucx)).add(cs.get("packages/p/1/js/p.js"));
		String id = factory.nextInSequence("data", "example.com", "entity").toString();
		Relation r = uow.relation(null);
		r.create(id, cpv);
		// The crobag entry links key "k1" of crobag c to the new entity, and obtainLinkMember
		// finds it again by that key.
		r.link(new CrobagEntry(ZiIdURI.fromString("data://example.com/crobag/c"), "k1", ZiIdURI.fromString(id)));
		uow.block();
		assertFalse(uow.hadError());

		FLEvalContext cx = (FLEvalContext) env.newContext();
		CodePackageVersion back = (CodePackageVersion) storage.probe(cx, id);
		ContentObject co = (ContentObject) ((List<Object>) back._field_mainjs(cx)).get(0);
		assertEquals("packages/p/1/js/p.js", co.key());
		assertEquals("hello", co.asString());
		CrobagEntry ce = (CrobagEntry) storage.obtainLinkMember(cx, "Crobags", "data://example.com/crobag/c", "k1");
		assertEquals(id, ce.entity().toString());
	}

	@Test
	public void idsInASequenceComeAfterOnesTaken() {
		// Worked example: an empty "entity" sequence yields 1; after id 1500 is marked taken, the
		// next is 2001, not 1501; the "persona" sequence is separate and still starts at 1.
		assertEquals("data://d.com/entity/1", factory.nextInSequence("data", "d.com", "entity").toString());
		factory.taken("data://d.com/entity/1500");
		assertEquals("data://d.com/entity/2001", factory.nextInSequence("data", "d.com", "entity").toString());
		assertEquals("data://d.com/persona/1", factory.nextInSequence("data", "d.com", "persona").toString());
	}

	private IMContentStorage fromZip(File f) {
		// IMContentStorage reads the zip path from this property when constructed; clearing it in
		// finally keeps it from leaking into stores built later.
		System.setProperty("org.rallavan.memory.zip", f.getPath());
		try {
			return new IMContentStorage("http://localhost/", new JSONArray());
		} finally {
			System.clearProperty("org.rallavan.memory.zip");
		}
	}

	@Test
	public void aContentTypeInAZipIsNotLoadedAsTheContent() throws Exception {
		File f = tmp.newFile("ct.zip");
		try (ZipOutputStream zs = new ZipOutputStream(new FileOutputStream(f))) {
			// An entry under "ct/" holds the content type of a.txt, so a zip with only that entry
			// must give no content for a.txt.
			zs.putNextEntry(new ZipEntry("ct/a.txt"));
			zs.write("text/plain".getBytes("UTF-8"));
		}
		assertNull(fromZip(f).get("a.txt"));
	}

	@Test
	public void theZipOfTheStoreIsFinishedOnceAndLoadsBack() throws Exception {
		cs.store("a.txt", "hello".getBytes("UTF-8"), "text/plain");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int[] dones = new int[1];
		// The proxy Responder counts done calls and copies each write's bytes into body; write
		// answers true and every other call null.
		Responder r = (Responder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Responder.class }, (p, m, a) -> {
			if (m.getName().equals("done"))
				dones[0]++;
			else if (m.getName().equals("write"))
				body.write((byte[]) a[0], (int) a[1], (int) a[2]);
			return m.getName().equals("write") ? true : null;
		});
		ZipContents zc = new ZipContents(storage, storage, cs);
		zc.requestMethod("GET");
		zc.process(r);
		// done must be called exactly once, and the bytes written must form a zip that a new
		// content store loads "hello" back from.
		assertEquals(1, dones[0]);
		File f = tmp.newFile("store.zip");
		Files.write(f.toPath(), body.toByteArray());
		assertEquals("hello", fromZip(f).get("a.txt").asString());
	}
}
