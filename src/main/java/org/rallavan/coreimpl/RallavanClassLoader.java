/*
 * A class loader that is asked only after its parent fails. It searches each matching jar in the
 * content store for the class file and defines the class from its bytes.
 */
package org.rallavan.coreimpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.flasck.jvm.rallavan.ContentObject;
import org.rallavan.paas.interfaces.ContentStorage;

// loads classes from its parent and otherwise from the jars uploaded to the content store (packages/<pkg>/<version>/jar/<file>.jar)
public class RallavanClassLoader extends ClassLoader {
	private final ContentStorage contentStore;

	public RallavanClassLoader(ClassLoader parent, ContentStorage contentStore) {
		super(parent);
		this.contentStore = contentStore;
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		// For a.b.C, the jar entry it looks for is a/b/C.class.
		String path = name.replace('.', '/') + ".class";
		for (ContentObject co : contentStore.matching("packages/", "/jar/[^/]+\\.jar$")) {
			try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(co.asByteArray()))) {
				ZipEntry e;
				while ((e = zis.getNextEntry()) != null) {
					if (e.getName().equals(path)) {
						byte[] bs = zis.readAllBytes();
						// The first jar, in match order, that holds the entry wins.
						return defineClass(name, bs, 0, bs.length);
					}
				}
			} catch (IOException ex) {
				// A jar that cannot be read ends the search instead of moving on to the remaining
				// jars.
				throw new ClassNotFoundException(name + " in " + co.key(), ex);
			}
		}
		throw new ClassNotFoundException(name);
	}
}
