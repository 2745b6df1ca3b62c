package org.zinutils.utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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

	public static void cat(File f) {
		try {
			System.out.print(Files.readString(f.toPath()));
		} catch (IOException ex) {
			throw WrappedException.wrap(ex);
		}
	}
}
