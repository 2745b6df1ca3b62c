package org.rallavan.interfaces;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.Map;

import org.rallavan.servlet.tda.Responder;

// renders a named template resource with the given properties as the response
public interface TemplateEngine {
	void sendResource(Responder resp, String resource, Map<String, Object> props) throws IOException, TemplateException;
}
