/*
 * Keeps named RallavanTestInstance objects for a test run, creating each one lazily on first use
 * of its name. It exposes test steps that configure instances (ports, data, users) and that assert
 * on their stored state. Checks resolve ids through the instance's obtain and getLink, and report
 * misses with NotFound, wrong kinds with InvalidUsageException and type mismatches with
 * AssertFailed. Two factories wrap the module for the JVM and Chrome runners; only the Chrome one
 * carries a JS bridge, and whether a bridge is present decides if connectBeachhead acts. Closing
 * the module closes every instance it created.
 */
package org.rallavan.storage.memory;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.flasck.flas.testrunner.JSJavaBridge;
import org.flasck.jvm.container.BoundVar;
import org.flasck.jvm.container.FLEnvironment;
import org.flasck.jvm.fl.AssertFailed;
import org.flasck.jvm.fl.FlasTestException;
import org.flasck.jvm.fl.NotFound;
import org.flasck.jvm.fl.TestHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.Arena;
import org.rallavan.core.concepts.Bench;
import org.rallavan.core.fl.IdentityOnBench;
import org.rallavan.intf.ZiId;
import org.rallavan.paas.interfaces.EntityLink;
import org.rallavan.ziwsh.intf.Beachhead;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;
import org.zinutils.exceptions.CantHappenException;
import org.zinutils.exceptions.InvalidUsageException;
import org.zinutils.exceptions.WrappedException;
import org.zinutils.sync.LockingCounter;

public class RallavanTestModule implements Closeable {
	private static final Logger logger = LoggerFactory.getLogger("RallavanTI");
	private final ClassLoader loader;
	private final File rootdir;
	private final LockingCounter counter;
	private final JSJavaBridge bridge;
	/**
	 * Keyed by instance name; filled only by getRallavan.
	 */
	private final Map<String, RallavanTestInstance> rallavans = new TreeMap<String, RallavanTestInstance>();

	private RallavanTestModule(ClassLoader loader, File rootdir, TestHelper helper, LockingCounter counter, JSJavaBridge bridge) {
		this.loader = loader;
		this.rootdir = rootdir;
		this.counter = counter;
		this.bridge = bridge;
	}

	/**
	 * The environment must be a TestHelper, whose test counter is shared with every instance; no
	 * bridge is set.
	 */
	public static RallavanTestModuleJVM createJVM(FLEnvironment env, File rootdir) {
		TestHelper helper = (TestHelper) env;
		return new RallavanTestModuleJVM(new RallavanTestModule(env.getLoader(), rootdir, helper, helper.getTestCounter(), null));
	}

	public static RallavanTestModuleChrome createChrome(JSJavaBridge bridge, ClassLoader loader, File rootdir) {
		RallavanTestModule me = new RallavanTestModule(loader, rootdir, null, bridge.getTestCounter(), bridge);
		return new RallavanTestModuleChrome(me);
	}

	public boolean hasRallavan(String name) {
		return rallavans.containsKey(name);
	}

	/**
	 * Returns null on success and the exception's text on failure, logging the error instead of
	 * throwing.
	 */
	@SuppressWarnings("unused")
	public String baseport(String name, Integer basePort) throws Exception {
		try {
			RallavanTestInstance inst = getRallavan(name);
			inst.servers(basePort);
			return null;
		} catch (Exception ex) {
			logger.error("failed to set baseport for " + name + ":" + basePort, ex);
			return ex.toString();
		}
	}

	@SuppressWarnings("unused")
	public void data(String name, String datadir) {
		RallavanTestInstance inst = getRallavan(name);
		inst.data(datadir);
	}

	@SuppressWarnings("unused")
	public void user(String rallavan, String user) {
		try {
			RallavanTestInstance inst = getRallavan(rallavan);
			// newConnection rebuilds these same "tok_" and "secret_" forms, so a user must be
			// added this way before attach connects as them.
			inst.tokenForUser(user, "tok_" + user, "secret_" + user);
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
	}

	@SuppressWarnings("unused")
	public void dump(String rallavan) {
		try {
			RallavanTestInstance inst = getRallavan(rallavan);
			inst.dumpDataStore();
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
	}

	@SuppressWarnings("unused")
	public BidirectionalTransport attach(String name, String user)
	{
		RallavanTestInstance inst = getRallavan(name);
		return inst.newConnection(user, counter);
	}
	
	/**
	 * Fetches the arena entity by id and requires it to be an Arena that has a bench with the
	 * given name.
	 */
	@SuppressWarnings("unused")
	public void hasBench(String rallavan, String arena, String bench) throws FlasTestException {
		RallavanTestInstance inst = getRallavan(rallavan);
		Object entry = inst.obtain(arena);
		if (entry == null)
			throw new InvalidUsageException("there is no arena " + arena);
		if (!(entry instanceof Arena)) {
			throw new InvalidUsageException("entity " + arena + " is not an arena or domain");
		}
		Arena a = (Arena) entry;
		if (a.bench(bench) == null)
			throw new NotFound(bench);
	}
	
	@SuppressWarnings("unused")
	public void hasEntityLink(String rallavan, String benchId, String entityId) throws FlasTestException {
		RallavanTestInstance inst = getRallavan(rallavan);
		ZiIdURI uri = ZiIdURI.fromString(benchId);
		// The arena id is the bench id minus its last segment, retyped as "domain" under the
		// rallavan scheme and as "arena" otherwise. The removed segment is the bench name.
		ZiIdURI arenaId = uri.removeLast().makeType(uri.schemeIs("rallavan") ? "domain" : "arena");
		Object entry = inst.obtain(arenaId);
		if (entry == null)
			throw new InvalidUsageException("there is no arena " + arenaId);
		if (!(entry instanceof Arena)) {
			throw new InvalidUsageException("entity " + arenaId + " is not an arena or domain");
		}
		Arena a = (Arena) entry;
		String benchName = uri.lastSegment();
		Bench bench = a.bench(benchName);
		if (bench == null)
			throw new NotFound("bench " + benchName + " in " + arenaId);
		// The entity must exist before its link to the bench is looked up in the EntityBench table
		// by entity id and bench id.
		entry = inst.obtain(entityId);
		if (entry == null)
			throw new InvalidUsageException("there is no entity " + entityId);
		// TODO: consider using the entityId to select EntityBench vs IdentityBench ...
		@SuppressWarnings("rawtypes")
		EntityLink link = inst.getLink("EntityBench", entityId, benchId);
		if (link == null)
			throw new NotFound(entityId + " on " + benchId);
	}
	
	public void connectBeachhead(BidirectionalTransport trans, Beachhead bh) {
		// Only the JVM variant, built without a bridge, hands the beachhead to the transport's
		// responder.
		if (bridge == null)
			trans.responder.beachhead(bh);
	}

	/**
	 * Requires the entry to be a FieldsContainerWrapper whose _type equals ty. It then strips
	 * underscore fields other than _id, _type and _clz before binding: with fields _id, _type,
	 * _version and name, only _version is cleared.
	 */
	@SuppressWarnings("unused")
	public void obtainDataEntry(String rallavan, String ziid, String ty, BoundVar iv) throws FlasTestException {
		RallavanTestInstance inst = getRallavan(rallavan);
		Object entry = inst.obtain(ziid);
		if (entry == null)
			throw new NotFound(ziid);
		if (!(entry instanceof FieldsContainerWrapper))
			throw new CantHappenException("I think everything should be an FCW");
		FieldsContainerWrapper fcw = (FieldsContainerWrapper) entry;
		if (!ty.equals(fcw.get("_type"))) {
			throw new AssertFailed(ty, fcw.get("_type"));
		}
		// Names are collected first and cleared after the walk, so the container is not changed
		// while allPlus visits it.
		Set<String> toDelete = new TreeSet<>();
		fcw.allPlus((x,y) -> {
			if (x.startsWith("_") && !x.equals("_id") && !x.equals("_type") && !x.equals("_clz"))
				toDelete.add(x);
		});
		for (String s : toDelete)
			fcw.clear(s);
		iv.bindActual(entry);
	}

	/**
	 * Finds the IdentityBench link between the identity and the bench, whose id is the arena id
	 * retyped to "bench" plus the bench name. It reads the link's persona field as an id, then
	 * binds that persona after the same checks and stripping as obtainDataEntry.
	 */
	@SuppressWarnings("unused")
	public void obtainPersona(String rallavan, String arena, String bench, String identity, String ty, BoundVar iv) throws FlasTestException {
		RallavanTestInstance inst = getRallavan(rallavan);
		ZiIdURI aid = ZiIdURI.fromString(arena);
		ZiId bid = aid.makeType("bench").append(bench);
		EntityLink link = inst.getLink("IdentityBench", identity, bid.toString());
		if (link == null)
			throw new NotFound(identity + " on " + bid);
		if (!(link instanceof IdentityOnBench)) {
			throw new RuntimeException("expected an IdentityOnBench not " + link);
		}
		try {
			IdentityOnBench iob = (IdentityOnBench) link;
			String pid = (String) iob.fields().get("persona");
			Object entry = inst.obtain(pid);
			if (entry == null)
				throw new NotFound("persona with id " + pid);
			if (!(entry instanceof FieldsContainerWrapper))
				throw new CantHappenException("I think everything should be an FCW");
			FieldsContainerWrapper fcw = (FieldsContainerWrapper) entry;
			if (!ty.equals(fcw.get("_type"))) {
				throw new AssertFailed(ty, fcw.get("_type"));
			}
			Set<String> toDelete = new TreeSet<>();
			fcw.allPlus((x,y) -> {
				if (x.startsWith("_") && !x.equals("_id") && !x.equals("_type") && !x.equals("_clz"))
					toDelete.add(x);
			});
			for (String s : toDelete)
				fcw.clear(s);
			iv.bindActual(entry);
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
	}
	
	/**
	 * Returns the existing instance for a name, or else creates one with this module's loader,
	 * root and counter and stores it.
	 */
	public RallavanTestInstance getRallavan(String name) {
		if (rallavans.containsKey(name))
			return rallavans.get(name);
		RallavanTestInstance inst = new RallavanTestInstance(this.loader, this.rootdir, name, counter);
		rallavans.put(name, inst);
		return inst;
	}

	@Override
	public void close() throws IOException {
		for (RallavanTestInstance z : rallavans.values())
			z.close();
	}

}
