package org.rallavan.ziwsh.jvm;

import java.util.ArrayList;
import java.util.List;

import org.rallavan.ziwsh.intf.EvalContext;

// gathers the values a JsonExtractor remakes, in order
public class ListTraverser {
	private final List<Object> items = new ArrayList<>();

	// the items are remade in cx by the JsonExtractor that adds them
	public ListTraverser(EvalContext cx, CollectingState state) {
	}

	public void add(Object item) {
		items.add(item);
	}

	public List<Object> asList() {
		return items;
	}
}
