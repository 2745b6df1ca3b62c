/*
 * Tags where a parameter came from; SimplePathTree reports {name} values as PATH.
 */
package org.rallavan.servlet.tda;

public enum ParameterSource {
	PATH, QUERYPOST
}
