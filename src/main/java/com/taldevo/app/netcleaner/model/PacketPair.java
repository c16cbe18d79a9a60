package com.taldevo.app.netcleaner.model;

import com.velraria.protocol.message.frame.b;
import com.velraria.protocol.message.frame.l;

/**
 * Holds a request and its response. handleResponse ignores a pair whose response is null.
 */
public class PacketPair {
    public b request;
    public l response;

    public PacketPair(b packet, l packet2) {
        request = null;
        response = null;
        request = packet;
        response = packet2;
    }
}
