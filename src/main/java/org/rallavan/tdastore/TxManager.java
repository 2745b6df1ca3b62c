/*
 * Source of fresh units of work, through newUnit.
 */
package org.rallavan.tdastore;

import org.rallavan.tdastore.gls.UnitOfWork;

public interface TxManager {
	UnitOfWork newUnit();
}
