/*
 * Holds one AWS Lambda proxy request, filled in through its setters, and replays it onto a
 * Rallavan handler. The setters copy headers, query parameters and request context into
 * case-insensitive maps, and they record the content type and three candidate host names.
 * processTo then settles the host and dispatches on the request context: an httpMethod key takes
 * the HTTP path, a routeKey key takes the WebSocket path, and anything else gets a 400. A handler
 * receives each piece of data only if it implements the matching interface, which is checked with
 * instanceof.
 */
package org.rallavan.server.main.aws;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.glassfish.grizzly.http.Cookie;
import org.glassfish.grizzly.http.CookiesBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.server.tda.RequestMethod;
import org.rallavan.servlet.tda.BodyChunkHandler;
import org.rallavan.servlet.tda.BodyFlowControl;
import org.rallavan.servlet.tda.CookieAware;
import org.rallavan.servlet.tda.NeedFullURLWithQuery;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.ProvideHeaders;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.RequestQueryAndPostParameters;
import org.rallavan.ziwsh.intf.WSProcessor;
import org.rallavan.ziwsh.intf.WSResponder;

public class AWSLambdaProxyRequest {
	private static final Logger logger = LoggerFactory.getLogger("tdaserver");
	private String method;
	private String path;
	private String body;
	/**
	 * Case-insensitive keys let lookups such as "content-type" and "Cookie" match any casing; keys
	 * differing only in case collapse into one entry, with the last one put winning.
	 */
	private Map<String, List<String>> queryParameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private Map<String, Object> context = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private String contentType;
	private String serverAddr;
	private String hostHdr;
	private String hostCxt;
	private String hostStage;
	private String host;
	
	public AWSLambdaProxyRequest() {
	}

	public void setHttpMethod(String method) {
		this.method = method;
	}
	
	public void setPath(String path) {
		this.path = path;		
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setMultiValueHeaders(Map<String, List<String>> headers) {
		if (headers != null)
			this.headers.putAll(headers);
		for (Entry<String, List<String>> e : this.headers.entrySet()) {
			logger.debug(e.getKey() + " => " + e.getValue());
		}
		if (this.headers.containsKey("content-type")) {
			// Only the first Content-Type value counts, and anything after ";" is dropped, so
			// "application/x-www-form-urlencoded; charset=UTF-8" becomes
			// "application/x-www-form-urlencoded".
			contentType = this.headers.get("content-type").get(0).trim();
			int idx = contentType.indexOf(";");
			if (idx != -1) {
				String s = contentType.substring(idx+1).trim();
				contentType = contentType.substring(0, idx);
				if (s.startsWith("charset=")) {
				}
			}
		}
		if (this.headers.containsKey("host")) {
			hostHdr = this.headers.get("host").get(0);
			logger.debug("headers have set host to " + hostHdr);
		}
	}
	
	public void setMultiValueQueryStringParameters(Map<String, List<String>> params) {
		if (params != null) {
			this.queryParameters.putAll(params);
			logger.debug("query params = " + params);
		}
	}
	
	public void setStageVariables(Map<String, Object> sv) {
		logger.debug("stage variables set to " + sv);
		if (sv != null) {
			// The "rallavan" stage variable must be a String or the cast throws; it becomes the
			// highest-priority host candidate.
			hostStage = (String) sv.get("rallavan");
			logger.debug("stage variable has overridden host to " + hostStage);
		}
	}
	
	public void setRequestContext(Map<String, Object> context) {
		if (context != null) {
			this.context.putAll(context);
			logger.debug("request context has keys " + context.keySet());
			hostCxt = (String) context.get("domainName");
			logger.debug("domainName has set host to " + hostCxt);
		}
	}
	
	private void finishParameterConfiguration() {
		// Priority is stage variable, then the request-context domainName, then the first Host
		// header; serverAddr is always https on that host.
		if (hostStage != null)
			host = hostStage;
		else if (hostCxt != null)
			host = hostCxt;
		else
			host = hostHdr;
		serverAddr = "https://" + host;
	}
	
	public void processTo(AWSTDAServer server, AWSLambdaProxyResponse responder) throws Exception {
		// The host must be settled before dispatch, because both paths pass it to handlers.
		finishParameterConfiguration();
		if (context.containsKey("httpMethod"))
			processHttp(server, responder);
		else if (context.containsKey("routeKey"))
			processWS(server);
		else {
			responder.setStatus(400);
			responder.write("no httpMethod or routeKey", null);
		}
	}

	public void processHttp(AWSTDAServer server, AWSLambdaProxyResponse responder) throws Exception {
		logger.info("HTTP handling " + method + " " + path);
		// Handler capabilities are fed in a fixed order: host, method, full URL, headers, path
		// parameters, query and form parameters, then cookies. All of this happens before process
		// runs.
		RequestProcessor instance = server.makeHTTPHandler(path);
		
		if (instance instanceof ProvideHostInfo) {
			((ProvideHostInfo)instance).provideHost(host, 443);
		}
		if (instance instanceof RequestMethod) 
			((RequestMethod) instance).requestMethod(method);
		
		if (instance instanceof NeedFullURLWithQuery) {
			String q = "?";
			StringBuilder queryParameterString = new StringBuilder();
			// Keys are appended as they are, and each value is URL-encoded; entries come in
			// case-insensitive key order. For example, {a:[1,2], b:["x y"]} yields
			// "?a=1&a=2&b=x+y". No parameters leaves the string empty.
			for (Entry<String, List<String>> e : queryParameters.entrySet()) {
				for (String v : e.getValue()) {
					queryParameterString.append(q); q = "&";
					queryParameterString.append(e.getKey());
					queryParameterString.append("=");
					queryParameterString.append(URLEncoder.encode(v, "UTF-8"));
				}
			}
			String pathQuery = serverAddr + path + queryParameterString;
			logger.debug("Passing full URL: " + pathQuery);
			((NeedFullURLWithQuery)instance).fullURLWithQuery(pathQuery);
		}
		if (instance instanceof ProvideHeaders) {
			ProvideHeaders h = (ProvideHeaders) instance;
			for (Entry<String, List<String>> he : headers.entrySet()) {
				for (String s : he.getValue())
					h.header(he.getKey(), s);
			}
		}
		if (instance instanceof RequestPathParameters) {
			server.populateParameters(instance, path);
		}
		if (instance instanceof RequestQueryAndPostParameters) {
			RequestQueryAndPostParameters qpp = (RequestQueryAndPostParameters) instance;
			logger.debug("query = " + queryParameters);
			for (Entry<String, List<String>> e : queryParameters.entrySet()) {
				for (String v : e.getValue())
					qpp.stringValue(e.getKey(), v, ParameterSource.QUERYPOST);
			}
			logger.debug("contenttype = " + contentType);
			logger.debug("body = " + body);
			if ("application/x-www-form-urlencoded".equals(contentType)) {
				// Form fields from the body are offered after the query parameters under the same
				// QUERYPOST source, decoded with the platform default charset.
				List<NameValuePair> vars = URLEncodedUtils.parse(body, Charset.defaultCharset());
				if (vars != null) {
					for (NameValuePair nvp : vars) {
						logger.debug("offering body parameter " + nvp.getValue() + " for " + nvp.getName());
						qpp.stringValue(nvp.getName(), nvp.getValue(), ParameterSource.QUERYPOST);
					}
				}
			}
		}
        if (instance instanceof CookieAware) {
            CookieAware ca = (CookieAware) instance;
            String[] wanted = ca.cookiesWanted();
            if (wanted != null) {
                // The case-insensitive map finds this header however the client cased it.
                List<String> cookieHeaders = headers.get("Cookie");
                if (cookieHeaders != null && !cookieHeaders.isEmpty()) {
                	for (String h : cookieHeaders) {
                		// Each Cookie header is parsed separately. For every wanted name, the
                		// first matching cookie in that header is passed on, so a name that
                		// appears in two headers is delivered twice.
                		Cookie[] cookies = CookiesBuilder.client().parse(h).build().get();
	                    for (String s : wanted) {
		                   	logger.debug("Wants cookie " + s);
	                        for (Cookie c : cookies) {
	                        	if (c.getName().equals(s)) {
			                    	logger.debug("Provided cookie " + s);
	                                ca.cookie(s, c.getValue());
	                                break;
	                        	}
	                        }
	                    }
                	}
                }
            }
        }
		// process runs before the body is delivered, so a BodyChunkHandler receives its chunk only
		// after process has returned.
		instance.process(responder);
		if (instance instanceof BodyChunkHandler) {
			BodyChunkHandler bch = (BodyChunkHandler)instance;
			// The whole body arrives as one chunk, encoded with the platform default charset; a
			// null body becomes zero bytes. The flow-control callbacks do nothing, because the
			// data is already in memory.
			byte[] bs = body == null ? new byte[0] : body.getBytes();
			BodyFlowControl flow = new BodyFlowControl() {
				@Override
				public void pause() {
				}

				@Override
				public void resume() throws Exception {
				}
			};
			bch.chunk(bs, 0, bs.length, flow);
			bch.bodyDone();
		}
	}
	
	private void processWS(AWSTDAServer server) throws Exception {
		WSProcessor handler = server.makeWSHandler();
		if (handler instanceof ProvideHostInfo) {
			((ProvideHostInfo)handler).provideHost(host, 443);
		}
		if (handler instanceof ProvideHeaders) {
			ProvideHeaders h = (ProvideHeaders) handler;
			for (Entry<String, List<String>> he : headers.entrySet()) {
				for (String s : he.getValue())
					h.header(he.getKey(), s);
			}
		}
		if (handler instanceof RequestQueryAndPostParameters) {
			RequestQueryAndPostParameters q = (RequestQueryAndPostParameters) handler;
			for (Entry<String, List<String>> e : queryParameters.entrySet()) {
				for (String s : e.getValue())
					q.stringValue(e.getKey(), s, ParameterSource.QUERYPOST);
			}
		}
		// The responder gets the host and the full request context, from which it can reply on
		// this connection.
		WSResponder responder = new AWSResponder(host, context);
		// Only the $connect, $default and $disconnect route keys invoke the handler, and any other
		// route key does nothing. The body is passed as text only for $default.
		if ("$connect".equals(context.get("routeKey")))
			handler.open(responder);
		else if ("$default".equals(context.get("routeKey")))
			handler.onText(responder, body);
		else if ("$disconnect".equals(context.get("routeKey")))
			handler.close(responder);
	}
}
