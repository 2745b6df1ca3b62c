package org.rallavan.ziwsh.intf;

// what remakes objects from the wire (JsonExtractor); handed to the fromWire methods of Wireables
public interface ObjectMarshalling {
}
