/*
 * Wraps a RallavanTestModule and forwards each call to it unchanged, for callers that work with
 * plain strings and JSONObjects. The two obtain methods are the exception: each creates a
 * BoundVar, lets the module fill it, and then turns whatever it holds into JSON text that is
 * returned under a "value" key. close() closes the wrapped module.
 */
package org.rallavan.storage.memory;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.flasck.jvm.container.BoundVar;
import org.flasck.jvm.fl.FlasTestException;
import org.rallavan.ziwsh.intf.Beachhead;
import org.rallavan.ziwsh.jvm.CollectingState;
import org.rallavan.ziwsh.jvm.JsonFieldsMarshaller;
import org.rallavan.ziwsh.jvm.ObjectMarshaller;
import org.zinutils.exceptions.WrappedException;

public class RallavanTestModuleChrome implements Closeable {
	private final RallavanTestModule ztm;

	public RallavanTestModuleChrome(RallavanTestModule ztm) {
		this.ztm = ztm;
	}

	public boolean hasRallavan(String name) {
		return ztm.hasRallavan(name);
	}

	public String baseport(String name, Integer port) throws Exception {
		return ztm.baseport(name, port);
	}

	public void data(String name, String datadir) {
		ztm.data(name, datadir);
	}

	public void user(String rallavan, String user) {
		ztm.user(rallavan, user);
	}

	public void dump(String rallavan) {
		ztm.dump(rallavan);
	}

	public BidirectionalTransport attach(String name, String user) {
		return ztm.attach(name, user);
	}

	public void hasBench(String rallavan, String arena, String bench) throws FlasTestException {
		ztm.hasBench(rallavan, arena, bench);
	}

	public void hasEntityLink(String rallavan, String benchId, String entityId) throws FlasTestException {
		ztm.hasEntityLink(rallavan, benchId, entityId);
	}

	public void connectBeachhead(BidirectionalTransport trans, Beachhead bh) {
		ztm.connectBeachhead(trans, bh);
	}

	/**
	 * The module fills bv through its bound-variable argument, and marshalBound then reads the
	 * result back out of it.
	 */
	public JSONObject obtainDataEntry(String rallavan, String ziid, String ty, JSONObject iv) throws FlasTestException, JSONException {
		BoundVar bv = new BoundVar("hello");
		ztm.obtainDataEntry(rallavan, ziid, ty, bv);
		return marshalBound(bv);
	}

	public JSONObject obtainPersona(String rallavan, String arena, String bench, String identity, String ty, JSONObject iv) throws FlasTestException {
		BoundVar bv = new BoundVar("hello");
		ztm.obtainPersona(rallavan, arena, bench, identity, ty, bv);
		return marshalBound(bv);
	}

	/**
	 * Serializes bv.introduced() with an ObjectMarshaller over a JsonFieldsMarshaller that writes
	 * into a StringWriter. The result looks like {"value": "<json text>"}, so the payload is a
	 * string and not a nested object. Any checked or unchecked failure is rethrown unchecked
	 * through WrappedException.
	 */
	private JSONObject marshalBound(BoundVar bv) {
		try {
			JsonFactory jf = new JsonFactory();
			StringWriter sw = new StringWriter();
			JsonGenerator gen = jf.createGenerator(sw);
			JsonFieldsMarshaller fm = new JsonFieldsMarshaller(gen, null, new CollectingState());
			ObjectMarshaller om = new ObjectMarshaller(fm, true);
			om.marshal(null, bv.introduced());
			// The Jackson generator buffers its output, so it must be closed before sw.toString();
			// otherwise the returned text could be empty or cut short.
			gen.close();
			return new JSONObject().put("value", sw.toString());
		} catch (Exception e) {
			throw WrappedException.wrap(e);
		}
	}

	public RallavanTestInstance getRallavan(String name) {
		return ztm.getRallavan(name);
	}

	@Override
	public void close() throws IOException {
		ztm.close();
	}

}
