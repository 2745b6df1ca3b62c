package org.rallavan.ziwsh.intf;

// what a WebSocketFinder may be given besides the token to find a connection by (e.g. the stored security token)
public interface EntryId {
}
