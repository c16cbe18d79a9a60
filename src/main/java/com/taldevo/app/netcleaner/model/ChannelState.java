/*
 * Mutable record pairing a button bit address (the channel) with its status bit address and an
 * enabled flag.
 */
package com.taldevo.app.netcleaner.model;

public class ChannelState {
    public short channel = -1;
    public short address = -1;
    public boolean enabled = false;

    public ChannelState(short channel, short address, boolean enabled) {
        this.channel = channel;
        this.address = address;
        this.enabled = enabled;
    }
}
