/*
 * Called with a unit, an id and a handler to notify one subscriber.
 */
package org.rallavan.tdastore;

import org.rallavan.tdastore.gls.UnitOfWork;

public interface NotifySubscriber {
	void tellSubscriber(UnitOfWork uow, String id, Object handler);
}
