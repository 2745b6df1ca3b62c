package org.rallavan.compiler.options;

import org.flasck.flas.compiler.modules.OptionModule;
import org.flasck.flas.errors.ErrorReporter;

public class RallavanOptions implements OptionModule {
	public String rallavan;

	@Override
	public int options(ErrorReporter errors, String[] argv, int pos) {
		String arg = argv[pos];
		switch (arg) {
		case "--rallavan": {
			rallavan = argv[pos+1];
			return 2;
		}
		default:
			return 0;
		}
	}
}
