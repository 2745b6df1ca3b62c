/*
 * Serves the card viewer index through an assembler built from the injected transaction manager,
 * id factory, source provider and URIs. Host information is forwarded to the assembler, and each
 * request fixes the app before the assembler writes the response.
 */
package org.rallavan.server.main.cardviewer;

import org.rallavan.flasckAssembler.RallavanAssembler;
import org.rallavan.flasckAssembler.sources.AssemblerSourceProvider;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TxManager;
import org.rallavan.ziwsh.intf.Param;

public class IndexHandler implements RequestProcessor, ProvideHostInfo {
	private RallavanAssembler assembler;

	public IndexHandler(@Param("txmanager") TxManager txmanager, @Param("idfactory") ZiIdFactory factory, @Param("assemblerSource") AssemblerSourceProvider assemblerProvider, @Param("rallavanUri") String rallavanUri, @Param("ziwshUri") String ziwshUri) {
		assembler = new RallavanAssembler(txmanager, factory, assemblerProvider, rallavanUri, ziwshUri);
	}

	@Override
	public void provideHost(String name, int port) {
		assembler.provideHost(name, port);
	}

	@Override
	public void process(Responder r) throws Exception {
		// The "app" path parameter is forced to "card" on the shared assembler before every
		// process call.
		assembler.stringValue("app", "card", ParameterSource.PATH);
		assembler.process(r);
	}
}
