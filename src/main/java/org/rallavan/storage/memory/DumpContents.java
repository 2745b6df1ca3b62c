/*
 * Answers a GET with a plain-text listing of three in-memory stores, one entry per line, each
 * prefixed by its store's label. It lists every auth key, every rallavan storage key and every
 * content key with its byte length. Any other method gets 405.
 */
package org.rallavan.storage.memory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.flasck.jvm.rallavan.ContentObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.tda.RequestMethod;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.servlet.tda.ResponseReadyContinuation;
import org.rallavan.ziwsh.intf.Param;

public class DumpContents implements RequestProcessor, RequestMethod {
	private static final Logger logger = LoggerFactory.getLogger("RallavanTI");

	private final IMStorage authStorage;
	private final IMStorage rallavanStorage;
	private final IMContentStorage contentStore;
	private String method;

	public DumpContents(@Param("authStorage") IMStorage authStorage, @Param("rallavanStorage") IMStorage rallavanStorage, @Param("contentStore") IMContentStorage contentStore) {
		this.authStorage = authStorage;
		this.rallavanStorage = rallavanStorage;
		this.contentStore = contentStore;
	}

	@Override
	public void requestMethod(String methodName) {
		this.method = methodName;
	}

	@Override
	public void process(Responder r) throws Exception {
		if (!"GET".equals(method)) {
			r.setStatus(405);
			r.done();
			return;
		}
		
		Set<String> authKeys = authStorage.allKeys();
		logger.info("auth keys = " + authKeys);
		write(r, "auth", authKeys.iterator());
		Set<String> allKeys = rallavanStorage.allKeys();
		logger.info("zin keys = " + allKeys);
		write(r, "zin", allKeys.iterator());
		Set<String> allContentKeys = contentStore.allKeys();
		logger.info("content = " + allContentKeys);
		List<String> ctinfo = new ArrayList<String>();
		for (String s : allContentKeys) {
			ContentObject co = contentStore.get(s);
			// A 1024-byte object under "img/a.png" is listed as "content img/a.png: 1024"; the
			// whole object is fetched just to count its bytes.
			ctinfo.add(s + ": " + co.asByteArray().length);
		}
		write(r, "content", ctinfo.iterator());
		r.setStatus(200);
		r.done();
	}

	private void write(final Responder r, final String source, final Iterator<String> it) throws IOException, NotReadyException {
		// Writes lines while the responder accepts them. When write returns false, the
		// continuation calls this method again with the same iterator once the response is ready,
		// so the listing carries on from where it stopped.
		while (it.hasNext() && r.write(source + " " + it.next() + "\n", new ResponseReadyContinuation() {
			@Override
			public boolean responseReady() throws IOException, NotReadyException {
				DumpContents.this.write(r, source, it);
				return true;
			}
			
			@Override
			public void streamError(Throwable err) {
				// A stream error ends the response without writing further lines.
				r.done();
			}
		})) {}
	}
}
