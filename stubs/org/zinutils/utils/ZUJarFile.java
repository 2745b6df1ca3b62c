// Stand-in for the maker's org.zinutils utils: a jar or zip file whose file entries can be walked (only what this project calls).
package org.zinutils.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.zinutils.exceptions.WrappedException;

public class ZUJarFile implements Iterable<ZUJarEntry>, AutoCloseable {
	private final ZipFile zf;

	public ZUJarFile(File f) {
		try {
			zf = new ZipFile(f);
		} catch (IOException ex) {
			throw WrappedException.wrap(ex);
		}
	}

	@Override
	public Iterator<ZUJarEntry> iterator() {
		List<ZUJarEntry> ret = new ArrayList<>();
		try {
			for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements(); ) {
				ZipEntry e = en.nextElement();
				if (e.isDirectory())
					continue;
				try (InputStream is = zf.getInputStream(e)) {
					ret.add(new ZUJarEntry(e.getName(), is.readAllBytes()));
				}
			}
		} catch (IOException ex) {
			throw WrappedException.wrap(ex);
		}
		return ret.iterator();
	}

	@Override
	public void close() {
		try {
			zf.close();
		} catch (IOException ex) {
			throw WrappedException.wrap(ex);
		}
	}
}
