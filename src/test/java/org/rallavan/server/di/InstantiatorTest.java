/*
 * Builds single Instantiator entries named "x" from an option map and checks constructor choice,
 * argument conversion, factory products, errors raised at construction, and DehydratedHandler's
 * per-call objects.
 */
package org.rallavan.server.di;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.WSProcessor;

public class InstantiatorTest {
	public static class Two {
		final String name, b;
		final int a;
		public Two(@Param("a") int a) {
			this(null, a, null);
		}
		/**
		 * The instantiatableName parameter receives the entry's own name rather than an option
		 * value.
		 */
		public Two(@Param("instantiatableName") String name, @Param("a") int a, @Param("b") String b) {
			this.name = name;
			this.a = a;
			this.b = b;
		}
	}

	public static class Fact implements InstantiatorFactory<StringBuilder> {
		public StringBuilder create() {
			return new StringBuilder("made");
		}
	}

	public static abstract class WS implements WSProcessor {
	}

	private Instantiator entry(Class<?> clz, Object... kvs) {
		// The map holds the class name plus the given key/value pairs, and every entry is named
		// "x".
		Map<String, Object> opts = new HashMap<>();
		opts.put("class", clz.getName());
		for (int i=0;i<kvs.length;i+=2)
			opts.put((String) kvs[i], kvs[i+1]);
		return new Instantiator("x", opts);
	}

	@Test
	public void theConstructorIsTheOneWhoseParamNamesTheEntryGives() throws Exception {
		// b is given, so the three-argument constructor is chosen. The string "7" is converted to
		// int and the Integer 3 to the string "3".
		Instantiator i = entry(Two.class, "a", "7", "b", 3);
		i.instantiateSingleton(new TreeMap<>());
		Two t = (Two) i.getInstance();
		assertEquals("x", t.name);
		assertEquals(7, t.a);
		assertEquals("3", t.b);
		// With only a, the one-argument constructor is used and b stays null. instantiateSeparate
		// returns the object directly.
		assertNull(((Two) entry(Two.class, "a", 2).instantiateSeparate(null)).b);
	}

	@Test
	public void aFactorysProductIsTheItem() throws Exception {
		Instantiator i = entry(Fact.class);
		// For a factory, willBeA checks the product type, StringBuilder, which is a CharSequence,
		// and not the factory class.
		assertTrue(i.willBeA(CharSequence.class, null));
		assertFalse(i.willBeA(Fact.class, null));
		i.instantiateSingleton(null);
		assertEquals("made", i.getInstance().toString());
	}

	@Test
	public void aBadArgumentOrUnknownKeyIsAnError() {
		try {
			// The bad value is rejected while the Instantiator is built, before anything is
			// instantiated.
			entry(Two.class, "a", "seven");
			fail();
		} catch (ConfigException ex) {
			assertEquals("x: bad argument a: seven is not a int", ex.getMessage());
		}
		try {
			entry(Two.class, "c", 1);
			fail();
		} catch (ConfigException ex) {
			// No constructor has a @Param named c, so the message lists the keys it could not
			// match.
			assertTrue(ex.getMessage().contains("no constructor of " + Two.class.getName() + " takes [c]"));
		}
	}

	@Test
	public void aDehydratedHandlerMakesAFreshObjectEachTime() throws Exception {
		DehydratedHandler<Two> dh = new DehydratedHandler<>(entry(Two.class, "a", 1), new TreeMap<>());
		// Each instantiate call makes a new Two.
		assertNotSame(dh.instantiate(null), dh.instantiate(null));
		assertFalse(dh.isWS());
		// isWS is decided from the type, so even an abstract WSProcessor class answers true
		// without being made.
		assertTrue(new DehydratedHandler<>(entry(WS.class), null).isWS());
	}
}
