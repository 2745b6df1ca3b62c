/*
 * Handler type for touch; it declares no callbacks.
 */
package org.rallavan.tdastore.lowlevel;

public interface TDATouchHandler {
}
