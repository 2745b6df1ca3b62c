package org.rallavan.tdastore.support;

import java.util.concurrent.Executor;

public interface UOWExecutor {
	Executor getMain();
	// run a piece of a unit's work; blocking pieces (that wait) go to their own threads
	void execute(ThreadAwareUOW uow, boolean blocking, Runnable r);
}
