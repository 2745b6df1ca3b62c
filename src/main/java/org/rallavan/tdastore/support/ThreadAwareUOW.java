package org.rallavan.tdastore.support;

import org.rallavan.tdastore.gls.UnitOfWork;

// a unit of work whose pieces a UOWExecutor runs on its threads
public interface ThreadAwareUOW extends UnitOfWork {
}
