package org.rallavan.tdastore.gls;

import org.rallavan.ziwsh.intf.EvalContext;

// a unit of work is also the context its objects are marshalled in
public interface UnitOfWork extends EvalContext {
	Relation relation(RelationHandler handler);
	void trait(Class<?> cls, Object value);
	<T> T trait(Class<T> cls);
	void makeReady(Relation r);
	void enact();
	void waitForResult();
	void block();
	boolean hadError();
	Throwable getError();
	void fatalError(Throwable t);
}
