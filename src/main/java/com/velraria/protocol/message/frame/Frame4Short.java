/*
 * Builds a read-input-registers request, a 12-byte message with the address at bytes 8–9 and a
 * value count at bytes 10–11. sameType checks a Frame4Bytes reply against that count.
 */
package com.velraria.protocol.message.frame;

import java.security.InvalidParameterException;

public class Frame4Short extends Frame {
    public static final byte VALUE_OFFSET = (byte) 10;
    protected short value = (short) 0;

    public Frame4Short() {
        setCommand(COMMAND_READ_INPUT_REGISTERS);
    }

    public Frame4Short(short address, short value) {
        setCommand(COMMAND_READ_INPUT_REGISTERS);
        setAddress(address);
        setValue(value);
    }

    protected static short bodyLength() {
        return (short) 12;
    }

    @Override
    protected void parse(byte[] data) {
        super.parse(data);
        short length = bodyLength();
        // Anything other than exactly 12 bytes throws, leaving the value unread.
        if (data.length != length) {
            throw new InvalidParameterException("Invalid data length " + bytesToHex(data));
        }
        this.value = ByteUtils.toShort(data[10], data[11]);
    }

    public static Frame4Short parseShort(byte[] data) {
        Frame4Short frame = null;
        // Input shorter than 12 bytes returns null; longer input reaches parse and throws.
        if (data != null && data.length >= bodyLength()) {
            frame = new Frame4Short();
            frame.parse(data);
        }
        return frame;
    }

    @Override
    public boolean sameType(ControlFrame other) {
        boolean result = super.sameType(other) && (other instanceof Frame4Bytes);
        if (result) {
            Frame4Bytes frame = (Frame4Bytes) other;
            // Each value takes two reply bytes, so a request for 5 matches only a count of 10.
            if (getValue() * 2 != ByteUtils.toUnsignedByte(frame.getCount())) {
                return false;
            }
            return result;
        }
        return result;
    }

    @Override
    public byte[] toBytes() {
        return encodeAddressed(this.value);
    }

    public void setValue(short value) {
        this.value = value;
    }

    public short getValue() {
        return this.value;
    }
}
