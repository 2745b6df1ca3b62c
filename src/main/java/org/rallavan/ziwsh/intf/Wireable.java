package org.rallavan.ziwsh.intf;

import java.io.IOException;
import java.util.Map;

// an object that goes on the wire as its fields and comes back through its class's static fromWire(cx, ObjectMarshalling, Map)
public interface Wireable {
	Map<String, Object> fields() throws IOException;
}
