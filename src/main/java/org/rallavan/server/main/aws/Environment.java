/*
 * Looks up a named setting; AWSTDAServer reads its CONFIG_ settings through it.
 */
package org.rallavan.server.main.aws;

public interface Environment {
	String getenv(String name);
}
