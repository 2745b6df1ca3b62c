/*
 * Records that an entity sits on a bench within an arena, as a row in the "EntityBench" table. The
 * entity id is the hash key and the bench id the range key, so one entity has one row per bench,
 * with the arena carried only as a plain field. fields() and fromWire use the map names "entity",
 * "bench" and "arena" and must stay in step.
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

public class EntityOnBench implements EntityLink {
	private final ZiId bench;
	private final ZiId entityID;
	private ZiId arena;

	public EntityOnBench(ZiId benchID, ZiId entityID, ZiId arenaID) {
		this.bench = benchID;
		this.entityID = entityID;
		this.arena = arenaID;
	}

	@Override
	public String table() {
		return "EntityBench";
	}

	@Override
	public String hash() {
		return entityID.toString();
	}

	@Override
	public String range() {
		return bench.toString();
	}

	/**
	 * Returns the arena id in its string form, the same value fields() stores under "arena".
	 */
	public String arenaId() {
		return arena.toString();
	}
	
	@Override
	public Map<String, Object> fields() throws IOException {
		TreeMap<String, Object> ret = new TreeMap<String, Object>();
		ret.put("entity", entityID.toString());
		ret.put("bench", bench.toString());
		ret.put("arena", arena.toString());
		return ret;
	}
	
	public static EntityOnBench fromWire(UnitOfWork uow, ObjectMarshalling om, Map<String, Object> flds) {
		// The constructor takes the bench first, so "bench" and "entity" are read in the reverse
		// of their order in fields().
		return new EntityOnBench(ZiIdURI.fromString((String) flds.get("bench")), ZiIdURI.fromString((String) flds.get("entity")), ZiIdURI.fromString((String) flds.get("arena")));
	}
}
