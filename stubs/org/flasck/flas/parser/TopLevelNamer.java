// Stand-in for the maker's FLAS compiler: names top-level definitions (only passed through by the modules here).
package org.flasck.flas.parser;

public interface TopLevelNamer {
}
