// Stand-in for the maker's FLAS compiler: an ErrorReporter that collects the errors, each with its position.
package org.flasck.flas.errors;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.flasck.flas.blockForm.InputPosition;
import org.flasck.flas.tokenizers.Tokenizable;

public class ErrorResult implements ErrorReporter {
	private final List<String> errors = new ArrayList<>();

	@Override
	public void message(InputPosition pos, String msg) {
		errors.add(pos == null ? msg : pos + ": " + msg);
	}

	@Override
	public void message(Tokenizable line, String msg) {
		message(line.realinfo(), msg);
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	public String singleString() {
		return String.join("\n", errors);
	}

	public void showTo(PrintWriter pw, int ind) {
		for (String e : errors)
			pw.println(" ".repeat(ind) + e);
		pw.flush();
	}
}
