/*
 * Parses each sub-command line nested under one named rallavan line in a system-test stage, and
 * appends the matching step object to that stage. tryParsing reads a keyword and then checks the
 * string or expression arguments that keyword expects. On any error it reports the problem and
 * returns an IgnoreNestedParser, so indented lines are skipped. On success it calls stg.other with
 * a new step that carries the instance name, and it returns a NoNestingParser because no
 * sub-command accepts nested lines. The bind and bindpersona forms also register their introduced
 * variable with the top-level consumer.
 */
package org.rallavan.compiler.parsing.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.flasck.flas.blockForm.InputPosition;
import org.flasck.flas.commonBase.ApplyExpr;
import org.flasck.flas.commonBase.Expr;
import org.flasck.flas.commonBase.StringLiteral;
import org.flasck.flas.errors.ErrorReporter;
import org.flasck.flas.parsedForm.IntroduceVar;
import org.flasck.flas.parsedForm.TypeReference;
import org.flasck.flas.parsedForm.st.SystemTestStage;
import org.flasck.flas.parser.IgnoreNestedParser;
import org.flasck.flas.parser.NoNestingParser;
import org.flasck.flas.parser.TDAExpressionParser;
import org.flasck.flas.parser.TDAParsing;
import org.flasck.flas.parser.TDATypeReferenceParser;
import org.flasck.flas.parser.TopLevelDefinitionConsumer;
import org.flasck.flas.parser.ut.TestStepNamer;
import org.flasck.flas.tokenizers.KeywordToken;
import org.flasck.flas.tokenizers.StringToken;
import org.flasck.flas.tokenizers.Tokenizable;
import org.flasck.flas.tokenizers.ValidIdentifierToken;
import org.flasck.flas.tokenizers.VarNameToken;

public class RallavanCommandParser implements TDAParsing {
	private final ErrorReporter errors;
	private final TestStepNamer namer;
	private final SystemTestStage stg;
	/**
	 * The instance name from the enclosing rallavan line, copied into every step built here.
	 */
	private final StringLiteral rallavanName;
	private final TopLevelDefinitionConsumer topLevel;

	public RallavanCommandParser(ErrorReporter errors, TestStepNamer namer, SystemTestStage stg, StringLiteral rallavanName, TopLevelDefinitionConsumer topLevel) {
		this.errors = errors;
		this.namer = namer;
		this.stg = stg;
		this.rallavanName = rallavanName;
		this.topLevel = topLevel;
	}

	@Override
	public TDAParsing tryParsing(Tokenizable toks) {
		// Without a leading keyword the line cannot name a sub-command, so no other part of it is
		// examined.
		KeywordToken sc = KeywordToken.from(toks);
		if (sc == null) {
			errors.message(toks, "rallavan command requires a sub-command");
			return new IgnoreNestedParser();
		}
		switch (sc.text) {
		case "datastore": {
			// The position is captured before the string is read, so the literal points at the
			// start of its token.
			InputPosition loc = toks.realinfo();
			String dir = StringToken.from(errors, toks);
			if (dir == null) {
				errors.message(toks, "data directory expected");
				return new IgnoreNestedParser();
			}
			// Each sub-command takes a fixed number of arguments. Leftover tokens are reported as
			// an error instead of being silently dropped.
			if (toks.hasMoreContent()) {
				errors.message(toks, "junk at end of line");
				return new IgnoreNestedParser();
			}
			stg.other(new RallavanDataStep(rallavanName, new StringLiteral(loc, dir)));
			return new NoNestingParser(errors);
		}
		case "user": {
			InputPosition loc = toks.realinfo();
			String user = StringToken.from(errors, toks);
			if (user == null) {
				errors.message(toks, "user name expected");
				return new IgnoreNestedParser();
			}
			if (toks.hasMoreContent()) {
				errors.message(toks, "junk at end of line");
				return new IgnoreNestedParser();
			}
			stg.other(new RallavanUserStep(rallavanName, new StringLiteral(loc, user)));
			return new NoNestingParser(errors);
		}
		case "dump": {
			if (toks.hasMoreContent()) {
				errors.message(toks, "junk at end of line");
				return new IgnoreNestedParser();
			}
			stg.other(new RallavanDumpStep(rallavanName));
			return new NoNestingParser(errors);
		}
		case "bind": {
			List<TypeReference> trs = new ArrayList<>();
			Consumer<TypeReference> consumer = (tr) -> trs.add(tr);
			// The type parser passes its results to a consumer instead of returning them, so they
			// are collected in a list, and an empty list means no type was found.
			new TDATypeReferenceParser(errors, namer, consumer, topLevel).tryParsing(toks);
			if (trs.isEmpty()) {
				errors.message(toks, "rallavan bind requires a type");
				return new IgnoreNestedParser();
			}
			ValidIdentifierToken var = VarNameToken.from(toks);
			if (var == null) {
				errors.message(toks, "rallavan bind requires a var");
				return new IgnoreNestedParser();
			}
			List<Expr> exprs = new ArrayList<>();
			Consumer<Expr> exprHandler = (e) -> exprs.add(e); 
			TDAExpressionParser ep = new TDAExpressionParser(errors, exprHandler);
			// If several expressions are parsed, only the first becomes the id.
			ep.tryParsing(toks);
			if (exprs.isEmpty()) {
				errors.message(toks, "rallavan bind requires an id");
				return new IgnoreNestedParser();
			}
			// The variable is registered as a new introduction with the top-level consumer as well
			// as being stored in the step.
			IntroduceVar iv = new IntroduceVar(var.location, namer, var.text);
			topLevel.newIntroduction(errors, iv);
			stg.other(new RallavanBindStep(rallavanName, trs.get(0), iv, exprs.get(0)));
			return new NoNestingParser(errors);
		}
		case "hasbench": {
			InputPosition idloc = toks.realinfo();
			String arenaid = StringToken.from(errors, toks);
			if (arenaid == null) {
				errors.message(toks, "arena id expected");
				return new IgnoreNestedParser();
			}
			// Each string argument records its own position before it is read, so the arena and
			// bench literals each point at their own token.
			InputPosition benchloc = toks.realinfo();
			String bench = StringToken.from(errors, toks);
			if (bench == null) {
				errors.message(toks, "bench name expected");
				return new IgnoreNestedParser();
			}
			if (toks.hasMoreContent()) {
				errors.message(toks, "junk at end of line");
				return new IgnoreNestedParser();
			}
			stg.other(new RallavanHasBenchStep(rallavanName, new StringLiteral(idloc, arenaid), new StringLiteral(benchloc, bench)));
			return new NoNestingParser(errors);
		}
		case "hasentitylink": {
			InputPosition idloc = toks.realinfo();
			String benchId = StringToken.from(errors, toks);
			if (benchId == null) {
				errors.message(toks, "bench id expected");
				return new IgnoreNestedParser();
			}
			InputPosition entityloc = toks.realinfo();
			String entityid = StringToken.from(errors, toks);
			if (entityid == null) {
				errors.message(toks, "entity id expected");
				return new IgnoreNestedParser();
			}
			if (toks.hasMoreContent()) {
				errors.message(toks, "junk at end of line");
				return new IgnoreNestedParser();
			}
			stg.other(new RallavanHasEntityLinkStep(rallavanName, new StringLiteral(idloc, benchId), new StringLiteral(entityloc, entityid)));
			return new NoNestingParser(errors);
		}
		case "bindpersona": {
			List<TypeReference> trs = new ArrayList<>();
			Consumer<TypeReference> consumer = (tr) -> trs.add(tr);
			new TDATypeReferenceParser(errors, namer, consumer, topLevel).tryParsing(toks);
			if (trs.isEmpty()) {
				errors.message(toks, "rallavan bindPersona requires a type");
				return new IgnoreNestedParser();
			}
			ValidIdentifierToken var = VarNameToken.from(toks);
			if (var == null) {
				errors.message(toks, "rallavan bind requires a var");
				return new IgnoreNestedParser();
			}
			List<Expr> exprs = new ArrayList<>();
			Consumer<Expr> exprHandler = (e) -> exprs.add(e); 
			TDAExpressionParser ep = new TDAExpressionParser(errors, exprHandler);
			ep.tryParsing(toks);
			// The arena, bench and identity usually parse as one application. For example, a b c
			// gives an ApplyExpr with function a and arguments b and c, which is flattened to the
			// three expressions a, b and c. A single expression that is not an application is
			// removed, which leaves the list empty, so it then fails the count check.
			if (exprs.size() == 1) {
				Expr e = exprs.remove(0);
				if (e instanceof ApplyExpr) {
					ApplyExpr ae = (ApplyExpr) e;
					exprs.add((Expr) ae.fn);
					for (Object o : ae.args)
						exprs.add((Expr) o);
				}
			}
			// Exactly three are needed. For example, a b flattens to two expressions and a b c d
			// to four, and both are rejected here.
			if (exprs.size() != 3) {
				errors.message(toks, "rallavan bindPersona requires an arena, bench and identity");
				return new IgnoreNestedParser();
			}
			IntroduceVar iv = new IntroduceVar(var.location, namer, var.text);
			topLevel.newIntroduction(errors, iv);
			stg.other(new RallavanBindPersonaStep(rallavanName, trs.get(0), iv, exprs.get(0), exprs.get(1), exprs.get(2)));
			return new NoNestingParser(errors);
		}
		default: {
			// An unknown sub-command is reported at the keyword's own position, not at the
			// tokenizer's current position.
			errors.message(sc.location, "no rallavan subcommand " + sc.text);
			return new IgnoreNestedParser();
		}
		}
	}

	/**
	 * No state is kept between lines, so there is nothing to finish when the scope ends.
	 */
	@Override
	public void scopeComplete(InputPosition location) {
	}
}
