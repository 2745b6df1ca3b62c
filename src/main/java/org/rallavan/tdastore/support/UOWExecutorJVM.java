/*
 * Runs each piece of a unit's work on one of two executors, the blocking one when asked. Any
 * Throwable a piece throws becomes an error log line and a fatal error on its unit.
 */
package org.rallavan.tdastore.support;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UOWExecutorJVM implements UOWExecutor {
	private static final Logger logger = LoggerFactory.getLogger("UOW");
	private final Executor main;
	private final Executor blocking;

	public UOWExecutorJVM(Executor main, Executor blocking) {
		this.main = main;
		this.blocking = blocking;
	}

	@Override
	public Executor getMain() {
		return main;
	}

	@Override
	public void execute(ThreadAwareUOW uow, boolean block, Runnable r) {
		(block ? blocking : main).execute(() -> {
			try {
				// Catching Throwable here reports the failure to the unit, so it does not end up
				// only on the executor's thread.
				r.run();
			} catch (Throwable t) {
				logger.error("error in " + uow, t);
				uow.fatalError(t);
			}
		});
	}
}
