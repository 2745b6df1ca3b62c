/*
 * Declares the lookup that finds an app's assembly within a unit of work and hands it to a
 * handler.
 */
package org.rallavan.flasckAssembler.sources;

import org.rallavan.flasckAssembler.AssemblerSourceHandler;
import org.rallavan.tdastore.gls.UnitOfWork;

public interface AssemblerSourceProvider {

	void source(UnitOfWork uow, String app, AssemblerSourceHandler handler) throws Exception;

}
