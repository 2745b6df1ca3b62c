// Stand-in for the maker's FLAS compiler: names the parts of a system test (only passed through by the modules here).
package org.flasck.flas.parser.st;

public interface SystemTestNamer {
}
