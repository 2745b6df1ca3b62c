/*
 * Receives query and post parameters as strings, one name and value per call.
 */
package org.rallavan.servlet.tda;

public interface RequestQueryAndPostParameters {
	void stringValue(String name, String value, ParameterSource source);
}
