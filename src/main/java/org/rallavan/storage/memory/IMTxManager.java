/*
 * Hands out in-memory units of work, each sharing this manager's storage, content store and
 * executors and named by a per-manager counter.
 */
package org.rallavan.storage.memory;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.flasck.jvm.container.FLEnvironment;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.support.TxManagerThreading;
import org.rallavan.tdastore.support.UOWExecutor;
import org.rallavan.ziwsh.intf.Param;

public class IMTxManager extends TxManagerThreading {
	/**
	 * Shared across all instances: each one built from named parameters takes the next index,
	 * giving bases 0, 32768, 65536 and so on.
	 */
	static AtomicInteger idx = new AtomicInteger(0);
	private final FLEnvironment env;
	private final TDAStorage storage;
	private final ContentStorage contentStore;
	private final Executor exec;
	private final UOWExecutor uowexec;
	/**
	 * Per-instance counter, so units are named tx-1, tx-2 and onward within each manager, and two
	 * managers can both issue tx-1.
	 */
	private final AtomicInteger nextId = new AtomicInteger(0);

	public IMTxManager(@Param("instantiatableName")String name, @Param("env") FLEnvironment env, @Param("storage") TDAStorage storage,
			@Param("contentStore") ContentStorage contentStore, @Param("uowexec") UOWExecutor uowexec) {
		this(env, storage, contentStore, uowexec, name, idx.getAndIncrement() * 32768);
	}

	public IMTxManager(FLEnvironment env, TDAStorage storage, ContentStorage contentStore, UOWExecutor uowexec, String pfx, int base) {
		super(pfx, base);
		this.env = env;
		this.storage = storage;
		this.contentStore = contentStore;
		this.uowexec = uowexec;
		this.exec = uowexec.getMain();
	}

	@Override
	public UnitOfWork newUnit() {
		String id = "tx-" + nextId.incrementAndGet();
		return new IMUnitOfWork(env, id, this, storage, contentStore, exec, uowexec);
	}
}
