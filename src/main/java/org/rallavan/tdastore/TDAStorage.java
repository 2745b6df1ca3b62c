/*
 * Storage operations on records addressed by string id. Each one takes the unit of work it runs in
 * and reports its outcome to a handler object instead of returning it. update takes an
 * ExistingRecord, whose version the stored record must match, as a RetrievedObject from retrieve
 * provides. links hands each link for a table and hash to a TDALinkProvider, and notifySubscribers
 * reaches the handlers registered with subscribe.
 */
package org.rallavan.tdastore;

import java.io.File;

import org.rallavan.intf.ZiIdFactory;
import org.rallavan.paas.interfaces.EntityLink;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.lowlevel.ExistingRecord;
import org.rallavan.tdastore.lowlevel.TDACreateHandler;
import org.rallavan.tdastore.lowlevel.TDADeleteHandler;
import org.rallavan.tdastore.lowlevel.TDALinkHandler;
import org.rallavan.tdastore.lowlevel.TDALinkProvider;
import org.rallavan.tdastore.lowlevel.TDARetrieveHandler;
import org.rallavan.tdastore.lowlevel.TDATouchHandler;
import org.rallavan.tdastore.lowlevel.TDAUpdateHandler;
import org.rallavan.tdastore.lowlevel.TDAUpsertHandler;
import org.rallavan.ziwsh.intf.IdempotentHandler;

public interface TDAStorage {
	void configureDomain(ZiIdFactory ziidFactory, UnitOfWork uow, String domain, File domainFile);
	void retrieve(UnitOfWork uow, String id, TDARetrieveHandler h);
	void create(UnitOfWork uow, String id, Object obj, StorageOptions options, TDACreateHandler h);
	<T> void update(UnitOfWork uow, String id, ExistingRecord cas, Object obj, TDAUpdateHandler h);
	void upsert(UnitOfWork uow, String id, Object obj, TDAUpsertHandler h);
	void delete(UnitOfWork uow, String id, TDADeleteHandler h);
	void touch(UnitOfWork uow, String id, StorageOptions options, TDATouchHandler h);
	StorageOptions storageOptions();
	void link(UnitOfWork uow, EntityLink link, TDALinkHandler h);
	void links(UnitOfWork uow, String table, String hash, TDALinkProvider h);
	void subscribe(UnitOfWork uow, String id, IdempotentHandler ih);
	void unsubscribe(UnitOfWork uow, String id, IdempotentHandler ih);
	void notifySubscribers(UnitOfWork uow, String id, NotifySubscriber ns);
}
