/*
 * Declares one callback through which an implementer is handed an id string.
 */
package org.rallavan.ziwsh.intf;

public interface ProvideIDOnCreate {
	void provideID(String id);
}
