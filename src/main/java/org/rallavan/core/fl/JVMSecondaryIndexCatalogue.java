/*
 * Wraps a field container holding a named secondary index catalogue and its list of field names,
 * exposing it through SecondaryIndexCatalogue. The container type string is
 * "_rallavan.SecondaryKey", the same one JVMSecondaryKeyCatalogue uses.
 */
package org.rallavan.core.fl;

import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.SecondaryIndexCatalogue;
import org.rallavan.intf.ZiId;

public class JVMSecondaryIndexCatalogue extends JVMFieldsContainerWrapper implements SecondaryIndexCatalogue {

	public JVMSecondaryIndexCatalogue(FLEvalContext cx) {
		super(cx, "_rallavan.SecondaryKey");
	}

	public JVMSecondaryIndexCatalogue(FLEvalContext cx, String catalogueName, List<String> fields) {
		this(cx);
		set("name", catalogueName);
		set("fields", fields);
	}

	@Override
	public ZiId ziid() {
		// Without an assigned id there is nothing to parse, so null is returned rather than
		// calling ZiIdURI.fromString.
		if (id() == null)
			return null;
		return ZiIdURI.fromString(id());
	}

	@Override
	public List<String> fields() {
		return (List<String>) get("fields");
	}
	
	@Override
	public String toString() {
		return "SecondaryIndexCat[" + id() + "]";
	}
}
