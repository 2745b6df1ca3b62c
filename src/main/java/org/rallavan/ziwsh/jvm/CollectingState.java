package org.rallavan.ziwsh.jvm;

// the state of one marshalling or unmarshalling pass; the store's objects need none (ziwsh messages carry their handlers themselves, see JsonBeachhead)
public class CollectingState {
}
