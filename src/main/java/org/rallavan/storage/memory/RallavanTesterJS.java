/*
 * Declares the test operations callable from JavaScript; each takes a JSObject context first, then
 * the rallavan name.
 */
package org.rallavan.storage.memory;

import netscape.javascript.JSObject;

import org.flasck.jvm.fl.FlasTestException;

public interface RallavanTesterJS {
	void attach(JSObject cx, String rallavan, String user);

	void data(JSObject cx, String rallavan, String dir);

	void user(JSObject cx, String rallavan, String user);

	void dump(JSObject cx, String rallavan);

	void hasBench(JSObject cx, String rallavan, String arena, String bench) throws FlasTestException;

	void hasEntityLink(JSObject cx, String rallavan, String benchId, String entity) throws FlasTestException;

	/**
	 * These two return nothing directly; their results are delivered by calling into the ih
	 * handler.
	 */
	void obtainDataEntry(JSObject cx, String rallavan, String ziid, String ty, JSObject ih) throws FlasTestException;
	void obtainPersona(JSObject cx, String rallavan, String arena, String bench, String identity, String ty, JSObject ih) throws FlasTestException;
}
