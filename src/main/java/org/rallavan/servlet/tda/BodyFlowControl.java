/*
 * Lets a consumer of body chunks pause their flow and resume it.
 */
package org.rallavan.servlet.tda;

public interface BodyFlowControl {
	void pause();
	void resume() throws Exception;
}
