/*
 * A ziwsh web socket listener whose storage is chosen only when the socket opens. At that point it
 * finds the test instance registered under host in the bridge's Chrome test module and connects to
 * that instance's transaction manager, connection store and delegate. Each incoming text frame is
 * bracketed by a lock and release on the bridge's test counter.
 */
package org.rallavan.server.main.grizzly.chrome;

import org.rallavan.storage.memory.RallavanTestInstance;
import org.rallavan.storage.memory.RallavanTestModule;
import org.rallavan.storage.memory.RallavanTestModuleChrome;
import org.rallavan.ziwsh.grizzly.GrizzlyConnectionStore;
import org.rallavan.ziwsh.grizzly.ZiwshGrizzlyListener;
import org.rallavan.ziwsh.intf.WSProcessor;
import org.rallavan.ziwsh.intf.WSResponder;
import org.zinutils.exceptions.InvalidUsageException;

public class ChromeZiwshGrizzlyListener extends ZiwshGrizzlyListener implements WSProcessor {
	private ChromeJSJavaBridge bridge;
	
	public ChromeZiwshGrizzlyListener() {
		// No backing objects exist yet; open supplies them through connect before delegating.
		super(null, null, null);
	}

	@Override
	public void open(WSResponder responder) {
		System.out.println("host = " + host + " " + token + " " + secret);
		RallavanTestModuleChrome ztm = (RallavanTestModuleChrome) bridge.modules.get(RallavanTestModule.class);
		// Both the bridge and the test instance for this host must be set up before a socket opens
		// here.
		if (!ztm.hasRallavan(host))
			throw new InvalidUsageException("connecting to rallavan " + host + " before configuring it");
		RallavanTestInstance rallavan = ztm.getRallavan(host);
		super.connect(rallavan.getTxManager(), (GrizzlyConnectionStore) rallavan.getWebSocketFinder(), rallavan.getDelegate());
		super.open(responder);
	}
	
	@Override
	public void onText(WSResponder responder, String text) {
		bridge.getTestCounter().lock("onText " + text);
		try {
			super.onText(responder, text);
		} finally {
			// Releasing in finally keeps the counter balanced even when text handling throws.
			bridge.getTestCounter().release("onText " + text);
		}
	}

	public void bridge(ChromeJSJavaBridge bridge) {
		this.bridge = bridge;
	}
	
}
