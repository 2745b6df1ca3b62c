/*
 * Serves and accepts content-store objects over HTTP. The framework reports the method and path
 * value through callbacks, then calls process. A GET is answered at once from the store. A PUT
 * opens an upload stream and defers the response; body chunks are written to that stream until
 * bodyDone closes it and sets the final status.
 */
package org.rallavan.storage.memory;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.tda.RequestMethod;
import org.rallavan.servlet.tda.BodyChunkHandler;
import org.rallavan.servlet.tda.BodyFlowControl;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.ziwsh.intf.Param;

public class DeliverContent implements RequestProcessor, RequestMethod, RequestPathParameters, BodyChunkHandler {
	public static final Logger logger = LoggerFactory.getLogger("RallavanTI");
	private final IMContentStorage contentStore;
	private String method;
	private String key;
	private Responder r;
	private OutputStream upload;
	/**
	 * Turns false on the first failed write or reported error; after that chunks are dropped and
	 * bodyDone answers 500.
	 */
	private boolean writeOK;

	public DeliverContent(@Param("contentStore") IMContentStorage contentStore) {
		this.contentStore = contentStore;
	}
	
	@Override
	public void requestMethod(String methodName) {
		this.method = methodName;
	}

	@Override
	public void hasSegment(String segment) {
	}

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		// Any string parameter becomes the key with one leading slash removed, so "/docs/a.json"
		// is looked up as "docs/a.json".
		key = value;
		if (key.startsWith("/"))
			key = key.substring(1);
	}

	@Override
	public void integerValue(String name, int value, ParameterSource source) {}

	@Override
	public void doubleValue(String name, double value, ParameterSource source) {}

	@Override
	public void process(Responder r) throws Exception {
		logger.info("ContentStore " + method + " " + key);
		if ("GET".equals(method)) 
			deliver(r);
		else if ("PUT".equals(method))
			upload(r);
		else {
			logger.error("rejecting because not GET or PUT");
			r.setStatus(405);
			r.done();
		}
	}

	private void deliver(Responder r) throws IOException, NotReadyException {
		IMCSObject co = contentStore.get(key);
		if (co == null) {
			r.setStatus(404);
		} else {
			r.setStatus(200);
			r.setContentType(co.contentType());
			// Lets pages served from other origins fetch the content.
			r.setHeader("Access-Control-Allow-Origin", "*");
			byte[] bs = co.asByteArray();
			r.write(bs, 0, bs.length, null);
		}
		r.done();
	}

	private void upload(Responder r) throws IOException {
		logger.info("starting to upload " + key);
		this.r = r;
		// Every PUT is stored as "text/json" whatever the request declares; r is kept so bodyDone
		// can answer later.
		this.upload = contentStore.upload(key, "text/json").writeTo();
		writeOK = true;
	}

	@Override
	public void chunk(byte[] bs, int off, int len, BodyFlowControl flow) {
		logger.info("have chunk of " + key + " (len " + len + ") with " + (writeOK?"no errors":"errors"));
		if (upload != null && writeOK) {
			try {
				upload.write(bs, off, len);
			} catch (IOException ex) {
				writeOK = false;
			}
		}
	}
	
	@Override
	public void error(Throwable t) {
		logger.error("Failed to upload " + key + " because an error occurred", t);
		writeOK = false;
	}
	
	@Override
	public void bodyDone() {
		// Only a request that went through upload has a stream and responder to finish; for any
		// other request nothing is sent here.
		if (upload == null || r == null)
			return;

		try {
			upload.close();
		} catch (IOException e) {
			writeOK = false;
		}
		r.setStatus(writeOK ? 200 : 500);
		r.done();
	}
}
