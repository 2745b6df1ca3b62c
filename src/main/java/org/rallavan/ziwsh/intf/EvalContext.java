package org.rallavan.ziwsh.intf;

import java.util.Map;

// the context in which objects are marshalled and remade
public interface EvalContext {
	// remake a Wireable from its fields; "_wireable" says what it is (a class name or a name such as "contentObject")
	Wireable fromWire(ClassLoader loader, ObjectMarshalling om, Map<String, Object> fields);
}
