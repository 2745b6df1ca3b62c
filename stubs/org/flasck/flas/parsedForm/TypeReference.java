// Stand-in for the maker's FLAS compiler: a type named in the source, not yet resolved.
package org.flasck.flas.parsedForm;

import org.flasck.flas.blockForm.InputPosition;

public class TypeReference {
	public final InputPosition location;
	public final String name;

	public TypeReference(InputPosition location, String name) {
		this.location = location;
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
