/*
 * Reads the compiler's rallavan command-line flags and stores each value in a public field for
 * later readers. options is given the index of the current argument and returns how many arguments
 * it used, where zero means the argument is not one of these four flags.
 */
package org.rallavan.compiler.options;

import java.io.File;

import org.flasck.flas.blockForm.InputPosition;
import org.flasck.flas.compiler.modules.OptionModule;
import org.flasck.flas.errors.ErrorReporter;

public class RallavanOptions implements OptionModule {
	public String rallavan;
	public String wsapi;
	public String uploadTag;
	public File uploadDir;

	@Override
	public int options(ErrorReporter errors, String[] argv, int pos) {
		String arg = argv[pos];
		// A recognised flag in the last position has no value after it. The error is reported and
		// 1 is returned so that only the flag is skipped and argv is never read past its end.
		if (pos+1 == argv.length && arg.matches("--(rallavan|wsapi|upload-tag|upload-dir)")) {
			errors.message((InputPosition)null, arg + " needs a value");
			return 1;
		}
		switch (arg) {
		case "--rallavan": {
			rallavan = argv[pos+1];
			return 2;
		}
		case "--wsapi": {
			wsapi = argv[pos+1];
			return 2;
		}
		case "--upload-tag": {
			uploadTag = argv[pos+1];
			return 2;
		}
		case "--upload-dir": {
			uploadDir = new File(argv[pos+1]);
			return 2;
		}
		default:
			return 0;
		}
	}
}
