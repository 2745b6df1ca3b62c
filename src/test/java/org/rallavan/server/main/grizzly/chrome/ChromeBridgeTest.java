/*
 * Drives ChromeJSJavaBridge with JSON messages that name a method and its args. A WSResponder
 * records every string the bridge sends, and every close reason, in sent. The bridge loads its
 * natives from stubs/chromeclient. The second test wires a ChromeZiwshGrizzlyListener and the
 * bridge to each other before opening a connection.
 */
package org.rallavan.server.main.grizzly.chrome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.rallavan.ziwsh.intf.WSResponder;
import org.zinutils.exceptions.InvalidUsageException;

public class ChromeBridgeTest {
	private final List<String> sent = new ArrayList<>();
	private final WSResponder responder = new WSResponder() {
		public void send(String json) { sent.add(json); }
		public URI connectionName() { return URI.create("wsconn://test/1"); }
		public void close(String reason) { sent.add("closed: " + reason); }
		public void setDessication(String token) { }
		public String dessicated() { return null; }
	};
	private final ChromeJSJavaBridge bridge = new ChromeJSJavaBridge(getClass().getClassLoader(), new File("stubs/chromeclient"));

	@Test
	public void aBridgeMessageCallsTheNativeAndSendsBackItsAnswer() {
		// Each message gets exactly one reply, in order. A call that succeeds gives a result; a
		// native that throws, or a missing native of that name and argument count, gives an error
		// with the exception class and message.
		bridge.onText(responder, "{\"method\":\"data\",\"args\":[\"r\",\"data\"]}");
		bridge.onText(responder, "{\"method\":\"hasBench\",\"args\":[\"r\",\"data://r/arena/lobby\",\"front\"]}");
		bridge.onText(responder, "{\"method\":\"hasBench\",\"args\":[\"r\",\"data://r/arena/lobby\",\"side\"]}");
		bridge.onText(responder, "{\"method\":\"baseport\",\"args\":[\"r\"]}");
		assertEquals(List.of("{\"result\":null}", "{\"result\":null}", "{\"error\":\"org.flasck.jvm.fl.NotFound: not found: side\"}",
			"{\"error\":\"org.zinutils.exceptions.InvalidUsageException: there is no native baseport of 1 arguments\"}"), sent);
	}

	@Test
	public void aConnectionForAHostNotConfiguredIsRefused() {
		ChromeZiwshGrizzlyListener listener = new ChromeZiwshGrizzlyListener();
		listener.bridge(bridge);
		bridge.ziwsh(listener);
		// Even though r is given a port here, open still throws, so providing a host alone does
		// not count as configuring it.
		listener.provideHost("r", 18080);
		try {
			listener.open(responder);
			fail("opened");
		} catch (InvalidUsageException ex) {
			assertEquals("connecting to rallavan r before configuring it", ex.getMessage());
		}
	}
}
