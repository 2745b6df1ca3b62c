/*
 * Content store held in memory, keyed by string. Construction fills it from the zip named by the
 * org.rallavan.memory.zip system property when that names a file, otherwise from the loader
 * descriptions. After that, lookups, prefix-and-regex searches and uploads read or replace entries
 * while holding the map's lock. Storing under an existing key replaces the old object. URLs are
 * built from the base URI and the key.
 */
package org.rallavan.storage.memory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.rallavan.ContentObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.coreimpl.RallavanClassLoader;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.paas.interfaces.UploadContent;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.utils.FileUtils;
import org.zinutils.utils.ZUJarEntry;
import org.zinutils.utils.ZUJarFile;

public class IMContentStorage implements ContentStorage {
	public static final Logger logger = LoggerFactory.getLogger("RallavanTI");
	/**
	 * Accesses after construction synchronize on this map; the TreeMap keeps the keys sorted.
	 */
	private final Map<String, IMCSObject> contents = new TreeMap<String, IMCSObject>();
	private final URI baseUri;

	public IMContentStorage(@Param("baseUri") String baseUri, @Param("load") JSONArray loaders) {
		this.baseUri = URI.create(baseUri);
		
		// See if we should get it from a zip
		String reload = System.getProperty("org.rallavan.memory.zip");
		if (reload != null) {
			File f = new File(reload);
			if (f.isFile()) {
				loadFromZip(f);
				return;
			}
		}
		
		// Each loader gives a "from" directory, a "prefix" and an optional "type"; a loader that
		// fails is logged and skipped while the rest still load.
		for (int i=0;i<loaders.length();i++) {
			try {
				JSONObject jo = loaders.getJSONObject(i);
				File from = new File(jo.getString("from"));
				String pfx = jo.getString("prefix");
				String ct = null;
				if (jo.has("type"))
					ct = jo.getString("type");
				for (File f : FileUtils.findFilesUnderMatching(from, "*")) {
					if (f.getName().contains("_ut_") || f.getName().contains("_st_"))
						continue;
					// The key is the prefix followed by the path the finder returned, so prefix
					// "static/" and file "img/a.png" give "static/img/a.png"; the bytes are read
					// from that path under the from directory.
					String key = pfx + f.toString();
					contents.put(key, new IMCSObject(this, key, ct, FileUtils.readFileAsBytes(FileUtils.combine(from, f))));
				}
			} catch (Exception ex) {
				logger.error("Could not handle item " + i, ex);
			}
		}
	}
	
	@Override
	public void provideLoader(RallavanClassLoader zcl) {
	}

	@Override
	public List<ContentObject> matching(String prefix, String pattern) {
		Pattern compiled = Pattern.compile(pattern);
		List<ContentObject> ret = new ArrayList<>();
		synchronized (contents) {
			for (IMCSObject co : contents.values()) {
				// The key must start with the prefix and contain a regex match somewhere, since
				// find is used rather than a full match.
				if (co.key().startsWith(prefix) && compiled.matcher(co.key()).find())
					ret.add(co);
			}
		}
		return ret;
	}

	@Override
	public IMCSObject get(String key) {
		logger.info("requested item " + key);
		synchronized (contents) {
			IMCSObject ret = contents.get(key);
			logger.info("returning item " + ret);
			return ret;
		}
	}
	
	@Override
	public ContentObject newObject(FLEvalContext cx, String name, String contentType) {
		// The random UUID segment keeps new keys distinct; the object has no bytes and is not
		// added to the map.
		return new IMCSObject(this, "created/" + UUID.randomUUID() + "/" + name, contentType, null);
	}
	
	@Override
	public ContentObject objectPath(FLEvalContext cx, String path, String contentType) {
		return new IMCSObject(this, path, contentType, null);
	}

	public ContentObject upload(String key, File f, String contentType) {
		IMCSObject co = new IMCSObject(this, key, contentType, FileUtils.readFileAsBytes(f));
		synchronized (contents) {
			contents.put(key, co);
		}
		return co;
	}
	
	@Override
	public ContentObject upload(String key, InputStream is, String contentType, long len, boolean closeIn) throws IOException {
		// Exactly len bytes are read, with len narrowed to int; closeIn is not consulted.
		IMCSObject co = new IMCSObject(this, key, contentType, FileUtils.readOffsetStream(is, 0, (int) len));
		synchronized (contents) {
			contents.put(key, co);
		}
		return co;
	}

	@Override
	public ContentObject store(String key, byte[] byteArray, String contentType) {
		IMCSObject co = new IMCSObject(this, key, contentType, byteArray);
		synchronized (contents) {
			contents.put(key, co);
		}
		return co;
	}

	@Override
	public UploadContent upload(String key, String contentType) throws IOException {
		return new IMUpload(this, key, contentType);
	}

	public Set<String> allKeys() {
		synchronized (contents) {
			// Returns a sorted copy, so callers can iterate without holding the lock.
			return new TreeSet<String>(contents.keySet());
		}
	}
	
	public URI url(String key) {
		return baseUri.resolve(key);
	}

	public URI writeUrl(String key) {
		return baseUri.resolve(key);
	}

	private void loadFromZip(File f) {
		logger.info("Loading ContentStorage from " + f);
		try (ZUJarFile jf = new ZUJarFile(f)) {
			Map<String, String> cts = new TreeMap<>();
			for (ZUJarEntry entry : jf) {
				// Entries under ct/ hold a content type as UTF-8 text and entries under co/ hold
				// the bytes, each named by the part after the first slash; other entries are
				// ignored.
				if (entry.getName().startsWith("ct/")) {
					String name = entry.getName().substring(entry.getName().indexOf('/')+1);
					try {
						cts.put(name, new String(entry.getBytes(), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						logger.error("  failed to decode content type for " + name);
					}
				} else if (entry.getName().startsWith("co/")) {
					String name = entry.getName().substring(entry.getName().indexOf('/')+1);
					logger.info("  loading " + name);
					// An object is loaded only if its ct/ entry came earlier in the iteration;
					// otherwise it is logged and skipped.
					if (!cts.containsKey(name)) {
						logger.error("no content type for " + name);
						continue;
					}
					contents.put(name, new IMCSObject(this, name, cts.get(name), entry.getBytes()));
				}
			}
		}
	}

	public String publicUrl(String key) {
		return baseUri+key;
	}

	@Override
	public String publicWriteTo(String key) {
		return baseUri+key;
	}
}
