/*
 * Represents one object in the in-memory content store: a key, a content type and a byte array,
 * with URLs derived from the owning store. The bytes can be read as UTF-8 text, as a stream or as
 * the array itself. On the wire the object becomes a map of its key and public URLs. fromWire
 * turns that map back into the stored object by looking the key up in the context's content store.
 */
package org.rallavan.storage.memory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeMap;

import org.flasck.jvm.rallavan.ContentObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.paas.interfaces.PAASContext;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.ObjectMarshalling;
import org.rallavan.ziwsh.intf.Wireable;

public class IMCSObject implements ContentObject, Wireable {
	public static final Logger logger = LoggerFactory.getLogger("RallavanTI");
	private final IMContentStorage cs;
	private final String key;
	private final String contentType;
	private final byte[] bs;

	public IMCSObject(IMContentStorage cs, String key, String contentType, byte[] bs) {
		this.cs = cs;
		this.key = key;
		this.contentType = contentType;
		this.bs = bs;
	}

	@Override
	public String key() {
		return key;
	}

	@Override
	public String url() {
		return cs.url(key).toString();
	}
	
	@Override
	public String writeUrl() {
		return cs.writeUrl(key).toString();
	}

	@Override
	public long length() {
		return bs.length;
	}

	@Override
	public String asString() {
		try {
			return new String(bs, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			logger.error("No UTF-8", ex);
			return "";
		}
	}

	@Override
	public byte[] asByteArray() {
		// Returns the held array itself, so changes to it change the stored content.
		return bs;
	}

	@Override
	public InputStream asStream() {
		return new ByteArrayInputStream(bs);
	}
	
	@Override
	public Map<String, Object> fields() throws IOException {
		Map<String, Object> ret = new TreeMap<String, Object>();
		// The "_wireable" entry marks the map as a content object; the TreeMap keeps the fields in
		// key order.
		ret.put("_wireable", "contentObject");
		ret.put("key", key);
		ret.put("publicGet", cs.publicUrl(key));
		ret.put("publicPut", cs.publicWriteTo(key));
		return ret;
	}

	public static IMCSObject fromWire(EvalContext cx, ObjectMarshalling om, Map<String, Object> args) {
		IMContentStorage cs = (IMContentStorage) ((PAASContext)cx).getContentStore();
		// Yields null if the store has no object under that key.
		return cs.get((String) args.get("key"));
	}

	@Override
	public String contentType() {
		return contentType;
	}

	@Override
	public String toString() {
		return "IMCO[" + key() + ":" + contentType + "]";
	}

}
