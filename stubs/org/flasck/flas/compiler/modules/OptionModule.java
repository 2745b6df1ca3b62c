// Stand-in for the maker's FLAS compiler: a module offered each command-line argument; returns how many it took (0: not its own).
package org.flasck.flas.compiler.modules;

import org.flasck.flas.errors.ErrorReporter;

public interface OptionModule {
	int options(ErrorReporter errors, String[] argv, int pos);
}
