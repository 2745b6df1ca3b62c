/*
 * Names each handler with a fresh random UUID string.
 */
package org.rallavan.ziwsh.jvm;

import java.util.UUID;

import org.rallavan.ziwsh.intf.HandlerNameProvider;

public class UUIDHandlerNameProvider implements HandlerNameProvider {
	@Override
	public String newName() {
		return UUID.randomUUID().toString();
	}
}
