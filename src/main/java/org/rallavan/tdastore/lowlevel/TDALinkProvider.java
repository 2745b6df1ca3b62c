/*
 * Given each link through next, then told complete at the end.
 */
package org.rallavan.tdastore.lowlevel;

import org.rallavan.paas.interfaces.EntityLink;

public interface TDALinkProvider {
	void next(EntityLink link);
	void complete();
}
