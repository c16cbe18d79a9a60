/*
 * Builds a read-input-registers reply body: a byte count followed by two data bytes per value.
 */
package com.velraria.protocol.message.frame;

public class Frame4Bytes extends ByteArrayFrame {
    public Frame4Bytes() {
    }

    public Frame4Bytes(short valueCount, byte[] payload) {
        setCommand(COMMAND_READ_INPUT_REGISTERS);
        // Two bytes per value, so 3 values give a count of 6; only counts up to 255 fit the byte.
        setCount((byte) (valueCount * 2));
        setPayload(payload);
    }

    public static Frame4Bytes parseBytes(byte[] data) {
        Frame4Bytes frame = null;
        if (data != null && data.length >= controlLength()) {
            frame = new Frame4Bytes();
            frame.parse(data);
        }
        return frame;
    }
}
