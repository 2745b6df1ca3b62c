package org.rallavan.common;

// the trait of a unit of work that says which domain it works for
public class UOWHost {
	public final String host;

	public UOWHost(String host) {
		this.host = host;
	}
}
