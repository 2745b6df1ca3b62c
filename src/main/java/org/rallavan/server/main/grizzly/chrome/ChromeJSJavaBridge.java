/*
 * Serves a browser test's WebSocket: each text message names a public method of
 * RallavanTestModuleChrome and its arguments, the method with that name and argument count is
 * invoked on the module made in the constructor, and the reply carries the result or the error
 * text. Closing the socket closes the module.
 */
package org.rallavan.server.main.grizzly.chrome;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.flasck.flas.testrunner.JSJavaBridge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.storage.memory.RallavanTestModule;
import org.rallavan.storage.memory.RallavanTestModuleChrome;
import org.rallavan.ziwsh.intf.WSProcessor;
import org.rallavan.ziwsh.intf.WSResponder;
import org.zinutils.exceptions.InvalidUsageException;
import org.zinutils.exceptions.WrappedException;
import org.zinutils.sync.LockingCounter;

/** The browser test's end of the JS/Java bridge: each message {"method": native, "args": [...]} calls that native of
 * the test module and is answered with {"result": what it returned} or {"error": what it threw}.
 */
public class ChromeJSJavaBridge implements WSProcessor, JSJavaBridge {
	private static final Logger logger = LoggerFactory.getLogger("ChromeBridge");
	private final LockingCounter counter = new LockingCounter();
	/**
	 * Keyed by RallavanTestModule.class, though the value is used as a RallavanTestModuleChrome.
	 */
	final Map<Class<?>, Object> modules = new HashMap<>();
	private ChromeZiwshGrizzlyListener ziwsh;

	public ChromeJSJavaBridge(ClassLoader loader, File rootdir) {
		modules.put(RallavanTestModule.class, RallavanTestModule.createChrome(this, loader, rootdir));
	}

	public void ziwsh(ChromeZiwshGrizzlyListener ziwsh) {
		this.ziwsh = ziwsh;
	}

	@Override
	public LockingCounter getTestCounter() {
		return counter;
	}

	@Override
	public void open(WSResponder responder) {
	}

	@Override
	public void onText(WSResponder responder, String text) {
		logger.info("bridge message " + text);
		// Stays "result" unless a catch switches it, so each reply has exactly one key.
		String key = "result";
		Object val;
		try {
			JSONObject msg = new JSONObject(text);
			JSONArray args = msg.getJSONArray("args");
			Method m = null;
			// When several methods match name and count, the last one found wins.
			for (Method k : RallavanTestModuleChrome.class.getMethods())
				if (k.getName().equals(msg.getString("method")) && k.getParameterCount() == args.length())
					m = k;
			if (m == null)
				throw new InvalidUsageException("there is no native " + msg.getString("method") + " of " + args.length() + " arguments");
			Object[] vals = new Object[args.length()];
			for (int i=0;i<vals.length;i++) // a JSON null is jettison's Null, which equals(null)
				vals[i] = args.get(i).equals(null) ? null : m.getParameterTypes()[i] == Integer.class ? args.getInt(i) : args.get(i);
			val = m.invoke(modules.get(RallavanTestModule.class), vals);
		} catch (InvocationTargetException ex) {
			key = "error";
			val = ex.getCause().toString();
		} catch (Exception ex) {
			key = "error";
			val = ex.toString();
		}
		try {
			// JSONObject.NULL keeps the key present when the native returns null.
			responder.send(new JSONObject().put(key, val == null ? JSONObject.NULL : val).toString());
		} catch (JSONException ex) {
			throw WrappedException.wrap(ex);
		}
	}

	@Override
	public void close(Object responder) {
		try {
			((RallavanTestModuleChrome) modules.get(RallavanTestModule.class)).close();
		} catch (IOException ex) {
			throw WrappedException.wrap(ex);
		}
	}
}
