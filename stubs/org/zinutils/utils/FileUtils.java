package org.zinutils.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.zinutils.exceptions.UtilException;
import org.zinutils.exceptions.WrappedException;

// Stand-in for the maker's org.zinutils library: only the file helpers this project calls.
public class FileUtils {
	public static void writeToStream(String s, OutputStream os) {
		try {
			os.write(s.getBytes(StandardCharsets.UTF_8));
		} catch (IOException ex) {
			throw WrappedException.wrap(ex);
		}
	}

	public static void writeFile(File f, String contents) {
		try {
			Files.writeString(f.toPath(), contents);
		} catch (IOException ex) {
			throw WrappedException.wrap(ex);
		}
	}

	public static String readFile(File f) {
		try {
			return Files.readString(f.toPath());
		} catch (IOException ex) {
			throw WrappedException.wrap(ex);
		}
	}

	public static void cat(File f) {
		try {
			System.out.print(Files.readString(f.toPath()));
		} catch (IOException ex) {
			throw WrappedException.wrap(ex);
		}
	}

	// a file under a directory, e.g. combine(root, "data", "dom", "domain") or combine(dir, relativeFile)
	public static File combine(File base, Object... parts) {
		File ret = base;
		for (Object p : parts)
			ret = new File(ret, p.toString());
		return ret;
	}

	// the files under dir (at any depth) whose names match the glob, as paths relative to dir; none if dir is not there
	public static List<File> findFilesUnderMatching(File dir, String glob) {
		List<File> ret = new ArrayList<>();
		if (!dir.isDirectory())
			return ret;
		Path root = dir.toPath();
		PathMatcher pm = root.getFileSystem().getPathMatcher("glob:" + glob);
		try (Stream<Path> s = Files.walk(root)) {
			s.sorted().filter(p -> Files.isRegularFile(p) && pm.matches(p.getFileName())).forEach(p -> ret.add(root.relativize(p).toFile()));
		} catch (IOException ex) {
			throw WrappedException.wrap(ex);
		}
		return ret;
	}

	// ".ext" of a file name, or null when it has none
	public static String extension(String name) {
		int idx = name.lastIndexOf('.');
		return idx <= 0 ? null : name.substring(idx);
	}

	public static String dropExtension(String name) {
		int idx = name.lastIndexOf('.');
		return idx <= 0 ? name : name.substring(0, idx);
	}

	public static List<String> pathElements(File f) {
		List<String> ret = new ArrayList<>();
		for (Path p : f.toPath())
			ret.add(p.toString());
		return ret;
	}

	public static List<String> readFileAsLines(File f) {
		try {
			return Files.readAllLines(f.toPath());
		} catch (IOException ex) {
			throw WrappedException.wrap(ex);
		}
	}

	public static byte[] readFileAsBytes(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (IOException ex) {
			throw WrappedException.wrap(ex);
		}
	}

	// len bytes of a stream, after skipping off
	public static byte[] readOffsetStream(InputStream is, int off, int len) {
		try {
			is.skipNBytes(off);
			return is.readNBytes(len);
		} catch (IOException ex) {
			throw WrappedException.wrap(ex);
		}
	}

	public static byte[] readAllStream(InputStream is) {
		try {
			return is.readAllBytes();
		} catch (IOException ex) {
			throw WrappedException.wrap(ex);
		}
	}

	public static void assertDirectory(File dir) {
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new UtilException("could not create directory " + dir);
	}

	public static void copyStreamToFile(InputStream is, File to) {
		try (InputStream in = is) {
			assertDirectory(to.getAbsoluteFile().getParentFile());
			Files.copy(in, to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException ex) {
			throw WrappedException.wrap(ex);
		}
	}

	public static void copyFileToStream(File f, OutputStream os) {
		try {
			Files.copy(f.toPath(), os);
		} catch (IOException ex) {
			throw WrappedException.wrap(ex);
		}
	}
}
