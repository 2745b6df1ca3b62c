/*
 * Unit of work for the in-memory store that also serves as a PAAS context, giving access to an
 * in-memory content store and turning content-object references on the wire back into stored
 * objects.
 */
package org.rallavan.storage.memory;

import java.util.Map;
import java.util.concurrent.Executor;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.container.FLEnvironment;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.paas.interfaces.PAASContext;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.support.ThreadAwareTxManager;
import org.rallavan.tdastore.support.UOWExecutor;
import org.rallavan.ziwsh.intf.ObjectMarshalling;
import org.rallavan.ziwsh.intf.Wireable;
import org.zinutils.exceptions.InvalidUsageException;

public class IMUnitOfWork extends GLUnitOfWork implements PAASContext {
	private final IMContentStorage contentStore;

	public IMUnitOfWork(FLEnvironment env, String id, ThreadAwareTxManager txmgr, TDAStorage storage, ContentStorage contentStore, Executor exec, UOWExecutor uowexec) {
		super(env, id, txmgr, storage, exec, uowexec);
		// The content store must be an IMContentStorage; any other kind fails this cast at
		// construction.
		this.contentStore = (IMContentStorage) contentStore;
	}

	public IMUnitOfWork(IMUnitOfWork from) {
		super(from);
		this.contentStore = from.contentStore;
	}

	@Override
	public FLEvalContext bindSubContext(Object to) {
		// The argument is ignored: every sub-context is a copy that shares the same content store.
		return new IMUnitOfWork(this);
	}

	@Override
	public ContentStorage getContentStore() {
		return contentStore;
	}

	@Override
	public Wireable fromWire(ClassLoader classLoader, ObjectMarshalling om, Map<String, Object> m) {
		// Maps tagged as content objects are resolved by key from the content store, and an
		// unknown key throws; every other map goes to the parent's handling.
		if (m.get("_wireable").equals("contentObject")) {
			String key = (String) m.get("key");
			IMCSObject ret = contentStore.get(key);
			if (ret == null)
				throw new InvalidUsageException("there is no entry in CS for " + key);
			return ret;
		}
		return super.fromWire(classLoader, om, m);
	}
}
