/*
 * Backs an arena with an FL fields container whose state holds a list of benches. Subclasses pass
 * their own type name and inherit the id and bench lookup.
 */
package org.rallavan.core.fl;

import java.util.ArrayList;
import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.Arena;
import org.rallavan.core.concepts.Bench;
import org.rallavan.intf.ZiId;

public class JVMArena extends JVMFieldsContainerWrapper implements Arena {

	public JVMArena(FLEvalContext cx) {
		this(cx, "_rallavan.Arena");
	}

	protected JVMArena(FLEvalContext cx, String type) {
		super(cx, type);
		state.set("_benches", new ArrayList<Bench>());
	}

	@Override
	public ZiId ziid() {
		if (id() == null)
			return null;
		return ZiIdURI.fromString(id());
	}

	@Override
	public Bench bench(String name) {
		// Scans the list in order and returns the first bench with that name, or null when none
		// matches.
		for (Object o : (List<?>) get("_benches")) {
			Bench b = (Bench) o;
			if (b.name().equals(name))
				return b;
		}
		return null;
	}
}
