/*
 * Holds a control frame carrying one byte at offset 8 in a 9-byte message; parseByteValue builds
 * it from received bytes, and toBytes writes it back, or writes ControlFrame's extended form when
 * the extended flag is set.
 */
package com.velraria.protocol.message.frame;

import java.security.InvalidParameterException;

public class ByteValueFrame extends ControlFrame {
    protected byte value = (byte) 0;

    /**
     * Sets no command, unlike the value constructor; a frame built here gets its header from
     * parse.
     */
    public ByteValueFrame() {
    }

    public ByteValueFrame(byte value) {
        setCommand(COMMAND_READ_EXCEPTION_STATUS);
        setValue(value);
    }

    protected static short bodyLength() {
        return (short) 9;
    }

    private byte[] encodeBody() {
        byte[] bytes = new byte[9];
        // Payload length 3 matches the 9-byte array, which is the total length minus 6.
        setPayloadLength((short) 3);
        writeTo(bytes);
        bytes[8] = this.value;
        return bytes;
    }

    @Override
    protected void parse(byte[] data) {
        super.parse(data);
        short length = bodyLength();
        // This exact-length check also runs for extended frames; for those, value ends up holding
        // the same byte that ControlFrame.parse stored as subtype.
        if (data.length != length) {
            throw new InvalidParameterException("Invalid data length " + bytesToHex(data));
        }
        this.value = data[8];
    }

    public static ByteValueFrame parseByteValue(byte[] data) {
        ByteValueFrame frame = null;
        if (data != null && data.length >= bodyLength()) {
            frame = new ByteValueFrame();
            frame.parse(data);
        }
        return frame;
    }

    public void setValue(byte value) {
        this.value = value;
    }

    @Override
    public byte[] toBytes() {
        return this.extended ? encodeExtended() : encodeBody();
    }

    public byte getValue() {
        return this.value;
    }
}
