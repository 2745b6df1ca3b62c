/*
 * Runs a unit of work as a serial task queue. Relation activations, storage answers and write
 * completions are posted as Runnables and run one at a time by drain on the UOWExecutor, with the
 * transaction manager bound to the unit's id. Relations made before enact are activated by enact's
 * task; later ones are activated when makeReady posts them. Each storage call raises a shared
 * outstanding count, and its posted answer lowers it. When the queue is empty after enact, nothing
 * is outstanding and no active relation waits, drain finishes once, tells every relation the
 * outcome (a null error means commit) and wakes waitForResult.
 */
package org.rallavan.cbtxstore.gls;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.container.FLEnvironment;
import org.rallavan.paas.interfaces.EntityLink;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.lowlevel.RetrievedObject;
import org.rallavan.tdastore.lowlevel.TDACreateHandler;
import org.rallavan.tdastore.lowlevel.TDADeleteHandler;
import org.rallavan.tdastore.lowlevel.TDALinkHandler;
import org.rallavan.tdastore.lowlevel.TDARetrieveHandler;
import org.rallavan.tdastore.lowlevel.TDAUpdateHandler;
import org.rallavan.tdastore.lowlevel.TDAUpsertHandler;
import org.rallavan.tdastore.support.ThreadAwareTxManager;
import org.rallavan.tdastore.support.ThreadAwareUOW;
import org.rallavan.tdastore.support.UOWExecutor;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.ObjectMarshalling;
import org.rallavan.ziwsh.intf.Wireable;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zinutils.exceptions.InvalidUsageException;
import org.zinutils.exceptions.WrappedException;

/** A unit of work: its relations' reads, logic and writes run one task at a time on the UOWExecutor;
 * once enacted and nothing is outstanding it commits (or rolls back after an error) and tells its relations.
 * Sub-contexts (bindSubContext) share the same work. */
public abstract class GLUnitOfWork implements ThreadAwareUOW, FLEvalContext, EvalContext {
	static final Logger logger = LoggerFactory.getLogger("UOW");

	/**
	 * The state shared by this unit and every sub-context made with the copy constructor; the
	 * synchronized blocks lock on it, and waitForResult waits on its monitor.
	 */
	static class Work {
		final List<GLRelation> relations = new ArrayList<>();
		final Map<Class<?>, Object> traits = new HashMap<>();
		/**
		 * Objects read through retrieve, by id, so update can hand storage the version already
		 * read instead of reading again; update removes the entry it uses.
		 */
		final Map<String, RetrievedObject<?>> records = new HashMap<>();
		final Deque<Runnable> queue = new ArrayDeque<>();
		/**
		 * draining means a drain is scheduled or running; enactCalled is set at once by enact, but
		 * enacted only when enact's posted task has run; finished stops a second completion; done
		 * is what waitForResult waits for.
		 */
		boolean draining, enactCalled, enacted, finished, done;
		/**
		 * Storage calls not yet answered; retrieve and each Write raise it and the posted answer
		 * lowers it, so the unit cannot finish while one is in flight.
		 */
		int outstanding;
		/**
		 * Only the first error is kept; fatalError ignores later ones.
		 */
		TxError error;
	}

	protected final FLEnvironment env;
	private final String id;
	private final ThreadAwareTxManager txmgr;
	private final TDAStorage storage;
	private final UOWExecutor uowexec;
	final Work work;

	public GLUnitOfWork(FLEnvironment env, String id, ThreadAwareTxManager txmgr, TDAStorage storage, Executor exec, UOWExecutor uowexec) {
		this.env = env;
		this.id = id;
		this.txmgr = txmgr;
		this.storage = storage;
		this.uowexec = uowexec;
		this.work = new Work();
		logger.info("Created UOW " + id);
	}

	/**
	 * A sub-context that shares the same Work, so relations, traits, queue and outcome are common
	 * to both.
	 */
	public GLUnitOfWork(GLUnitOfWork from) {
		this.env = from.env;
		this.id = from.id;
		this.txmgr = from.txmgr;
		this.storage = from.storage;
		this.uowexec = from.uowexec;
		this.work = from.work;
	}

	@Override
	public Relation relation(RelationHandler handler) {
		synchronized (work) {
			// atEnact is true only for relations made before enact, so only those are activated by
			// enact's task.
			GLRelation r = new GLRelation(this, handler, !work.enactCalled);
			work.relations.add(r);
			return r;
		}
	}

	@Override
	public void trait(Class<?> cls, Object value) {
		synchronized (work) {
			work.traits.put(cls, value);
		}
	}

	@Override
	public <T> T trait(Class<T> cls) {
		synchronized (work) {
			return cls.cast(work.traits.get(cls));
		}
	}

	@Override
	public void makeReady(Relation r) {
		synchronized (work) {
			if (!work.enactCalled)
				return; // made before enact, so it joins at enact
		}
		// Activation is posted rather than run here, so it runs on the drain thread in order with
		// the unit's other tasks.
		post(() -> ((GLRelation)r).activate());
	}

	@Override
	public void enact() {
		List<GLRelation> rs;
		synchronized (work) {
			work.enactCalled = true;
			// Copied under the lock so the posted task walks a snapshot while other threads may
			// still add relations.
			rs = new ArrayList<>(work.relations);
		}
		post(() -> {
			for (GLRelation r : rs)
				if (r.atEnact)
					r.activate();
			// Set inside the task, after the activations, so drain cannot finish before the
			// at-enact relations have run and posted their work.
			work.enacted = true;
		});
	}

	@Override
	public void waitForResult() {
		synchronized (work) {
			while (!work.done || work.draining) { // done, and what was asked after is done too
				try {
					work.wait();
				} catch (InterruptedException ex) {
					// Keeps the interrupt status for the caller; the unit may still be running
					// when this returns.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	@Override
	public void block() {
		enact();
		waitForResult();
	}

	@Override
	public boolean hadError() {
		synchronized (work) {
			return work.error != null;
		}
	}

	@Override
	public Throwable getError() {
		synchronized (work) {
			return work.error;
		}
	}

	@Override
	public void fatalError(Throwable t) {
		synchronized (work) {
			// A non-TxError is wrapped, so the kept error is always a TxError.
			if (work.error == null)
				work.error = t instanceof TxError ? (TxError) t : new TxError(t);
		}
		logger.error(id + " failed", t);
	}

	// the unit's tasks run one at a time, in the order posted
	void post(Runnable task) {
		synchronized (work) {
			work.queue.add(task);
			// A drain already scheduled will pick this task up; only the first post after the
			// queue ran dry schedules a new drain.
			if (work.draining)
				return;
			work.draining = true;
		}
		uowexec.execute(this, false, this::drain);
	}

	private void drain() {
		// Binds the transaction manager to this unit's id on the thread that runs the tasks.
		txmgr.bindThread(id);
		while (true) {
			Runnable task;
			TxError e;
			synchronized (work) {
				// The error is read in the same locked step as the empty check, so the outcome
				// reported matches the state at the moment finishing is decided.
				e = work.error;
				task = work.queue.poll();
				if (task == null) {
					// Stops without finishing while enact's task has not run, the unit already
					// finished, an answer is outstanding or an active relation waits; a later post
					// starts a new drain. Example: after a retrieve outstanding is 1, so the drain
					// stops; the found answer posts a task, a new drain runs it, outstanding drops
					// to 0, and the next empty poll finishes.
					if (!work.enacted || work.finished || work.outstanding > 0 || waiting()) {
						work.draining = false;
						work.notifyAll();
						return;
					}
					// Set under the lock so only one drain reports the outcome.
					work.finished = true;
				}
			}
			if (task != null) {
				try {
					task.run();
				} catch (Throwable t) {
					fatalError(t);
				}
			} else {
				logger.info(id + (e == null ? " committed" : " rolled back: " + e.getMessage()));
				// relations() copies the list, so outcome runs without the lock held.
				for (GLRelation r : relations())
					r.outcome(e);
				synchronized (work) {
					// Set only after every relation has its outcome, so waitForResult returns only
					// then.
					work.done = true;
					work.notifyAll();
				}
			}
		}
	}

	/**
	 * Called from drain with the Work lock held.
	 */
	private boolean waiting() {
		for (GLRelation r : work.relations)
			if (r.active && !r.waiting.isEmpty())
				return true;
		return false;
	}

	private List<GLRelation> relations() {
		synchronized (work) {
			return new ArrayList<>(work.relations);
		}
	}

	// storage operations; each is outstanding until the storage answers
	void retrieve(GLRelation r, String slot, String id) {
		// Raised before the storage call, so the unit cannot finish while the read is in flight.
		work.outstanding++;
		storage.retrieve(this, id, new TDARetrieveHandler() {
			@Override
			public void found(RetrievedObject<?> obj) {
				// Each answer is posted so it runs on the drain thread; the record is kept so a
				// later update of the same id reuses it.
				post(() -> {
					work.records.put(id, obj);
					r.fill(slot, obj.object());
					work.outstanding--;
				});
			}

			@Override
			public void notfound() {
				post(() -> {
					r.fill(slot, null);
					work.outstanding--;
				});
			}

			@Override
			public void error(Throwable t) {
				post(() -> {
					// On a read error the slot is still filled, with null, and the unit will roll
					// back.
					fatalError(t);
					r.fill(slot, null);
					work.outstanding--;
				});
			}
		});
	}

	void create(String id, Object obj) {
		storage.create(this, id, obj, storage.storageOptions(), new Write("create " + id));
	}

	void upsert(String id, Object obj) {
		storage.upsert(this, id, obj, new Write("upsert " + id));
	}

	void delete(String id) {
		storage.delete(this, id, new Write("delete " + id));
	}

	void link(EntityLink link) {
		storage.link(this, link, new Write("link " + link));
	}

	void update(String id, Object obj) {
		Write w = new Write("update " + id);
		// Uses the version read earlier in this unit if there is one; otherwise reads it first and
		// posts the update once it is found.
		RetrievedObject<?> rec = work.records.remove(id);
		if (rec != null) {
			storage.update(this, id, rec, obj, w);
			return;
		}
		storage.retrieve(this, id, new TDARetrieveHandler() {
			@Override
			public void found(RetrievedObject<?> obj2) {
				post(() -> storage.update(GLUnitOfWork.this, id, obj2, obj, w));
			}

			@Override
			public void notfound() {
				// A missing object fails the write through the Write handler, which also lowers
				// the count it raised.
				w.error(new TxError("there is no object " + id + " to update"));
			}

			@Override
			public void error(Throwable t) {
				w.error(t);
			}
		});
	}

	/**
	 * One handler for every kind of write: made per call, it raises outstanding when built, and
	 * each answer posts a task that lowers it once, after recording any error.
	 */
	private class Write implements TDACreateHandler, TDAUpdateHandler, TDAUpsertHandler, TDADeleteHandler, TDALinkHandler {
		private final String what;

		Write(String what) {
			this.what = what;
			work.outstanding++;
		}

		@Override
		public void success() {
			post(() -> work.outstanding--);
		}

		@Override
		public void updated() {
			success();
		}

		/**
		 * alreadyExists and sinceChanged become TxErrors, so either one fails the unit.
		 */
		@Override
		public void alreadyExists() {
			error(new TxError("cannot " + what + ": it already exists"));
		}

		@Override
		public void sinceChanged() {
			error(new TxError("cannot " + what + ": it has changed since it was read"));
		}

		@Override
		public void error(Throwable t) {
			post(() -> {
				fatalError(t);
				work.outstanding--;
			});
		}
	}

	@Override
	public ZiwshBroker getBroker() {
		return env.getBroker();
	}

	// the named class's static fromWire(cx, ObjectMarshalling, Map) remakes it
	@Override
	public Wireable fromWire(ClassLoader loader, ObjectMarshalling om, Map<String, Object> fields) {
		try {
			// The _wireable field names the class, which is loaded and initialised through the
			// given loader.
			Class<?> clz = Class.forName((String) fields.get("_wireable"), true, loader);
			// The first public static fromWire with three parameters is called with this unit as
			// the context; if none is found an InvalidUsageException is thrown.
			for (Method m : clz.getMethods())
				if (m.getName().equals("fromWire") && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 3)
					return (Wireable) m.invoke(null, this, om, fields);
			throw new InvalidUsageException("there is no static fromWire on " + clz.getName());
		} catch (ReflectiveOperationException ex) {
			throw WrappedException.wrap(ex);
		}
	}

	@Override
	public String toString() {
		return "UOW[" + id + "]";
	}
}
