/*
 * Records that a secondary index or key catalogue applies within an arena, as a row in the
 * "SecondaryInArena" table. The arena id is the hash key and the catalogue id the range key, so an
 * arena lists each catalogue once. Besides the ids it carries a bytype flag and an optional entity
 * name; fields() and fromWire share the map names. iskey and indexClass read the catalogue id,
 * both requiring it to be a ZiIdURI.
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

public class SecondaryInArena implements EntityLink {
	private final ZiId arenaID;
	private final ZiId catalogueID;
	public final boolean bytype;
	public final String ofEntity;

	public SecondaryInArena(ZiId aid, ZiId catalogueID, boolean bytype, String ofEntity) {
		this.arenaID = aid;
		this.catalogueID = catalogueID;
		this.bytype = bytype;
		this.ofEntity = ofEntity;
	}

	@Override
	public String table() {
		return "SecondaryInArena";
	}

	/**
	 * Casts the catalogue id to ZiIdURI and returns its last segment; any other ZiId type throws
	 * ClassCastException.
	 */
	public String indexClass() {
		return ((ZiIdURI)catalogueID).lastSegment();
	}

	@Override
	public String hash() {
		return arenaID.toString();
	}

	@Override
	public String range() {
		return catalogueID.toString();
	}

	@Override
	public Map<String,Object> fields() throws IOException {
		TreeMap<String, Object> ret = new TreeMap<String, Object>();
		ret.put("catalogue", catalogueID.toString());
		ret.put("arena", arenaID.toString());
		ret.put("bytype", bytype);
		// ofEntity is optional, so when absent no entry is written and fromWire reads it back as
		// null.
		if (ofEntity != null)
			ret.put("ofEntity", ofEntity);
		return ret;
	}

	public static Object fromWire(UnitOfWork uow, ObjectMarshalling om, Map<String, Object> fields) {
		// The "bytype" value is cast to Boolean and unboxed, so a map without it throws
		// NullPointerException.
		return new SecondaryInArena(ZiIdURI.fromString((String) fields.get("arena")), ZiIdURI.fromString((String) fields.get("catalogue")), (Boolean)fields.get("bytype"), (String)fields.get("ofEntity"));
	}

	@Override
	public String toString() {
		return "SIA{" + arenaID + " // " + catalogueID + "}";
	}

	/**
	 * A catalogue counts as a key catalogue exactly when its id has the "seckeycat" scheme; any
	 * other scheme gives false.
	 */
	public boolean iskey() {
		return ((ZiIdURI)catalogueID).schemeIs("seckeycat");
	}
}
