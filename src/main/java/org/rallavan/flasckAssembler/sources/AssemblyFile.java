/*
 * Declares a source that exposes an assembly file's content as JSON text.
 */
package org.rallavan.flasckAssembler.sources;

public interface AssemblyFile {

	String getJson();

}
