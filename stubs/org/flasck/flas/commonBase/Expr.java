// Stand-in for the maker's FLAS compiler: a parsed expression.
package org.flasck.flas.commonBase;

public interface Expr {
}
