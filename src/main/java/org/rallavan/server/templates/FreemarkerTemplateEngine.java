/*
 * Renders a template in full into a string with the map of values, then sends that string as one
 * text/html write on the responder. The configuration is built once in the constructor and reused
 * for every call.
 */
package org.rallavan.server.templates;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.Responder;

import freemarker.core.HTMLOutputFormat;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

/** Sends FreeMarker templates found at the root of the class path as HTML, values escaped */
public class FreemarkerTemplateEngine implements TemplateEngine {
	private final Configuration cfg = new Configuration(Configuration.VERSION_2_3_34);

	public FreemarkerTemplateEngine() {
		cfg.setClassForTemplateLoading(FreemarkerTemplateEngine.class, "/");
		cfg.setDefaultEncoding("UTF-8");
		cfg.setOutputFormat(HTMLOutputFormat.INSTANCE);
	}

	@Override
	public void sendResource(Responder r, String template, Map<String, Object> values) throws IOException, TemplateException {
		// Rendering finishes before anything is set on the responder, so a missing template or a
		// TemplateException leaves the response untouched.
		Template t = cfg.getTemplate(template);
		StringWriter sw = new StringWriter();
		t.process(values, sw);
		r.setContentType("text/html");
		try {
			// The write has no continuation, and a NotReadyException is rethrown as an
			// IOException.
			r.write(sw.toString(), null);
		} catch (NotReadyException ex) {
			throw new IOException(ex);
		}
	}
}
