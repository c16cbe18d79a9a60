/*
 * Builds an addressed control frame for the write-multiple-coils command. Its body is an address
 * plus a second 16-bit value at bytes 10–11, 12 bytes in all, and extended frames use
 * ControlFrame's 9-byte subtype form instead.
 */
package com.velraria.protocol.message.frame;

import java.security.InvalidParameterException;

public class ExtendedShortFrame extends AddressedFrame {
    public static final byte VALUE_OFFSET = (byte) 10;
    protected short extendedValue = (short) 0;

    public ExtendedShortFrame() {
    }

    public ExtendedShortFrame(short address, short extendedValue) {
        setCommand(COMMAND_WRITE_MULTIPLE_COILS);
        setAddress(address);
        setExtendedValue(extendedValue);
    }

    protected static short bodyLength() {
        return (short) 12;
    }

    public void setExtendedValue(short value) {
        this.extendedValue = value;
    }

    @Override
    protected void parse(byte[] data) {
        super.parse(data);
        // A non-extended message must be exactly 12 bytes; ControlFrame.parse has already handled
        // an extended one.
        if (!this.extended) {
            short length = bodyLength();
            if (data.length != length) {
                throw new InvalidParameterException("Invalid data length " + bytesToHex(data));
            }
            this.extendedValue = ByteUtils.toShort(data[10], data[11]);
        }
    }

    public static ExtendedShortFrame parseExtendedShort(byte[] data) {
        ExtendedShortFrame frame = null;
        // Accepts 9 bytes so the extended form gets through; a short non-extended message then
        // throws from parse instead of returning null.
        if (data != null && data.length >= controlLength()) {
            frame = new ExtendedShortFrame();
            frame.parse(data);
        }
        return frame;
    }

    @Override
    public byte[] toBytes() {
        // The extended flag, set by parse or setExtended, decides which of the two layouts is
        // written.
        return this.extended ? encodeExtended() : encodeAddressed(this.extendedValue);
    }

    public short getExtendedValue() {
        return this.extendedValue;
    }
}
