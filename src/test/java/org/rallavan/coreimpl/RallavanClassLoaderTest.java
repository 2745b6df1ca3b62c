/*
 * Puts a class's bytes into a jar held in an in-memory content store and asks RallavanClassLoader
 * for classes. Platform classes come from the parent side, while classes the parent cannot see are
 * defined from jars in the store.
 */
package org.rallavan.coreimpl;

import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.codehaus.jettison.json.JSONArray;
import org.junit.Test;
import org.rallavan.storage.memory.IMContentStorage;

public class RallavanClassLoaderTest {
	public static class Sample {
	}

	@Test
	public void classesComeFromTheParentOrFromJarsInTheContentStore() throws Exception {
		// This is the resource path of Sample's class file, with dots turned into slashes.
		String path = Sample.class.getName().replace('.', '/') + ".class";
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		// Copies Sample's compiled bytes out of the test classpath into an in-memory jar.
		try (JarOutputStream jos = new JarOutputStream(jar); InputStream is = getClass().getClassLoader().getResourceAsStream(path)) {
			jos.putNextEntry(new ZipEntry(path));
			jos.write(is.readAllBytes());
		}
		IMContentStorage cs = new IMContentStorage("http://localhost/", new JSONArray());
		// The jar is stored under a packages path, where the loader finds it.
		cs.store("packages/sample/1/jar/sample.jar", jar.toByteArray(), "application/jar");
		// With a null parent, the loader cannot reach the test classpath. Sample can therefore
		// only come from the stored jar.
		RallavanClassLoader zcl = new RallavanClassLoader(null, cs);
		assertSame(String.class, zcl.loadClass("java.lang.String"));
		// The Sample found this way is defined by the loader itself, not by the test's class
		// loader.
		assertSame(zcl, zcl.loadClass(Sample.class.getName()).getClassLoader());
	}

	@Test(expected = ClassNotFoundException.class)
	public void aClassInNeitherIsNotFound() throws Exception {
		// With an empty store and no parent that has the class, loadClass must throw.
		new RallavanClassLoader(null, new IMContentStorage("http://localhost/", new JSONArray())).loadClass("org.rallavan.NoSuchClass");
	}
}
