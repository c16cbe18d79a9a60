/*
 * Builds a read-coils reply body: a byte count followed by packed data.
 */
package com.velraria.protocol.message.frame;

public class Frame1Bytes extends ByteArrayFrame {
    public Frame1Bytes() {
    }

    public Frame1Bytes(short bitCount, byte[] payload) {
        setCommand(COMMAND_READ_COILS);
        // Rounds up to whole bytes, so 10 bits give a count of 2; only counts up to 255 fit the
        // byte.
        setCount((byte) ((bitCount + 7) / 8));
        setPayload(payload);
    }

    public static Frame1Bytes parseBytes(byte[] data) {
        Frame1Bytes frame = null;
        if (data != null && data.length >= controlLength()) {
            frame = new Frame1Bytes();
            frame.parse(data);
        }
        return frame;
    }
}
