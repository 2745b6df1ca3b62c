/*
 * Finds an app's stored assembly through a unit-of-work relation keyed by the request's host and
 * the app name. The handler is loaded into the relation, deliverAssembly is named as the logic and
 * the assembly id is fetched into its slot before the relation is made ready. The unit of work
 * must already carry a UOWHost trait, which supplies the host part of the key.
 */
package org.rallavan.flasckAssembler.sources;

import java.io.IOException;

import org.flasck.jvm.assembly.ApplicationAssembly;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.common.UOWHost;
import org.rallavan.flasckAssembler.AssemblerSourceHandler;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.exceptions.WrappedException;

public class TDAStorageAssemblerSourceProvider implements AssemblerSourceProvider, RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("assembler");
	private final ZiIdFactory factory;

	public TDAStorageAssemblerSourceProvider(@Param("idfactory") ZiIdFactory factory) {
		this.factory = factory;
	}

	@Override
	public void source(UnitOfWork uow, String appName, AssemblerSourceHandler handler) throws IOException {
		Relation r = uow.relation(this);
		try {
			// The id combines the host from the unit's UOWHost trait with the app name, so the
			// same app name in different domains finds different assemblies.
			ZiId id = factory.simple("assembler", uow.trait(UOWHost.class).host, "assembly", appName);
			logger.info("attempting to retrieve " + id.toString());
			r.load(handler);
			r.logic("deliverAssembly");
			r.get("assembly", id.toString());
			r.makeReady();
		} catch (GLSException ex) {
			logger.error("error with GLS", ex);
			// Storage errors are rethrown unchecked and are not passed to the handler.
			throw WrappedException.wrap(ex);
		}
	}

	/**
	 * The loaded handler arrives as the first argument and the fetched assembly in the "assembly"
	 * slot; the provider's caller then gets a null assembly when none is stored.
	 */
	public void deliverAssembly(AssemblerSourceHandler handler, @Slot("assembly") ApplicationAssembly asm) {
		try {
			handler.handle(asm);
		} catch (Exception ex) {
			// Handler failures are rethrown unchecked so they surface through the unit of work.
			throw WrappedException.wrap(ex);
		}
	}

}
