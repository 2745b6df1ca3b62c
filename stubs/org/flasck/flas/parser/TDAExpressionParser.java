// Stand-in for the maker's FLAS compiler: reads the rest of a line as one expression (strings, names, parentheses,
// juxtaposition as application) and hands it to the consumer; nothing when the line is empty or in error.
package org.flasck.flas.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.flasck.flas.blockForm.InputPosition;
import org.flasck.flas.commonBase.ApplyExpr;
import org.flasck.flas.commonBase.Expr;
import org.flasck.flas.commonBase.StringLiteral;
import org.flasck.flas.errors.ErrorReporter;
import org.flasck.flas.parsedForm.UnresolvedVar;
import org.flasck.flas.tokenizers.StringToken;
import org.flasck.flas.tokenizers.Tokenizable;
import org.flasck.flas.tokenizers.ValidIdentifierToken;
import org.flasck.flas.tokenizers.VarNameToken;

public class TDAExpressionParser implements TDAParsing {
	private final ErrorReporter errors;
	private final Consumer<Expr> consumer;

	public TDAExpressionParser(ErrorReporter errors, Consumer<Expr> consumer) {
		this.errors = errors;
		this.consumer = consumer;
	}

	@Override
	public TDAParsing tryParsing(Tokenizable toks) {
		if (!toks.hasMoreContent())
			return null;
		Expr e = apply(toks);
		if (e == null)
			return null;
		if (toks.hasMoreContent()) {
			errors.message(toks, "syntax error");
			return null;
		}
		consumer.accept(e);
		return new NoNestingParser(errors);
	}

	private Expr apply(Tokenizable toks) {
		InputPosition loc = toks.realinfo();
		List<Object> terms = new ArrayList<>();
		while (toks.hasMoreContent() && toks.nextChar() != ')') {
			Expr t = term(toks);
			if (t == null)
				return null;
			terms.add(t);
		}
		if (terms.isEmpty()) {
			errors.message(toks, "expression expected");
			return null;
		}
		if (terms.size() == 1)
			return (Expr) terms.get(0);
		return new ApplyExpr(loc, terms.get(0), terms.subList(1, terms.size()));
	}

	private Expr term(Tokenizable toks) {
		InputPosition loc = toks.realinfo();
		if (toks.nextChar() == '(') {
			toks.advance();
			Expr e = apply(toks);
			if (e == null)
				return null;
			if (toks.nextChar() != ')') {
				errors.message(toks, "missing )");
				return null;
			}
			toks.advance();
			return e;
		}
		if (toks.nextChar() == '"' || toks.nextChar() == '\'') {
			String s = StringToken.from(errors, toks);
			return s == null ? null : new StringLiteral(loc, s);
		}
		ValidIdentifierToken v = VarNameToken.from(toks);
		if (v != null)
			return new UnresolvedVar(v.location, v.text);
		errors.message(toks, "syntax error");
		return null;
	}

	@Override
	public void scopeComplete(InputPosition location) {
	}
}
