/*
 * Declares an entity that has an id and a list of field names.
 */
package org.rallavan.core.concepts;

import java.util.List;

import org.rallavan.intf.ZiId;

public interface SecondaryKeyCatalogue {
	ZiId ziid();
	List<String> fields();
}
