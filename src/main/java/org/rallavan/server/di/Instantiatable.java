package org.rallavan.server.di;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** An item of the configuration: something that is (or makes) an object, given the other items by name */
public interface Instantiatable {
	String getName();

	/** The items this one needs made before it */
	List<ReferenceExtractor> getReferences();

	/** Report what is wrong with the item now that all the items are known */
	void assertValidity(Map<String, Object> items, Consumer<String> errors);

	/** Will the object this item makes be a clz? */
	boolean willBeA(Class<?> clz, Map<String, Object> items);

	/** Make the item's one object, kept as its instance */
	void instantiateSingleton(Map<String, Object> items) throws Exception;

	/** Make a fresh object, not kept */
	Object instantiateSeparate(Map<String, Object> items);

	boolean hasInstance();

	Object getInstance();

	/** Hand the made instance to the items that asked for it */
	void provideMe(Object instance, Map<String, Object> items);
}
