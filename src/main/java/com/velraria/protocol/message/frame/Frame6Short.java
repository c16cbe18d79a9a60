/*
 * Builds a write-single-register request, a 12-byte message with the address at bytes 8–9 and the
 * value at bytes 10–11. parseShort reads it, toBytes writes it, and sameType checks a CommandFrame
 * reply against the address.
 */
package com.velraria.protocol.message.frame;

import java.security.InvalidParameterException;

public class Frame6Short extends Frame {
    public static final byte VALUE_OFFSET = (byte) 10;
    protected short value = (short) 0;

    public Frame6Short() {
        setCommand(COMMAND_WRITE_SINGLE_REGISTER);
    }

    public Frame6Short(short address, short value) {
        setCommand(COMMAND_WRITE_SINGLE_REGISTER);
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

    public static Frame6Short parseShort(byte[] data) {
        Frame6Short frame = null;
        // Input shorter than 12 bytes returns null; longer input reaches parse and throws.
        if (data != null && data.length >= bodyLength()) {
            frame = new Frame6Short();
            frame.parse(data);
        }
        return frame;
    }

    @Override
    public boolean sameType(ControlFrame other) {
        // Only the command, the frame type and the address are compared; the written value is not
        // checked against the reply.
        boolean result = super.sameType(other) && (other instanceof CommandFrame);
        if (result) {
            CommandFrame frame = (CommandFrame) other;
            if (getAddress() != frame.getAddress()) {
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
