/*
 * Told of a link's success; it declares no other callback.
 */
package org.rallavan.tdastore.lowlevel;

public interface TDALinkHandler {
	void success();
}
