/*
 * Assembler source provider for the card viewer; any call to source throws
 * NotImplementedException, whatever unit of work, app or handler is passed.
 */
package org.rallavan.server.main.cardviewer;

import org.rallavan.flasckAssembler.AssemblerSourceHandler;
import org.rallavan.flasckAssembler.sources.AssemblerSourceProvider;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.zinutils.exceptions.NotImplementedException;

public class ViewerAssemblerSourceProvider implements AssemblerSourceProvider {

	public ViewerAssemblerSourceProvider(String sourceDir, String name) {
	}

	@Override
	public void source(UnitOfWork uow, String app, AssemblerSourceHandler handler) throws Exception {
		throw new NotImplementedException();
	}
}
