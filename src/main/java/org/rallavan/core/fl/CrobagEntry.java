/*
 * Represents one keyed link from a crobag id to an entity id as a row in the "Crobags" table, with
 * the crobag id as hash key and the string key as range key, so each crobag holds at most one
 * entity per key. fields() writes all three values as strings under "crobag", "key" and "entity",
 * and fromWire reads those same names back, so the two must change together.
 */
package org.rallavan.core.fl;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.rallavan.common.ZiIdURI;
import org.rallavan.intf.ZiId;
import org.rallavan.paas.interfaces.EntityLink;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.ObjectMarshalling;

public class CrobagEntry implements EntityLink {
	private final ZiId crobag;
	private final String key;
	private final ZiId entity;

	public CrobagEntry(ZiId crobag, String key, ZiId entity) {
		this.crobag = crobag;
		this.key = key;
		this.entity = entity;
	}

	@Override
	public String table() {
		return "Crobags";
	}

	@Override
	public String hash() {
		return crobag.toString();
	}

	@Override
	public ZiId entity() {
		return entity;
	}

	@Override
	public String range() {
		return key;
	}

	@Override
	public Map<String, Object> fields() throws IOException {
		TreeMap<String, Object> ret = new TreeMap<String, Object>();
		ret.put("crobag", crobag.toString());
		ret.put("key", key);
		ret.put("entity", entity.toString());
		return ret;
	}

	public static Object fromWire(UnitOfWork uow, ObjectMarshalling om, Map<String, Object> fields) {
		// Parses the stored crobag and entity strings back into ids with ZiIdURI.fromString; the
		// key string is passed through unchanged.
		return new CrobagEntry(ZiIdURI.fromString((String) fields.get("crobag")), (String) fields.get("key"), ZiIdURI.fromString((String) fields.get("entity")));
	}

	@Override
	public String toString() {
		return "Crobag{" + crobag + "[" + key + "] => " + entity + "}";
	}

}
