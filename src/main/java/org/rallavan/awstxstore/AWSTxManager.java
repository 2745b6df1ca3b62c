/*
 * Hands out in-memory units of work, each named by the current request id plus a counter. Every
 * unit gets the environment, storage, content store and executor given at construction.
 */
package org.rallavan.awstxstore;

import java.util.concurrent.atomic.AtomicInteger;

import org.flasck.jvm.container.FLEnvironment;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.storage.memory.IMUnitOfWork;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.support.TxManagerThreading;
import org.rallavan.tdastore.support.UOWExecutor;
import org.rallavan.ziwsh.intf.Param;

// The tx manager of a Lambda: its units are named after the Lambda request they serve
public class AWSTxManager extends TxManagerThreading {
	private final FLEnvironment env;
	private final TDAStorage storage;
	private final ContentStorage contentStore;
	private final UOWExecutor uowexec;
	private final AtomicInteger nextId = new AtomicInteger(0);
	/**
	 * Volatile, so a prefix set on one thread is seen by newUnit on another. Units made before any
	 * call to lambdaId get the prefix init.
	 */
	private volatile String lambdaId = "init";

	public AWSTxManager(@Param("instantiatableName") String name, @Param("env") FLEnvironment env, @Param("storage") TDAStorage storage,
			@Param("contentStore") ContentStorage contentStore, @Param("uowexec") UOWExecutor uowexec) {
		super(name, 0);
		this.env = env;
		this.storage = storage;
		this.contentStore = contentStore;
		this.uowexec = uowexec;
	}

	public void lambdaId(String id) {
		lambdaId = id;
	}

	@Override
	public UnitOfWork newUnit() {
		// The counter is never reset. If three units were made and lambdaId("r2") is then called,
		// the next unit is named r2-4.
		return new IMUnitOfWork(env, lambdaId + "-" + nextId.incrementAndGet(), this, storage, contentStore, uowexec.getMain(), uowexec);
	}
}
