// Stand-in for the maker's FLAS compiler: a function applied to arguments (f x y).
package org.flasck.flas.commonBase;

import java.util.List;

import org.flasck.flas.blockForm.InputPosition;

public class ApplyExpr implements Expr {
	public final InputPosition location;
	public final Object fn;
	public final List<Object> args;

	public ApplyExpr(InputPosition location, Object fn, List<Object> args) {
		this.location = location;
		this.fn = fn;
		this.args = args;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("(" + fn);
		for (Object a : args)
			sb.append(" " + a);
		return sb.append(")").toString();
	}
}
