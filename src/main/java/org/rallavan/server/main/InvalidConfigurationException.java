/*
 * A checked exception type that adds no members to Exception.
 */
package org.rallavan.server.main;

public class InvalidConfigurationException extends Exception {

}
