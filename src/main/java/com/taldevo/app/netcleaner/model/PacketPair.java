/*
 * Pairs a sent request frame with the control frame received in reply, so both travel in one
 * message object.
 */
package com.taldevo.app.netcleaner.model;

import com.velraria.protocol.message.frame.ControlFrame;
import com.velraria.protocol.message.frame.Frame;

public class PacketPair {
    public Frame request;
    public ControlFrame response;

    public PacketPair(Frame request, ControlFrame response) {
        this.request = request;
        this.response = response;
    }
}
