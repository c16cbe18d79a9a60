/*
 * Builds a read-discrete-inputs reply body: a byte count followed by packed data.
 */
package com.velraria.protocol.message.frame;

public class Frame2Bytes extends ByteArrayFrame {
    public Frame2Bytes() {
    }

    public Frame2Bytes(short bitCount, byte[] payload) {
        setCommand(COMMAND_READ_DISCRETE_INPUTS);
        // Rounds up to whole bytes, so 10 bits give a count of 2; only counts up to 255 fit the
        // byte.
        setCount((byte) ((bitCount + 7) / 8));
        setPayload(payload);
    }

    public static Frame2Bytes parseBytes(byte[] data) {
        Frame2Bytes frame = null;
        if (data != null && data.length >= controlLength()) {
            frame = new Frame2Bytes();
            frame.parse(data);
        }
        return frame;
    }
}
