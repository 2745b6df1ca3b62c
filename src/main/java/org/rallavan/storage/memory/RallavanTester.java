/*
 * Declares the test-harness operations, each taking an FLEvalContext and untyped Object arguments.
 * Implementations therefore have to resolve and cast every argument themselves.
 */
package org.rallavan.storage.memory;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.FlasTestException;

/**
 * This interface declares the actual natives used by Rallavan's testing harness.
 * There is a "JVM" implementation of this class.
 */
public interface RallavanTester {

	void attach(FLEvalContext cx, Object name, Object user);

	void baseport(FLEvalContext cx, Object rallavan, Object port);

	void data(FLEvalContext cx, Object name, Object datadir);

	void user(FLEvalContext cx, Object name, Object user);

	void dump(FLEvalContext cx, Object name);

	void hasBench(FLEvalContext cx, Object rallavan, Object arenaId, Object bench) throws FlasTestException;
	
	void hasEntityLink(FLEvalContext cx, Object rallavan, Object benchId, Object entity) throws FlasTestException;

	/**
	 * In the JVM implementation, iv must be a BoundVar that receives the looked-up entry, and
	 * every other argument must resolve to a String.
	 */
	void obtainDataEntry(FLEvalContext cx, Object rallavan, Object ziid, Object ty, Object iv) throws FlasTestException;

	void obtainPersona(FLEvalContext cx, Object rallavan, Object arena, Object bench, Object identity, Object ty, Object iv) throws FlasTestException;

}
