package org.rallavan.ziwsh.intf;

// gives the names by which handlers sent to the far side are called back
public interface HandlerNameProvider {
	String newName();
}
