/*
 * Looks up one stored JSON object on a GET. The type and path parameters and the request host are
 * combined into a URI, which serves as the storage key. The stored JSON is returned with 200, or a
 * message with 404 if none is stored; other methods get 405.
 */
package org.rallavan.storage.memory;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.server.tda.RequestMethod;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.RequestQueryAndPostParameters;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.ziwsh.intf.Param;

public class GetSerializedObject implements RequestProcessor, RequestMethod, ProvideHostInfo, RequestQueryAndPostParameters {
	private static final Logger logger = LoggerFactory.getLogger("RallavanTI");
	private final IMStorage rallavanStorage;
	private String method;
	private String type;
	private String domain;
	private String path;

	public GetSerializedObject(@Param("rallavanStorage") IMStorage rallavanStorage) {
		this.rallavanStorage = rallavanStorage;
	}

	@Override
	public void requestMethod(String methodName) {
		this.method = methodName;
	}
	
	@Override
	public void provideHost(String name, int port) {
		// The first "rallavan." match is dropped from the host so keys use the bare domain.
		domain = name.replaceFirst("rallavan.", "");
	}

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		// Other parameters are ignored; a parameter that is not supplied stays null.
		if ("type".equals(name))
			type = value;
		else if ("path".equals(name))
			path = value;
	}

	@Override
	public void process(Responder r) throws Exception {
		if (!"GET".equals(method)) {
			r.setStatus(405);
			r.done();
			return;
		}
		
		URIBuilder uri = new URIBuilder();
		uri.setScheme(type);
		uri.setHost(domain);
		uri.setPath(path);
		logger.info("Retrieving " + uri);
		String json = rallavanStorage.getJson(uri.toString());
		if (json == null) {
			r.setStatus(404);
			r.write("no entry found for " + uri, null);
		} else {
			r.setStatus(200);
			r.write(json, null);
		}
		r.done();
	}
}
