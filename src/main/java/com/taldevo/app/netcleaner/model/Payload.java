package com.taldevo.app.netcleaner.model;

public class Payload {
    public int type;
    public byte[] data;

    /**
     * Copies the bytes, so later changes to the caller's array do not affect this payload. A null
     * packet throws.
     */
    public Payload(byte[] packet, int transportType) {
        type = transportType;
        data = new byte[packet.length];
        byte[] source = packet;
        int length = packet.length;

        for (int i = 0; i < length; ++i) {
            byte element = source[i];
            data[i] = element;
        }

    }

    /**
     * Leaves data null.
     */
    public Payload() {
    }
}
