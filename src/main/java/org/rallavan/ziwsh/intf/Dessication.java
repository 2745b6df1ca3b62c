package org.rallavan.ziwsh.intf;

import java.util.Objects;

// a handler kept as data: the connection it came on, its name there and the contract it implements
public class Dessication {
	public final String connection;
	public final String name;
	public final String contract;

	public Dessication(String connection, String name, String contract) {
		this.connection = connection;
		this.name = name;
		this.contract = contract;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Dessication))
			return false;
		Dessication o = (Dessication) obj;
		return Objects.equals(connection, o.connection) && Objects.equals(name, o.name) && Objects.equals(contract, o.contract);
	}

	@Override
	public int hashCode() {
		return Objects.hash(connection, name, contract);
	}

	@Override
	public String toString() {
		return "Dessication[" + connection + ":" + name + ":" + contract + "]";
	}
}
