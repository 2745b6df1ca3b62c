// Stand-in for the maker's FLAS compiler: a module run when compiling is complete, given what was made.
package org.flasck.flas.compiler.modules;

import java.util.List;

import org.flasck.flas.Configuration;
import org.flasck.flas.compiler.jsgen.packaging.JSEnvironment;
import org.flasck.flas.errors.ErrorReporter;
import org.flasck.jvm.rallavan.PackageSources;
import org.zinutils.bytecode.ByteCodeEnvironment;

public interface CompilerComplete {
	void complete(ErrorReporter errors, Configuration config, List<PackageSources> packages, ByteCodeEnvironment jvm, JSEnvironment jse);
}
