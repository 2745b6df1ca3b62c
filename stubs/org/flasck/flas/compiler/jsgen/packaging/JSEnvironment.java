// Stand-in for the maker's FLAS compiler: the JavaScript it generated, known by package name.
package org.flasck.flas.compiler.jsgen.packaging;

public interface JSEnvironment {
	Iterable<String> packages();
}
