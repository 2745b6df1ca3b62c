package org.rallavan.ziwsh.intf;

// a handler that can be kept as a Dessication and made again later (HandlerCreator.hydrate)
public interface DessicatableHandler {
	Dessication _dessication();
}
