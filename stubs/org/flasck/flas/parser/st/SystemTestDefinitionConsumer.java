// Stand-in for the maker's FLAS compiler: takes in the stages of a system test (only passed through by the modules here).
package org.flasck.flas.parser.st;

public interface SystemTestDefinitionConsumer {
}
