// Stand-in for the maker's FLAS compiler repository: here only the names of the builtin packages, which no flim brings
package org.flasck.flas.repository;

import java.util.Set;
import java.util.TreeSet;

public class Repository {
	private final Set<String> builtins = new TreeSet<>();

	public void builtin(String pkg) {
		builtins.add(pkg);
	}

	public boolean isBuiltin(String pkg) {
		return builtins.contains(pkg);
	}
}
