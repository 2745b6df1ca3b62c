package org.rallavan.core.fl;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;

// the entry of a secondary key: the id of the entity with that key
public class JVMSecondaryKeyEntry extends JVMFieldsContainerWrapper {

	public JVMSecondaryKeyEntry(FLEvalContext cx) {
		super(cx, "_rallavan.SecondaryKeyEntry");
	}

	public JVMSecondaryKeyEntry(FLEvalContext cx, String entity) {
		this(cx);
		state.set("entity", entity);
	}
}
