// Stand-in for the maker's FLAS assembler: a script that starts an application in its page (its toString)
package org.flasck.jvm.assembly;

public interface Initializer {
}
