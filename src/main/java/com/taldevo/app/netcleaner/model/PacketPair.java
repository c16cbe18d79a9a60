package com.taldevo.app.netcleaner.model;

import com.velraria.protocol.message.frame.ControlFrame;
import com.velraria.protocol.message.frame.Frame;

/**
 * Holds a request and its response. handleResponse ignores a pair whose response is null.
 */
public class PacketPair {
    public Frame request;
    public ControlFrame response;

    public PacketPair(Frame packet, ControlFrame packet2) {
        request = null;
        response = null;
        request = packet;
        response = packet2;
    }
}
