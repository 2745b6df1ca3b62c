// Stand-in for the maker's bytecode library: the JVM classes a compile made (nothing of it is called here).
package org.zinutils.bytecode;

public class ByteCodeEnvironment {
}
