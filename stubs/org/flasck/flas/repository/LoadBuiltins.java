// Stand-in for the maker's FLAS compiler builtins: the runtime library, which the server loads itself from <root>/flascklib
package org.flasck.flas.repository;

import org.flasck.flas.errors.ErrorReporter;

public class LoadBuiltins {
	public static void applyTo(ErrorReporter errors, Repository repository) {
		repository.builtin("flascklib");
	}
}
