/*
 * Serves the index page: for GET it renders index.fm with the "token" cookie and the
 * X-Rallavan-Host header value, for any other method it answers 405. Framework callbacks fill the
 * method flag, cookie and header before process runs, and any exception there becomes a 500 with
 * the stack trace written as plain text.
 */
package org.rallavan.servlet;

import java.io.PrintWriter;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.server.tda.RequestMethod;
import org.rallavan.server.tda.writers.BackwardsCompatibleBlockingWriter;
import org.rallavan.servlet.tda.CookieAware;
import org.rallavan.servlet.tda.ProvideHeaders;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.ziwsh.intf.Param;

public class Index implements RequestProcessor, RequestMethod, CookieAware, ProvideHeaders {
	protected final Logger logger = LoggerFactory.getLogger("Index");
	private TemplateEngine te;
	private boolean isGet;
	private String token;
	private String host;

	public Index(@Param("templateEngine")TemplateEngine te) {
		this.te = te;
	}

	@Override
	public String[] cookiesWanted() {
		return new String[] { "token" };
	}

	@Override
	public void cookie(String name, String value) {
		// If no "token" cookie arrives, token stays null and the page is rendered with a null
		// token.
		if (name.equals("token"))
			this.token = value;
	}

	@Override
	public void requestMethod(String method) {
		this.isGet = method.equals("GET");
	}

	@Override
	public void header(String header, String value) {
		// The header name is matched ignoring case, since HTTP header names are case-insensitive.
		if (header.equalsIgnoreCase("X-Rallavan-Host"))
			host = value;
	}

	@Override
	public void process(Responder r) throws Exception {
		try {
			if (isGet) {
				logger.info("Index Servlet handling request with token " + token);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("token", token);
				map.put("remote", host);
				te.sendResource(r, "index.fm", map);
			} else
				r.setStatus(405);
		} catch (Exception ex) {
			// The trace goes to standard error and also into the response body through a
			// PrintWriter over the responder.
			ex.printStackTrace();
			r.setStatus(500);
			r.setContentType("text/plain");
			ex.printStackTrace(new PrintWriter(new BackwardsCompatibleBlockingWriter(r)));
		}
	}
}
