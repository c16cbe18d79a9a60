/*
 * Holds a packet's bytes with a separate length; the constructor copies the whole array, not only
 * length bytes.
 */
package com.taldevo.app.netcleaner.model;

public class Payload {
    public int length;
    public byte[] data;

    public Payload(byte[] packet, int length) {
        this.length = length;
        data = new byte[packet.length];

        for (int i = 0; i < packet.length; ++i) {
            data[i] = packet[i];
        }

    }

    public Payload() {
    }
}
