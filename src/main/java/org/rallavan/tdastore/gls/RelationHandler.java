package org.rallavan.tdastore.gls;

import org.rallavan.intf.ZiIdFactory;
import org.rallavan.tdastore.TxManager;

// an object whose methods a Relation calls as its logic and on the unit's outcome;
// one that makes its own units says where from
public interface RelationHandler {
	default TxManager getTxManager() {
		return null;
	}

	default ZiIdFactory getFactory() {
		return null;
	}
}
