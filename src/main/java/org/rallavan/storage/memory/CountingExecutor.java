/*
 * Runs tasks on the wrapped service while holding the counter for each one, so the counter
 * reflects tasks not yet finished.
 */
package org.rallavan.storage.memory;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.zinutils.sync.LockingCounter;

public class CountingExecutor implements Executor {
	private final LockingCounter counter;
	private final ExecutorService svc;

	public CountingExecutor(LockingCounter counter, ExecutorService svc) {
		this.counter = counter;
		this.svc = svc;
	}

	@Override
	public void execute(Runnable command) {
		counter.lock("executor");
		svc.execute(()-> {
			try {
				command.run();
			} finally {
				counter.release("executor");
			}
		});
	}

}
