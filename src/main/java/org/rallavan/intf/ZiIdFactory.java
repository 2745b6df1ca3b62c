/*
 * Declares three ways to build a ZiId from scheme, domain and type.
 */
package org.rallavan.intf;

public interface ZiIdFactory {
	ZiId unique(String scheme, String domain, String type);
	ZiId simple(String scheme, String domain, String type, String name);
	ZiId nextInSequence(String scheme, String domain, String type);
}
