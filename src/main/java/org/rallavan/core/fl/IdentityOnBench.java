/*
 * Records that an identity is present on a bench through a given persona, as a row in the
 * "IdentityBench" table. The identity id is the hash key and the bench id the range key, so each
 * identity has one row per bench and one persona on it. fields() writes "identity", "bench" and
 * "persona" as strings, and fromWire reads the same names back.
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

public class IdentityOnBench implements EntityLink {
	private final ZiId identityID;
	private final ZiId benchID;
	private final ZiId personaID;

	public IdentityOnBench(ZiId identityID, ZiId benchID, ZiId personaID) {
		this.identityID = identityID;
		this.benchID = benchID;
		this.personaID = personaID;
	}

	@Override
	public String table() {
		return "IdentityBench";
	}

	@Override
	public String hash() {
		return identityID.toString();
	}

	@Override
	public String range() {
		return benchID.toString();
	}

	@Override
	public Map<String,Object> fields() throws IOException {
		TreeMap<String, Object> ret = new TreeMap<String, Object>();
		ret.put("identity", identityID.toString());
		ret.put("bench", benchID.toString());
		ret.put("persona", personaID.toString());
		return ret;
	}

	public static IdentityOnBench fromWire(UnitOfWork uow, ObjectMarshalling om, Map<String, Object> flds) {
		return new IdentityOnBench(ZiIdURI.fromString((String) flds.get("identity")), ZiIdURI.fromString((String) flds.get("bench")), ZiIdURI.fromString((String) flds.get("persona")));
	}
}
