package org.rallavan.interfaces;

// A secondary keyset: the class names the keyset; a keyset on fields has static ofEntity(FLEvalContext) and fieldNames(FLEvalContext)
public interface Secondary {
}
