/*
 * Builds a read-discrete-inputs request, a 12-byte message with the address at bytes 8–9 and a
 * value at bytes 10–11. sameType treats that value as a number of bits when it checks a
 * Frame2Bytes reply.
 */
package com.velraria.protocol.message.frame;

import java.security.InvalidParameterException;

public class Frame2Short extends Frame {
    public static final byte VALUE_OFFSET = (byte) 10;
    protected short value = (short) 0;

    public Frame2Short() {
        setCommand(COMMAND_READ_DISCRETE_INPUTS);
    }

    public Frame2Short(short address, short value) {
        setCommand(COMMAND_READ_DISCRETE_INPUTS);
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

    public static Frame2Short parseShort(byte[] data) {
        Frame2Short frame = null;
        // Input shorter than 12 bytes returns null; longer input reaches parse and throws.
        if (data != null && data.length >= bodyLength()) {
            frame = new Frame2Short();
            frame.parse(data);
        }
        return frame;
    }

    @Override
    public boolean sameType(ControlFrame other) {
        boolean result = super.sameType(other) && (other instanceof Frame2Bytes);
        if (result) {
            Frame2Bytes frame = (Frame2Bytes) other;
            // The reply's unsigned count must equal the byte count that ByteUtils.byteCountForBits
            // gives for the requested value.
            if (ByteUtils.byteCountForBits(getValue()) != ByteUtils.toUnsignedByte(frame.getCount())) {
                return false;
            }
            return result;
        }
        return result;
    }

    @Override
    public boolean isValid() {
        return true;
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
