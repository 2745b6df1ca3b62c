/*
 * Declares what a relation takes: slots to get, load or obtain, logic to run, records to create,
 * update, upsert, delete or link, and methods for commit or rollback.
 */
package org.rallavan.tdastore.gls;

import org.rallavan.paas.interfaces.EntityLink;

public interface Relation {
	void get(String slot, String id);
	void load(String slot, Object value);
	void load(Object value);
	void background(String slot);
	void logic(String method) throws GLSException;
	void create(String id, Object obj);
	void update(String id, Object obj);
	void upsert(String id, Object obj);
	void delete(String id);
	void link(EntityLink link);
	void whenCommitted(String method);
	void whenRolledBack(String method);
	<T> T obtain(Class<T> cls, String slot);
	void makeReady();
}
