/*
 * Declares an entity with an id and a list of field names.
 */
package org.rallavan.core.concepts;

import java.util.List;

import org.rallavan.intf.ZiId;

public interface SecondaryIndexCatalogue {
	ZiId ziid();
	List<String> fields();
}
