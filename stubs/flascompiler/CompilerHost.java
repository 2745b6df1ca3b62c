// Stand-in for the FLAS compiler as host of the Rallavan modules: the part they touch and no more. It gives each argument to
// RallavanOptions, reads each system-test file given through Blocker, hands its lines to RallavanParsing's system-test step
// parser (depth 1: `rallavan "<name>"`, nested: its steps), and prints the steps made and the errors. Uploader's
// preCompilation runs first, its complete at the end (the packages: the directories of the system-test files).
package flascompiler;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.flasck.flas.Configuration;
import org.flasck.flas.blockForm.ContinuedLine;
import org.flasck.flas.blockForm.InputPosition;
import org.flasck.flas.blocker.BlockConsumer;
import org.flasck.flas.blocker.Blocker;
import org.flasck.flas.compiler.modules.ParserModule;
import org.flasck.flas.errors.ErrorResult;
import org.flasck.flas.parsedForm.st.SystemTestStage;
import org.flasck.flas.parsedForm.ut.UnitTestStep;
import org.flasck.flas.parser.IgnoreNestedParser;
import org.flasck.flas.parser.TDAParsing;
import org.flasck.flas.parser.TopLevelDefinitionConsumer;
import org.flasck.flas.parser.ut.TestStepNamer;
import org.flasck.flas.tokenizers.Tokenizable;
import org.flasck.jvm.fl.ClientEnvironment;
import org.flasck.jvm.rallavan.ContentObject;
import org.flasck.jvm.rallavan.PackageSources;
import org.rallavan.compiler.options.RallavanOptions;
import org.rallavan.compiler.parsing.impl.RallavanParsing;
import org.rallavan.compiler.upload.Uploader;
import org.zinutils.bytecode.ByteCodeEnvironment;
import org.zinutils.utils.FileUtils;

public class CompilerHost {
	public static void main(String[] args) throws Exception {
		ErrorResult errors = new ErrorResult();
		RallavanOptions opts = new RallavanOptions();
		Configuration config = new Configuration(List.of(opts));
		List<File> stfiles = new ArrayList<>();
		for (int pos = 0; pos < args.length;) {
			int n = opts.options(errors, args, pos);
			if (n > 0)
				pos += n;
			else if (args[pos].equals("--web")) {
				config.webs.add(new File(args[pos+1]));
				pos += 2;
			} else if (args[pos].equals("--module")) {
				config.modules.add(new File(args[pos+1]));
				pos += 2;
			} else
				stfiles.add(new File(args[pos++]));
		}
		System.out.println("options: rallavan=" + opts.rallavan + " wsapi=" + opts.wsapi + " uploadTag=" + opts.uploadTag + " uploadDir=" + opts.uploadDir);

		if (!new Uploader().preCompilation(config)) {
			System.out.println("uploaded " + opts.uploadDir + " as " + opts.uploadTag + "; the compiler stops here");
			System.exit(0);
		}

		ParserModule parsing = new RallavanParsing();
		for (File f : stfiles) {
			SystemTestStage stg = parseSystemTest(errors, parsing, f);
			System.out.println("steps of " + f.getName() + ":");
			for (UnitTestStep s : stg.steps)
				System.out.println("  " + describe(s));
		}

		// each directory of the system-test files is a package: its .fl, .ut, .fa and .st files
		List<PackageSources> packages = new ArrayList<>();
		for (File d : new TreeSet<>(stfiles.stream().map(f -> f.getAbsoluteFile().getParentFile()).toList()))
			packages.add(packageOf(d));
		List<String> names = packages.stream().map(PackageSources::getPackageName).toList();
		try (Uploader uploader = new Uploader()) {
			uploader.complete(errors, config, packages, new ByteCodeEnvironment(), () -> names);
		}
		if (opts.rallavan != null && !errors.hasErrors())
			System.out.println("uploaded and deployed " + names);

		System.out.println("errors:");
		errors.showTo(new PrintWriter(System.out), 2);
		System.exit(errors.hasErrors() ? 1 : 0);
	}

	private static PackageSources packageOf(File dir) {
		Map<String, List<ContentObject>> kinds = new TreeMap<>();
		for (File f : dir.listFiles(File::isFile))
			kinds.computeIfAbsent(FileUtils.extension(f.getName()) + "", k -> new ArrayList<>()).add(new ClientEnvironment.Content(f.getName(), f.toURI().toString(), null, FileUtils.readFileAsBytes(f)));
		return new PackageSources() {
			public String getPackageName() { return dir.getName(); }
			public List<ContentObject> sources() { return kinds.getOrDefault(".fl", List.of()); }
			public List<ContentObject> unitTests() { return kinds.getOrDefault(".ut", List.of()); }
			public List<ContentObject> assemblies() { return kinds.getOrDefault(".fa", List.of()); }
			public List<ContentObject> systemTests() { return kinds.getOrDefault(".st", List.of()); }
		};
	}

	public static SystemTestStage parseSystemTest(ErrorResult errors, ParserModule parsing, File f) throws IOException {
		String name = f.getName().replaceFirst("\\.[^.]*$", "");
		SystemTestStage stg = new SystemTestStage(name);
		Set<String> vars = new HashSet<>();
		TopLevelDefinitionConsumer topLevel = (errs, iv) -> {
			if (!vars.add(iv.name))
				errs.message(iv.location, "duplicate definition of " + iv.var);
		};
		TDAParsing steps = parsing.systemTestStepParser(errors, new TestStepNamer(name + ".configure"), stg, topLevel);
		Blocker blocker = new Blocker(errors, new BlockConsumer() {
			private final List<TDAParsing> stack = new ArrayList<>(); // the parser for lines at depth n is at n-1

			@Override
			public void newFile() {
				stack.add(steps);
			}

			@Override
			public void line(int depth, ContinuedLine currline) {
				Tokenizable toks = new Tokenizable(currline);
				if (depth > stack.size()) {
					errors.message(toks, "line indented too far");
					return;
				}
				closeTo(depth, toks.realinfo());
				TDAParsing nested = stack.get(depth-1).tryParsing(toks);
				if (nested == null) {
					errors.message(toks, "no parser for this line");
					nested = new IgnoreNestedParser();
				}
				stack.add(nested);
			}

			@Override
			public void comment(InputPosition pos, String text) {
			}

			@Override
			public void flush() {
				closeTo(0, null);
			}

			private void closeTo(int depth, InputPosition pos) {
				while (stack.size() > depth)
					stack.remove(stack.size()-1).scopeComplete(pos);
			}
		});
		int ln = 1;
		for (String s : Files.readAllLines(f.toPath()))
			blocker.present(f.getName(), ln++, s);
		blocker.flush();
		return stg;
	}

	private static String describe(Object step) throws IllegalAccessException {
		StringBuilder sb = new StringBuilder(step.getClass().getSimpleName());
		for (Field fld : step.getClass().getDeclaredFields()) {
			fld.setAccessible(true);
			sb.append(" " + fld.getName() + "=" + fld.get(step));
		}
		return sb.toString();
	}
}
