/*
 * Base for control frames that carry a 16-bit address at bytes 8–9 and a 16-bit value at bytes
 * 10–11; parse reads the address and encodeAddressed writes both fields back.
 */
package com.velraria.protocol.message.frame;

public abstract class AddressedFrame extends ControlFrame {
    public static final byte ADDRESS_OFFSET = (byte) 8;
    protected short address = (short) 0;

    @Override
    protected void parse(byte[] data) {
        super.parse(data);
        // In extended frames byte 8 holds the subtype, so the address is read only from
        // non-extended messages of at least 10 bytes; otherwise it stays 0.
        if (!this.extended && data != null && data.length >= 10) {
            setAddress(ByteUtils.toShort(data[8], data[9]));
        }
    }

    public void setAddress(short address) {
        this.address = address;
    }

    /**
     * Returns null when isValid fails; otherwise it builds the 12-byte form with payload length 6.
     */
    public byte[] encodeAddressed(short value) {
        byte[] bytes = null;
        if (isValid()) {
            setPayloadLength((short) 6);
            bytes = new byte[12];
            writeTo(bytes);
            writeShort(this.address, 8, bytes);
            writeShort(value, 10, bytes);
        }
        return bytes;
    }

    public short getAddress() {
        return this.address;
    }
}
