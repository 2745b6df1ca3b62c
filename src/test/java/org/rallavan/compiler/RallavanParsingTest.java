/*
 * Builds the system-test step parser from RallavanParsing and feeds it tokenized lines. A
 * "rallavan" line names an instance and returns a parser for its sub-commands, and each
 * sub-command appends one step to the shared SystemTestStage. Errors go to an ErrorResult, and a
 * failing line returns an IgnoreNestedParser and adds no step. The stage's steps and the vars list
 * collected by the callback are what the tests check.
 */
package org.rallavan.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.flasck.flas.blockForm.ContinuedLine;
import org.flasck.flas.blockForm.InputPosition;
import org.flasck.flas.errors.ErrorResult;
import org.flasck.flas.parsedForm.IntroduceVar;
import org.flasck.flas.parsedForm.st.SystemTestStage;
import org.flasck.flas.parser.IgnoreNestedParser;
import org.flasck.flas.parser.TDAParsing;
import org.flasck.flas.parser.ut.TestStepNamer;
import org.flasck.flas.tokenizers.Tokenizable;
import org.junit.Test;
import org.rallavan.compiler.parsing.impl.*;

public class RallavanParsingTest {
	private final ErrorResult errors = new ErrorResult();
	private final SystemTestStage stg = new SystemTestStage("st");
	private final List<IntroduceVar> vars = new ArrayList<>();
	/**
	 * The namer's prefix "st.configure" is what the introduced var names start with. The callback
	 * records every var a step introduces.
	 */
	private final TDAParsing steps = new RallavanParsing().systemTestStepParser(errors, new TestStepNamer("st.configure"), stg, (e, iv) -> vars.add(iv));

	private static Tokenizable line(String text) {
		ContinuedLine cl = new ContinuedLine();
		cl.append(new InputPosition("t.st", 1, 0), text);
		return new Tokenizable(cl);
	}

	/**
	 * Parses the instance line and returns the parser that takes sub-commands for r1.
	 */
	private TDAParsing r1() {
		return steps.tryParsing(line("rallavan \"r1\""));
	}

	@Test
	public void eachStepIsMade() {
		TDAParsing p = r1();
		for (String s : new String[] { "datastore \"data/golden\"", "user \"fred\"", "dump", "bind org.ex.Thing thing \"data://d/entity/1\"",
				"hasbench \"data://d/arena/apps\" \"main\"", "hasentitylink \"data://d/bench/main\" \"data://d/entity/1\"", "bindpersona Persona fred \"a\" \"b\" ident" })
			p.tryParsing(line(s));
		assertFalse(errors.singleString(), errors.hasErrors());
		assertEquals(7, stg.steps.size());
		assertEquals("data/golden", ((RallavanDataStep) stg.steps.get(0)).dir.text);
		// The datastore step carries the instance name from the enclosing rallavan line.
		assertEquals("r1", ((RallavanDataStep) stg.steps.get(0)).name.text);
		assertEquals("fred", ((RallavanUserStep) stg.steps.get(1)).user.text);
		assertTrue(stg.steps.get(2) instanceof RallavanDumpStep);
		RallavanBindStep b = (RallavanBindStep) stg.steps.get(3);
		assertEquals("org.ex.Thing", b.typeRef().name);
		assertEquals("st.configure.thing", b.introducedVar().name);
		// The ziid's toString keeps the quotes from the source line.
		assertEquals("\"data://d/entity/1\"", b.ziid().toString());
		RallavanHasBenchStep hb = (RallavanHasBenchStep) stg.steps.get(4);
		assertEquals("data://d/arena/apps main", hb.arenaId.text + " " + hb.bench.text);
		RallavanHasEntityLinkStep hel = (RallavanHasEntityLinkStep) stg.steps.get(5);
		assertEquals("data://d/bench/main data://d/entity/1", hel.benchId.text + " " + hel.entityId.text);
		RallavanBindPersonaStep bp = (RallavanBindPersonaStep) stg.steps.get(6);
		assertEquals("Persona \"a\" \"b\" ident", bp.typeRef() + " " + bp.arena + " " + bp.bench + " " + bp.identity);
		// Only bind and bindpersona introduce variables, so there are two.
		assertEquals(2, vars.size());
	}

	@Test
	public void otherLinesAreLeftToOtherParsers() {
		Tokenizable toks = line("contract Foo");
		assertNull(steps.tryParsing(toks));
		// The parser returns null and leaves the token position at 0, so another parser can try
		// the same line from its start.
		assertEquals(0, toks.at());
		// The intro parser does not take rallavan lines; only the step parser does.
		assertNull(new RallavanParsing().introParser(errors, null, null).tryParsing(line("rallavan \"x\"")));
	}

	@Test
	public void anInstanceNeedsAName() {
		assertTrue(steps.tryParsing(line("rallavan")) instanceof IgnoreNestedParser);
		// The error points to the position just past the word "rallavan", where the name was
		// expected.
		assertEquals("t.st:1:9: instance name expected", errors.singleString());
	}

	@Test
	public void eachWrongCommandGivesItsError() {
		String[][] cases = {
			{ "\"datastore\"", "rallavan command requires a sub-command" }, { "frob", "no rallavan subcommand frob" },
			{ "datastore", "data directory expected" }, { "datastore \"d\" x", "junk at end of line" },
			{ "user 42", "user name expected" }, { "user \"u\" \"v\"", "junk at end of line" }, { "dump now", "junk at end of line" },
			{ "bind x \"y\"", "rallavan bind requires a type" }, { "bind Thing", "rallavan bind requires a var" }, { "bind Thing t", "rallavan bind requires an id" },
			{ "hasbench", "arena id expected" }, { "hasbench \"a\"", "bench name expected" }, { "hasbench \"a\" \"b\" \"c\"", "junk at end of line" },
			{ "hasentitylink", "bench id expected" }, { "hasentitylink \"b\"", "entity id expected" }, { "hasentitylink \"b\" \"e\" \"x\"", "junk at end of line" },
			{ "bindpersona p \"a\"", "rallavan bindPersona requires a type" }, { "bindpersona Persona", "rallavan bind requires a var" },
			{ "bindpersona Persona p \"a\" \"b\"", "rallavan bindPersona requires an arena, bench and identity" }, { "bindpersona Persona p \"a\"", "rallavan bindPersona requires an arena, bench and identity" } };
		for (String[] c : cases) {
			ErrorResult errs = new ErrorResult();
			// Each case gets a fresh ErrorResult and its own instance line. stg is shared across
			// cases, which lets the final check see that no case added a step.
			TDAParsing p = new RallavanParsing().systemTestStepParser(errs, new TestStepNamer("st"), stg, (e, iv) -> {}).tryParsing(line("rallavan \"r\""));
			assertTrue(c[0], p.tryParsing(line(c[0])) instanceof IgnoreNestedParser);
			// Each bad line must give exactly one error, ending with its expected message.
			assertTrue(c[0] + " gave " + errs.singleString(), errs.singleString().endsWith(": " + c[1]) && !errs.singleString().contains("\n"));
		}
		assertTrue(stg.steps.isEmpty());
	}

	@Test
	public void aStepTakesNoNestedLines() {
		TDAParsing p = r1().tryParsing(line("dump"));
		// A step line accepts no nested lines, and a nested line is reported at its start.
		assertTrue(p.tryParsing(line("more")) instanceof IgnoreNestedParser);
		assertEquals("t.st:1:1: nested lines are not allowed here", errors.singleString());
	}
}
