// Stand-in for the maker's FLAS compiler: a module run before compiling; false means the compiler stops there.
package org.flasck.flas.compiler.modules;

import org.flasck.flas.Configuration;

public interface PreCompilationModule {
	boolean preCompilation(Configuration config) throws Exception;
}
