/*
 * Adds no members to TDAConfiguration.
 */
package org.rallavan.server.main.aws;

import org.rallavan.servlet.tda.TDAConfiguration;

public class AWSTDAConfiguration implements TDAConfiguration {
}
