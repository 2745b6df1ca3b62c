/*
 * Posts every operation onto its unit of work, so each one runs in the unit's order. Writes and
 * retrieves made while the relation is inactive wait in deferred until activate replays them. get
 * and background mark slots as waiting, and fill clears them. runLogic calls queued handler
 * methods, with arguments matched by reflection in arg. Commit and rollback callbacks wait for
 * outcome.
 */
package org.rallavan.cbtxstore.gls;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.rallavan.paas.interfaces.EntityLink;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.zinutils.exceptions.InvalidUsageException;

/** Named slots and the handler methods that run on them. Until it is active (at enact, or by makeReady when
 * made while its unit runs) its reads and writes wait; its logic runs when no slot is still awaited. */
class GLRelation implements Relation {
	private final GLUnitOfWork uow;
	private final RelationHandler handler;
	final boolean atEnact;
	boolean active;
	final Set<String> waiting = new HashSet<>();
	private final Map<String, Object> slots = new HashMap<>();
	private final List<Object> unnamed = new ArrayList<>();
	private final List<Runnable> deferred = new ArrayList<>();
	private final List<String> logic = new ArrayList<>();
	private final List<String> onCommit = new ArrayList<>();
	private final List<String> onRollback = new ArrayList<>();

	GLRelation(GLUnitOfWork uow, RelationHandler handler, boolean atEnact) {
		this.uow = uow;
		this.handler = handler;
		this.atEnact = atEnact;
	}

	@Override
	public void get(String slot, String id) {
		// The slot is marked waiting before the retrieve is issued, so queued logic cannot run
		// with the value still absent. The retrieve itself is deferred while the relation is
		// inactive.
		uow.post(() -> {
			waiting.add(slot);
			op(() -> uow.retrieve(this, slot, id));
		});
	}

	@Override
	public void load(String slot, Object value) {
		uow.post(() -> fill(slot, value));
	}

	@Override
	public void load(Object value) {
		uow.post(() -> {
			unnamed.add(value);
			runLogic();
		});
	}

	@Override
	public void background(String slot) {
		uow.post(() -> waiting.add(slot));
	}

	@Override
	public void logic(String method) throws GLSException {
		// The method name is checked here, so a wrong name fails at this call and not later inside
		// the unit.
		if (find(method) == null)
			throw new GLSException("there is no method " + method + " on " + handler);
		uow.post(() -> {
			logic.add(method);
			runLogic();
		});
	}

	@Override
	public void create(String id, Object obj) {
		uow.post(() -> op(() -> uow.create(id, obj)));
	}

	@Override
	public void update(String id, Object obj) {
		uow.post(() -> op(() -> uow.update(id, obj)));
	}

	@Override
	public void upsert(String id, Object obj) {
		uow.post(() -> op(() -> uow.upsert(id, obj)));
	}

	@Override
	public void delete(String id) {
		uow.post(() -> op(() -> uow.delete(id)));
	}

	@Override
	public void link(EntityLink link) {
		uow.post(() -> op(() -> uow.link(link)));
	}

	@Override
	public void whenCommitted(String method) {
		when(method, true);
	}

	@Override
	public void whenRolledBack(String method) {
		when(method, false);
	}

	private void when(String method, boolean commit) {
		if (find(method) == null)
			throw new InvalidUsageException("there is no method " + method + " on " + handler);
		uow.post(() -> {
			if (uow.work.finished) {
				// When the unit has already finished, the method runs at once only if the outcome
				// matches. For example, whenCommitted after a rollback does nothing.
				if ((uow.work.error == null) == commit)
					invoke(method, uow.work.error);
			} else
				(commit ? onCommit : onRollback).add(method);
		});
	}

	@Override
	public <T> T obtain(Class<T> cls, String slot) {
		// Synchronizes on the unit's work object, so the read is ordered with any code that holds
		// that lock.
		synchronized (uow.work) {
			return cls.cast(slots.get(slot));
		}
	}

	@Override
	public void makeReady() {
		uow.makeReady(this);
	}

	void activate() {
		// A second activation neither replays the deferred operations nor runs them again.
		if (active)
			return;
		active = true;
		for (Runnable r : deferred)
			r.run();
		deferred.clear();
		runLogic();
	}

	void fill(String slot, Object value) {
		slots.put(slot, value);
		waiting.remove(slot);
		runLogic();
	}

	void outcome(TxError e) {
		// An inactive relation never runs its callbacks. A null error selects the commit list.
		if (active)
			for (String m : e == null ? onCommit : onRollback)
				invoke(m, e);
	}

	private void op(Runnable r) {
		if (active)
			r.run();
		else
			deferred.add(r);
	}

	private void runLogic() {
		// Methods run in the order they were queued. The loop stops as soon as any slot is waiting
		// or the relation is not active.
		while (active && waiting.isEmpty() && !logic.isEmpty())
			invoke(logic.remove(0), null);
	}

	private Method find(String name) {
		// Returns the first public method with that name, so overloads are not told apart. With a
		// null handler, nothing is found.
		if (handler != null)
			for (Method m : handler.getClass().getMethods())
				if (m.getName().equals(name))
					return m;
		return null;
	}

	private void invoke(String name, TxError err) {
		Method m = find(name);
		Parameter[] ps = m.getParameters();
		Object[] args = new Object[ps.length];
		for (int i=0;i<ps.length;i++)
			args[i] = arg(ps[i], err);
		try {
			m.setAccessible(true);
			m.invoke(handler, args);
		} catch (InvocationTargetException ex) {
			uow.fatalError(ex.getCause());
		} catch (Exception ex) {
			uow.fatalError(ex);
		}
	}

	// a parameter is given by its @Slot, else by its type: the error, the relation, the unit, a loaded value
	private Object arg(Parameter p, TxError err) {
		// Order matters. A TxError parameter gets the error, which is null for logic. An Object
		// parameter matches this relation before anything else.
		Slot s = p.getAnnotation(Slot.class);
		if (s != null)
			return slots.get(s.value());
		Class<?> t = p.getType();
		if (t == TxError.class)
			return err;
		if (t.isInstance(this))
			return this;
		if (t.isInstance(uow))
			return uow;
		// Unnamed loads are searched in load order before named slots, and named slots come in
		// HashMap order.
		for (Object o : unnamed)
			if (t.isInstance(o))
				return o;
		for (Object o : slots.values())
			if (t.isInstance(o))
				return o;
		return null;
	}

	@Override
	public String toString() {
		return "Relation[" + uow + ":" + handler + "]";
	}
}
