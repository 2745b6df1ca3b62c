/*
 * Feeds command-line arguments to RallavanOptions.options one position at a time. It checks how
 * many arguments each call consumes and which field each value lands in.
 */
package org.rallavan.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.flasck.flas.errors.ErrorResult;
import org.junit.Test;
import org.rallavan.compiler.options.RallavanOptions;

public class RallavanOptionsTest {
	@Test
	public void eachOptionTakesItsValue() {
		String[] argv = { "--rallavan", "https://r.example", "--wsapi", "wss://r.example/ws", "--upload-tag", "flasck", "--upload-dir", "out/js", "foo.st" };
		RallavanOptions opts = new RallavanOptions();
		ErrorResult errors = new ErrorResult();
		// Each of the four options consumes its flag and one value, so options returns 2 at
		// positions 0, 2, 4 and 6.
		for (int pos = 0; pos < 8; pos += 2)
			assertEquals(2, opts.options(errors, argv, pos));
		// "foo.st" is not an option, so 0 is returned.
		assertEquals(0, opts.options(errors, argv, 8));
		assertEquals("https://r.example", opts.rallavan);
		assertEquals("wss://r.example/ws", opts.wsapi);
		assertEquals("flasck", opts.uploadTag);
		assertEquals(new File("out/js"), opts.uploadDir);
	}

	@Test
	public void otherArgumentsAreLeft() {
		RallavanOptions opts = new RallavanOptions();
		// An option it does not know is left for other handlers. Nothing is consumed and no field
		// is set.
		assertEquals(0, opts.options(new ErrorResult(), new String[] { "--jsout", "x" }, 0));
		assertNull(opts.rallavan);
	}
}
