package org.rallavan.paas.interfaces;

import org.rallavan.ziwsh.intf.Wireable;
import org.zinutils.exceptions.NotImplementedException;

// a link stored in a table, found by its hash and range
public interface EntityLink<T> extends Wireable {
	String table();
	String hash();
	String range();

	// the entity a link leads to, for the links that lead to one
	default T entity() {
		throw new NotImplementedException("entity() of " + table());
	}
}
