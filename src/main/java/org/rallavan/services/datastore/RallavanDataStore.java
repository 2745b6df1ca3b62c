/*
 * Serves attachSecondaryKeyset within the caller's unit of work. It resolves the keyset class,
 * reads its field names and entity by reflection, and creates a secondary key catalogue linked to
 * the arena. The constructor registers the instance with the broker as the DataStore service and
 * keeps only the loader. Each error goes to a FailUOWHandler on the unit and ends the call before
 * anything is created.
 */
package org.rallavan.services.datastore;

import java.lang.reflect.Method;
import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.builtin.TypeOf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.DataStore;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.fl.JVMSecondaryKeyCatalogue;
import org.rallavan.core.fl.SecondaryInArena;
import org.rallavan.coreimpl.FailUOWHandler;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.HandlerNameProvider;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.ZiwshBroker;

// The DataStore service over the store: keysets are recorded as catalogues and linked to their arena or domain
public class RallavanDataStore implements DataStore {
	private static final Logger logger = LoggerFactory.getLogger("DataStore");
	private final ClassLoader loader;

	public RallavanDataStore(@Param("broker") ZiwshBroker broker, @Param("storage") TDAStorage storage, @Param("idfactory") ZiIdFactory factory, @Param("loader") ClassLoader loader, @Param("handlerNameProvider") HandlerNameProvider nameProvider) {
		this.loader = loader;
		broker.provide(DataStore.class, this);
	}

	// The catalogue is seckeycat://<domain>/<arena path>/<keyset class>; a keyset without fieldNames is keyed by the type of the entity
	@Override
	public void attachSecondaryKeyset(FLEvalContext cx, Object[] args) {
		// args[0] is the arena id string and args[1] is a TypeOf or a class name. cx must be a
		// UnitOfWork, or the cast throws ClassCastException.
		ZiIdURI aid = ZiIdURI.fromString((String) args[0]);
		UnitOfWork uow = (UnitOfWork) cx;
		// args[2] may be a far side's handler: an error fails the unit, which tells it
		FailUOWHandler handler = new FailUOWHandler(uow);
		Class<?> keyset;
		try {
			// Class.forName with false loads the class from the given loader without running its
			// static initialisers.
			if (args[1] instanceof TypeOf)
				keyset = ((TypeOf) args[1]).type();
			else
				keyset = Class.forName((String) args[1], false, loader);
		} catch (ClassNotFoundException ex) {
			handler.error(cx, "there is no keyset " + args[1]);
			return;
		}
		boolean bytype;
		List<String> fields = null;
		String ofEntity = null;
		try {
			// getMethod finds only public methods. fieldNames and ofEntity are invoked with a null
			// target, as statics, and ofEntity must return a Class, of which only the name is
			// kept.
			Method fn = keyset.getMethod("fieldNames", FLEvalContext.class);
			bytype = false;
			@SuppressWarnings("unchecked")
			List<String> fs = (List<String>) fn.invoke(null, cx);
			fields = fs;
			ofEntity = ((Class<?>) keyset.getMethod("ofEntity", FLEvalContext.class).invoke(null, cx)).getName();
		} catch (NoSuchMethodException ex) {
			bytype = true;
		} catch (ReflectiveOperationException ex) {
			handler.error(cx, "keyset " + keyset.getName() + " could not be read: " + ex);
			return;
		}
		ZiIdURI catId = aid.makeScheme("seckeycat").append(keyset.getName());
		JVMSecondaryKeyCatalogue cat = new JVMSecondaryKeyCatalogue(cx, keyset.getName(), bytype, fields);
		cat.provideID(catId.toString());
		SecondaryInArena sia = new SecondaryInArena(aid, catId, bytype, ofEntity);
		logger.info("attaching " + cat + " to " + aid);
		// The catalogue creation and the SecondaryInArena link go on one relation with no handler,
		// which is then handed to the unit with makeReady.
		Relation r = uow.relation(null);
		r.create(catId.toString(), cat);
		r.link(sia);
		uow.makeReady(r);
	}
}
