// Stand-in for the maker's FLAS assembler: writes an application's HTML page from its assembly a piece at a time, pausing while the writer says WAIT
package org.flasck.jvm.assembly;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public abstract class FlasckAssembler implements VisitingPackageInfo {
	public class Traverser {
		private final List<Supplier<WaitAMo>> steps = new ArrayList<>();
		private int next;

		public Traverser activate() {
			return this;
		}

		// writes pieces until the writer says WAIT (false); true when the page is all written
		public synchronized boolean continueOrDone() {
			while (next < steps.size())
				if (steps.get(next++).get() == WaitAMo.WAIT)
					return false;
			if (next++ == steps.size())
				done();
			return true;
		}
	}

	private final boolean standalone;
	private String app;
	protected Traverser traverser;

	// a standalone page does not talk to a server
	public FlasckAssembler(boolean standalone) {
		this.standalone = standalone;
	}

	public void assemble(String app, ApplicationAssembly assembly) {
		this.app = app;
		traverser = new Traverser();
		traverser.steps.add(this::begin);
		assembly.visitPackages(this);
		traverser.steps.add(() -> {
			StringBuilder sb = new StringBuilder("<script type='module'>\n  const env = new Flasck.Environment();\n  const appl = new Flasck.Application(env, document.body);\n");
			if (!standalone) {
				handleSecurityModule(sb);
				provideServerAddress(sb);
			}
			sb.append("  appl.start();\n</script>\n</head>\n<body></body>\n</html>\n");
			return writeHTML(sb.toString());
		});
		traverser.continueOrDone();
	}

	public WaitAMo begin() {
		return writeHTML("<!DOCTYPE html>\n<html>\n<head>\n<meta charset='utf-8'>\n<title>" + escape(app) + "</title>\n");
	}

	@Override
	public void css(String key) {
		traverser.steps.add(() -> writeHTML("<link rel='stylesheet' href='" + escape("/app/" + app + "/" + key) + "'>\n"));
	}

	@Override
	public void javascript(String key) {
		traverser.steps.add(() -> writeHTML("<script src='" + escape("/app/" + app + "/" + key) + "'></script>\n"));
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}

	public abstract void done();

	protected abstract WaitAMo writeHTML(String html);

	protected abstract void provideServerAddress(StringBuilder sb);

	protected abstract void handleSecurityModule(StringBuilder sb);
}
