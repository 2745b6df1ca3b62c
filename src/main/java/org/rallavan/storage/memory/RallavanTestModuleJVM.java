/*
 * Implements RallavanTester for the JVM by resolving arguments with cx.full, casting them to
 * String or Integer, and delegating to a RallavanTestModule. attach also links the new transport
 * to the context's broker, creating a beachhead if the broker has none yet.
 */
package org.rallavan.storage.memory;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.container.BoundVar;
import org.flasck.jvm.fl.FlasTestException;
import org.rallavan.ziwsh.intf.Beachhead;
import org.zinutils.exceptions.WrappedException;

public class RallavanTestModuleJVM implements RallavanTester {
	private final RallavanTestModule actual;

	public RallavanTestModuleJVM(RallavanTestModule actual) {
		this.actual = actual;
	}

	@Override
	public void attach(FLEvalContext cx, Object name, Object user) {
		// Only name goes through cx.full here; user is cast to String exactly as it was passed.
		name = cx.full(name);
		BidirectionalTransport trans = actual.attach((String) name, (String)user);
		// A beachhead is connected only the first time per broker. Later attaches still get their
		// own transport, but they are not connected to a new beachhead.
		if (!cx.getBroker().hasBeachhead()) {
			Beachhead bh = cx.getBroker().connectBeachhead((String) name, trans.toRallavan);
			actual.connectBeachhead(trans, bh);
		}
	}

	@Override
	public void baseport(FLEvalContext cx, Object rallavan, Object port) {
		try {
			// The module returns an error message, or null on success. A non-null message becomes
			// a RuntimeException, which the catch below also wraps, so every failure leaves as a
			// WrappedException.
			String err = actual.baseport((String) cx.full(rallavan), (Integer) cx.full(port));
			if (err != null)
				throw new RuntimeException(err);
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
	}

	@Override
	public void data(FLEvalContext cx, Object name, Object datadir) {
		name = cx.full(name);
		actual.data((String) name, (String) datadir);
	}

	@Override
	public void user(FLEvalContext cx, Object name, Object user) {
		name = cx.full(name);
		actual.user((String) name, (String) user);
	}
	
	@Override
	public void dump(FLEvalContext cx, Object name) {
		name = cx.full(name);
		actual.dump((String) name);
	}

	@Override
	public void hasBench(FLEvalContext cx, Object rallavan, Object arenaId, Object bench) throws FlasTestException {
		rallavan = cx.full(rallavan);
		actual.hasBench((String)rallavan, (String) arenaId, (String) bench);
	}

	@Override
	public void hasEntityLink(FLEvalContext cx, Object rallavan, Object benchId, Object entity) throws FlasTestException {
		rallavan = cx.full(rallavan);
		actual.hasEntityLink((String)rallavan, (String) benchId, (String) entity);
	}

	@Override
	public void obtainDataEntry(FLEvalContext cx, Object rallavan, Object ziid, Object ty, Object iv) throws FlasTestException {
		rallavan = cx.full(rallavan);
		ziid = cx.full(ziid);
		ty = cx.full(ty);
		// iv is not resolved and must already be a BoundVar; the module writes its result into it.
		actual.obtainDataEntry((String) rallavan, (String) ziid, (String) ty, (BoundVar)iv);
	}

	@Override
	public void obtainPersona(FLEvalContext cx, Object rallavan, Object arena, Object bench, Object identity, Object ty, Object iv) throws FlasTestException {
		rallavan = cx.full(rallavan);
		arena = cx.full(arena);
		bench = cx.full(bench);
		identity = cx.full(identity);
		ty = cx.full(ty);
		actual.obtainPersona((String) rallavan, (String) arena, (String) bench, (String) identity, (String) ty, (BoundVar)iv);
	};
}
