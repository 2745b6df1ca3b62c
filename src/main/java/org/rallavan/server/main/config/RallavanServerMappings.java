/*
 * Routes configured URL paths to named handlers and splits them between an HTTP path tree and a
 * web socket path tree. The injected JSON array is kept as given and is read only when
 * processMappings runs. That method resolves each entry's handler name against the supplied
 * processor map and adds the handler to whichever tree its isWS flag selects.
 */
package org.rallavan.server.main.config;

import java.util.Map;
import java.util.TreeSet;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.di.DehydratedHandler;
import org.rallavan.server.di.ReferenceExtractor;
import org.rallavan.server.path.PathTree;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.WSProcessor;

public class RallavanServerMappings {
	protected static final Logger logger = LoggerFactory.getLogger("RallavanTDAServer");

	private final JSONArray mappings;

	public RallavanServerMappings(@Param("mappings") JSONArray mappings) {
		this.mappings = mappings;
	}

	/**
	 * A problem in one entry is added to errors and the loop moves on, so one bad mapping does not
	 * stop the rest; because errors is a TreeSet, identical messages collapse into one. An entry
	 * without a "path" key throws JSONException out of the method.
	 */
	public void processMappings(TreeSet<String> errors, Map<String, DehydratedHandler<?>> processors, PathTree<RequestProcessor> http, PathTree<WSProcessor> ws) throws JSONException {
		for (int i=0;i<mappings.length();i++) {
			JSONObject jo = mappings.getJSONObject(i);
			String path = jo.getString("path");
			ReferenceExtractor handler;
			try {
				handler = new ReferenceExtractor(jo.getString("handler"));
			} catch (Exception ex) {
				errors.add("Defining handler for "+path+": " + ex.getMessage());
				continue;
			}
			// The lookup uses actualName from the extractor, not the raw handler string, so keys
			// in processors must match that name.
			DehydratedHandler<?> dh = processors.get(handler.actualName());
			if (dh == null)
				errors.add("There is no handler " + handler.actualName() + " defined (path: " + path + ")");
			else if (dh.isWS()) {
				logger.info("Adding path " + path + " to WS");
				ws.add(path, dh);
			} else {
				logger.info("Adding path " + path + " to HTTP");
				http.add(path, dh);
			}
		}
	}
	
	@Override
	public String toString() {
		return "Mappings" + mappings;
	}

}
