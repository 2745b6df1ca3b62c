/*
 * Wraps a field container holding a named secondary key catalogue, a bytype flag and an optional
 * list of field names, exposing it through SecondaryKeyCatalogue. ziid() parses the container id
 * when one has been assigned.
 */
package org.rallavan.core.fl;

import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.SecondaryKeyCatalogue;
import org.rallavan.intf.ZiId;

public class JVMSecondaryKeyCatalogue extends JVMFieldsContainerWrapper implements SecondaryKeyCatalogue {

	public JVMSecondaryKeyCatalogue(FLEvalContext cx) {
		super(cx, "_rallavan.SecondaryKey");
	}

	public JVMSecondaryKeyCatalogue(FLEvalContext cx, String catalogueName, boolean bytype, List<String> fields) {
		this(cx);
		set("name", catalogueName);
		set("bytype", bytype);
		// When fields is null the "fields" entry is never set, so fields() then returns whatever
		// get yields for an unset field.
		if (fields != null)
			set("fields", fields);
	}

	@Override
	public ZiId ziid() {
		if (id() == null)
			return null;
		return ZiIdURI.fromString(id());
	}
	
	@Override
	public String toString() {
		return "SecondaryKeyCat[" + id() + "]";
	}

	@Override
	public List<String> fields() {
		return (List<String>) get("fields");
	}}
