/*
 * Builds ConfigurationOptions from JSON --config entries that name classes, constructor arguments,
 * references to other entries, constants and getfrom calls, and then runs doConfiguration. The
 * tests check creation order, sharing, fresh request processors and how errors are gathered.
 * Static nested classes record each construction in the shared made list.
 */
package org.rallavan.server.di;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.rallavan.server.main.config.ConfigurationOptions;
import org.rallavan.server.path.PathTree;
import org.rallavan.server.path.SimplePathTree;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.WSProcessor;
import org.zinutils.exceptions.UtilException;

public class ConfigurationTest {
	/**
	 * The list is synchronized in case items are made on worker threads. The tests clear it and
	 * compare the recorded order.
	 */
	static final List<String> made = Collections.synchronizedList(new ArrayList<>());
	/**
	 * This is the binary-name prefix of the nested classes here, put in place of "C$" in the JSON.
	 */
	static final String C = ConfigurationTest.class.getName() + "$";

	public static class Leaf {
		final String name;
		public Leaf(@Param("name") String name) {
			this.name = name;
			made.add("leaf");
		}
		public int size() {
			return name.length();
		}
	}

	public static class Mid {
		final Leaf leaf;
		final String label;
		public Mid(@Param("leaf") Leaf leaf, @Param("label") String label) {
			this.leaf = leaf;
			this.label = label;
			made.add("mid");
		}
	}

	public static class Top implements OnWired {
		final Mid mid;
		final int size;
		public Top(@Param("mid") Mid mid, @Param("size") int size) {
			this.mid = mid;
			this.size = size;
			made.add("top");
		}
		/**
		 * Called after construction. "wired" is expected last, after every item has been made.
		 */
		public void onWired() {
			made.add("wired");
		}
	}

	public static class Handler implements RequestProcessor {
		final Leaf leaf;
		public Handler(@Param("leaf") Leaf leaf) {
			this.leaf = leaf;
		}
		public void process(Responder r) {
		}
	}

	public static class Boom {
		public Boom() {
			// The constructor always throws, to test how a failed creation is reported and what
			// depends on it.
			throw new IllegalStateException("boom");
		}
	}

	private ConfigurationOptions config(String... jsons) throws Exception {
		String[] args = new String[jsons.length*2];
		for (int i=0;i<jsons.length;i++) {
			args[2*i] = "--config";
			// Single quotes become double quotes to make valid JSON, and "C$" becomes this class's
			// prefix.
			args[2*i+1] = jsons[i].replace('\'', '"').replace("C$", C);
		}
		// Each JSON string becomes its own --config pair.
		return new ConfigurationOptions(null, args);
	}

	private String errors(ConfigurationOptions c) throws Exception {
		try {
			c.doConfiguration();
			fail();
			return null;
		} catch (ConfigException ex) {
			return ex.getMessage();
		}
	}

	@Test
	public void itemsAreMadeLeavesFirstFromReferencesConstantsAndGetfrom() throws Exception {
		// An '_x_' value refers to entry x, and alias points on to mid. size calls leaf.size().
		// '%NAME' reads a constant, and a '%%' value fills {NAME} in a template, so
		// 'v{DI_TEST_NAME}-x' with abc gives "vabc-x".
		ConfigurationOptions c = config("{'top': {'class': 'C$Top', 'mid': '_alias_', 'size': '_size_'},"
			+ "'alias': '_mid_', 'size': {'getfrom': '_leaf_', 'method': 'size'},"
			+ "'mid': {'class': 'C$Mid', 'leaf': '_leaf_', 'label': '%%v{DI_TEST_NAME}-x'}, 'leaf': {'class': 'C$Leaf', 'name': '%DI_TEST_NAME'}}");
		// The property is set after parsing but before doConfiguration, so constants are resolved
		// when the items are made.
		System.setProperty("DI_TEST_NAME", "abc");
		made.clear();
		c.doConfiguration();
		// Dependencies are made first: leaf, then mid, then top, and onWired runs once all of them
		// exist.
		assertEquals(List.of("leaf", "mid", "top", "wired"), made);
		Top top = (Top) c.get("top").getInstance();
		// size came from getfrom on leaf, which is "abc".length(), or 3.
		assertEquals(3, top.size);
		assertEquals("vabc-x", top.mid.label);
		assertSame(c.get("leaf").getInstance(), top.mid.leaf);
	}

	@Test
	public void requestProcessorsAreMadeFreshForEachRequest() throws Exception {
		// The handler refers to 'bound', an object supplied from outside by bind rather than made
		// from JSON.
		ConfigurationOptions c = config("{'h': {'class': 'C$Handler', 'leaf': '_bound_'}, 'maps': {'class': 'org.rallavan.server.main.config.RallavanServerMappings', 'mappings': [{'path': '/h', 'handler': '_h_'}]}}");
		Leaf bound = new Leaf("b");
		c.bind("bound", bound);
		c.doConfiguration();
		// A request processor is not made during configuration.
		assertFalse(c.get("h").hasInstance());
		PathTree<RequestProcessor> http = new SimplePathTree<>();
		c.getMappings("maps", http, new SimplePathTree<WSProcessor>());
		Handler h1 = (Handler) http.makeHandler(null, "/h");
		// Each makeHandler builds a new Handler, but the bound leaf it receives is the same
		// object.
		assertNotSame(h1, http.makeHandler(null, "/h"));
		assertSame(bound, h1.leaf);
	}

	@Test
	public void errorsAreGatheredAndReportedTogether() throws Exception {
		try {
			// Errors from both config strings come together in one exception while the options are
			// built: the duplicate b across files, the unknown class and the bad int.
			config("{'a': {'class': 'no.such.Clz'}, 'b': {'class': 'C$Top', 'mid': '_a_', 'size': 'big'}}", "{'b': {'class': null}}");
			fail();
		} catch (RuntimeException ex) {
			assertTrue(ex.getMessage().contains("Duplicate entry b"));
			assertTrue(ex.getMessage().contains("Could not find class: no.such.Clz when instantiating a"));
			assertTrue(ex.getMessage().contains("b: bad argument size: big is not a int"));
		}
		String undef = errors(config("{'m': {'class': 'C$Mid', 'leaf': '_l_', 'label': '_nolabel_'}}"));
		// Undefined references are reported at doConfiguration, and both names appear in one
		// message.
		assertTrue(undef.contains("undefined: 'l'") && undef.contains("undefined: 'nolabel'"));
		String failed = errors(config("{'b': {'class': 'C$Boom'}, 'm': {'class': 'C$Mid', 'leaf': '_b_', 'label': 'x'}, 'n': {'class': 'C$Leaf', 'name': '%NO_SUCH_CONSTANT'}}"));
		assertTrue(failed.contains("Could not create b: java.lang.IllegalStateException: boom"));
		assertTrue(failed.contains("Could not create n: org.rallavan.server.di.ConfigException: there is no constant NO_SUCH_CONSTANT"));
		// m depends on the failed b, so it is never attempted, while the independent n still
		// reports its own failure.
		assertFalse(failed.contains("create m"));
		try {
			// a and b refer to each other, which is reported as a cycle instead of a creation
			// error.
			config("{'a': {'class': 'C$Mid', 'leaf': '_b_', 'label': 'x'}, 'b': {'class': 'C$Mid', 'leaf': '_a_', 'label': 'y'}}").doConfiguration();
			fail();
		} catch (UtilException ex) {
			assertTrue(ex.getMessage().startsWith("cycle: "));
		}
	}

	@Test
	public void theWorkersStopWhenTheConfigurationFails() throws Exception {
		// Any "pool-" thread started during a failed configuration must end within a second of the
		// failure.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		errors(config("{'b': {'class': 'C$Boom'}}"));
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("pool-")) {
				t.join(1000);
				assertFalse(t.getName(), t.isAlive());
			}
	}
}
