/*
 * Declares the callback that receives a loaded application assembly once it has been looked up.
 */
package org.rallavan.flasckAssembler;

import java.io.IOException;

import org.flasck.jvm.assembly.ApplicationAssembly;
import org.rallavan.servlet.tda.NotReadyException;

@FunctionalInterface
public interface AssemblerSourceHandler {

	void handle(ApplicationAssembly assembly) throws IOException, NotReadyException;

}
