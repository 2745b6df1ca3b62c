/*
 * Adapts calls from a JavaScript host to a wrapped RallavanTestModule. Each method drops the
 * JSObject context and forwards its string arguments unchanged. The two obtain methods instead
 * receive their result through a BoundVar. They turn it into a JSON string with Jackson and the
 * marshaller classes, then pass that string back by calling "result" on the supplied JSObject
 * handler. Failures during serialisation are rethrown unchecked.
 */
package org.rallavan.storage.memory;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.StringWriter;

import netscape.javascript.JSObject;

import org.flasck.jvm.container.BoundVar;
import org.flasck.jvm.fl.FlasTestException;
import org.rallavan.ziwsh.jvm.CollectingState;
import org.rallavan.ziwsh.jvm.JsonFieldsMarshaller;
import org.rallavan.ziwsh.jvm.ObjectMarshaller;
import org.zinutils.exceptions.WrappedException;

public class RallavanTestModuleJS implements RallavanTesterJS {
	/**
	 * Every operation is delegated to this module; it is set once in the constructor.
	 */
	private final RallavanTestModule actual;

	public RallavanTestModuleJS(RallavanTestModule actual) {
		this.actual = actual;
	}

	@Override
	public void data(JSObject cx, String rallavan, String dir) {
		actual.data(rallavan, dir);
	}

	@Override
	public void user(JSObject cx, String rallavan, String user) {
		actual.user(rallavan, user);
	}

	@Override
	public void dump(JSObject cx, String rallavan) {
		actual.dump(rallavan);
	}

	@Override
	public void attach(JSObject cx, String rallavan, String user) {
		actual.attach(rallavan, user);
	}

	@Override
	public void hasBench(JSObject cx, String rallavan, String arena, String bench) throws FlasTestException {
		actual.hasBench(rallavan, arena, bench);
		
	}

	@Override
	public void hasEntityLink(JSObject cx, String rallavan, String benchId, String entity) throws FlasTestException {
		actual.hasEntityLink(rallavan, benchId, entity);
		
	}

	@Override
	public void obtainDataEntry(JSObject cx, String rallavan, String ziid, String ty, JSObject ih) throws FlasTestException {
		// The module fills this holder instead of returning a value, so it is read only after the
		// call below.
		BoundVar bv = new BoundVar();
		actual.obtainDataEntry(rallavan, ziid, ty, bv);
		try {
			JsonFactory jf = new JsonFactory();
			StringWriter sw = new StringWriter();
			JsonGenerator gen = jf.createGenerator(sw);
			JsonFieldsMarshaller fm = new JsonFieldsMarshaller(gen, null, new CollectingState());
			ObjectMarshaller om = new ObjectMarshaller(fm, true);
			om.marshal(bv.introduced());
			// Closing flushes buffered output into the StringWriter; reading sw before this could
			// give incomplete JSON.
			gen.close();
			// The JSON text is handed back by invoking the handler's "result" method.
			ih.call("result", sw.toString());
		} catch (Exception e) {
			// Checked exceptions such as IOException from the generator leave as unchecked
			// wrappers; a FlasTestException from the call above is outside the try and propagates
			// unchanged.
			throw WrappedException.wrap(e);
		}
	}
	
	@Override
	public void obtainPersona(JSObject cx, String rallavan, String arena, String bench, String identity, String ty, JSObject ih) throws FlasTestException {
		// Same holder-then-serialise sequence as obtainDataEntry.
		BoundVar bv = new BoundVar();
		actual.obtainPersona(rallavan, arena, bench, identity, ty, bv);
		try {
			JsonFactory jf = new JsonFactory();
			StringWriter sw = new StringWriter();
			JsonGenerator gen = jf.createGenerator(sw);
			JsonFieldsMarshaller fm = new JsonFieldsMarshaller(gen, null, new CollectingState());
			ObjectMarshaller om = new ObjectMarshaller(fm, true);
			om.marshal(bv.introduced());
			gen.close();
			ih.call("result", sw.toString());
		} catch (Exception e) {
			throw WrappedException.wrap(e);
		}
	}
}
