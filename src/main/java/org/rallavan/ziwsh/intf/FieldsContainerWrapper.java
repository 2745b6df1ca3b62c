package org.rallavan.ziwsh.intf;

import java.util.function.BiConsumer;

// an object that is all named fields; it is remade through its (FLEvalContext) constructor and set()
public interface FieldsContainerWrapper {
	Object get(String field);
	void set(String field, Object value);
	void clear(String field);
	// every field, the "_" ones too
	void allPlus(BiConsumer<String, Object> each);
}
