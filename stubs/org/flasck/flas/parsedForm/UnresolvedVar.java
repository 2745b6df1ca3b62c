// Stand-in for the maker's FLAS compiler: a name used in an expression, not yet resolved.
package org.flasck.flas.parsedForm;

import org.flasck.flas.blockForm.InputPosition;
import org.flasck.flas.commonBase.Expr;

public class UnresolvedVar implements Expr {
	public final InputPosition location;
	public final String var;

	public UnresolvedVar(InputPosition location, String var) {
		this.location = location;
		this.var = var;
	}

	@Override
	public String toString() {
		return var;
	}
}
