/*
 * Builds a read-holding-registers reply body: a byte count followed by two data bytes per value.
 */
package com.velraria.protocol.message.frame;

public class Frame3Bytes extends ByteArrayFrame {
    public Frame3Bytes() {
    }

    public Frame3Bytes(short valueCount, byte[] payload) {
        setCommand(COMMAND_READ_HOLDING_REGISTERS);
        // Two bytes per value, so 3 values give a count of 6; only counts up to 255 fit the byte.
        setCount((byte) (valueCount * 2));
        setPayload(payload);
    }

    public static Frame3Bytes parseBytes(byte[] data) {
        Frame3Bytes frame = null;
        if (data != null && data.length >= controlLength()) {
            frame = new Frame3Bytes();
            frame.parse(data);
        }
        return frame;
    }
}
