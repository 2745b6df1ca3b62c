/*
 * Builds the inline HTML script block that starts the app's main card. The main value is inserted
 * into the script as-is, so it must already be valid JavaScript such as a quoted name. An init
 * message carrying loadId is added only when loadId is non-null.
 */
package org.rallavan.flasckAssembler.sources;

import org.flasck.jvm.assembly.Initializer;

public class MainCardInitializer implements Initializer {
	private final String main;
	private final String loadId = null;

	public MainCardInitializer(String main) {
		this.main = main;
	}
	
	@Override
	public String toString() {
		String ret = "    <script type='text/javascript'>\n      var body = document.getElementsByTagName('body')[0];\n      var postbox = new Postbox(\"main\", window);\n      var services = {};\n      FlasckServices.provideAll(document, postbox, services);\n      var handle = Flasck.createCard(postbox, body, { explicit: "+main+", mode: 'local'}, services);\n";
		if (loadId != null)
			ret += "      handle.send('org.flasck.Init', 'loadId', "+loadId+");\n";
		return ret + "    </script>\n";
	}

}
