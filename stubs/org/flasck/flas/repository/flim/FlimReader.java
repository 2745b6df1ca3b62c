// Stand-in for the maker's FLAS flim reader: each <pkg>.flim in a directory is a package; its lines "import <other>" name what it depends on
package org.flasck.flas.repository.flim;

import java.io.File;
import java.util.List;

import org.flasck.flas.blockForm.InputPosition;
import org.flasck.flas.errors.ErrorReporter;
import org.flasck.flas.repository.Repository;
import org.zinutils.graphs.DirectedAcyclicGraph;
import org.zinutils.utils.FileUtils;

public class FlimReader {
	private final ErrorReporter errors;
	private final Repository repository;

	public FlimReader(ErrorReporter errors, Repository repository) {
		this.errors = errors;
		this.repository = repository;
	}

	public void read(DirectedAcyclicGraph<String> pkgs, File dir, List<File> butnot) {
		for (String name : dir.list()) {
			File f = new File(dir, name);
			if (!name.endsWith(".flim") || butnot.contains(f))
				continue;
			String pkg = FileUtils.dropExtension(name);
			pkgs.ensure(pkg);
			try {
				for (String l : FileUtils.readFileAsLines(f)) {
					String[] ws = l.trim().split("\\s+");
					if (ws.length == 2 && ws[0].equals("import") && !repository.isBuiltin(ws[1]))
						pkgs.ensureLink(pkg, ws[1]);
				}
			} catch (Exception ex) {
				errors.message((InputPosition) null, f + ": " + ex.getMessage());
			}
		}
	}
}
