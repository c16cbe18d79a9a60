package com.taldevo.app.netcleaner.model;

/**
 * Pairs a channel key with a second bit address. listVisible checks both.
 */
public class ChannelState {
    public short channel = -1;
    public short value = -1;
    public boolean enabled = false;

    public ChannelState(short channel, short address, boolean enabled) {
        this.channel = channel;
        // The constructor's address argument is stored in value.
        this.value = address;
        this.enabled = enabled;
    }
}
