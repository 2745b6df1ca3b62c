/*
 * A checked exception that carries only a message.
 */
package org.rallavan.tdastore.gls;

@SuppressWarnings("serial")
public class GLSException extends Exception {
	public GLSException(String msg) {
		super(msg);
	}
}
