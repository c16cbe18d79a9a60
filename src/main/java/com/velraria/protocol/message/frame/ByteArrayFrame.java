/*
 * Holds a control frame whose body is a count byte at offset 8 followed by that many data bytes
 * from offset 9; the read-reply subclasses share this layout. parse checks the count against the
 * received length. toBytes writes this body, or for extended frames the 9-byte subtype form from
 * ControlFrame. count and payload must agree, or isValid fails and encoding returns null.
 */
package com.velraria.protocol.message.frame;

import java.security.InvalidParameterException;

public class ByteArrayFrame extends ControlFrame {
    public static final byte DATA_OFFSET = (byte) 9;
    public static final byte FIELD_OFFSET = (byte) 8;
    protected byte count = (byte) 0;
    protected byte[] payload = null;

    /**
     * The header and the count byte take 9 bytes, so a count of 4 gives 13 bytes.
     */
    protected static int totalLength(int dataLength) {
        return dataLength + 9;
    }

    /**
     * Returns null unless isValid holds; with count 4 the array is 13 bytes and the payload length
     * field is 7.
     */
    private byte[] encodeBody() {
        byte[] bytes = null;
        if (isValid()) {
            int length = totalLength(ByteUtils.toUnsignedByte(this.count));
            setPayloadLength((short) (length - 6));
            bytes = new byte[length];
            writeTo(bytes);
            bytes[8] = this.count;
            copyBytes(this.payload, 9, bytes);
        }
        return bytes;
    }

    @Override
    protected void parse(byte[] data) {
        super.parse(data);
        // Extended frames skip the body, since ControlFrame.parse already took byte 8 as their
        // subtype.
        if (!this.extended) {
            // At least 10 bytes are needed before byte 8 can be read as a count with one data byte
            // after it.
            int length = totalLength(1);
            if (data.length < length) {
                throw new InvalidParameterException("Invalid data length " + bytesToHex(data));
            }
            this.count = data[8];
            // The count must cover exactly the rest of the message, so missing or trailing bytes
            // throw.
            if (totalLength(ByteUtils.toUnsignedByte(this.count)) != data.length) {
                throw new InvalidParameterException("Invalid data length " + bytesToHex(data));
            }
            byte[] payload = subArray((short) 9, ByteUtils.toUnsignedByte(this.count), data);
            if (payload == null) {
                throw new InvalidParameterException("Invalid data length " + bytesToHex(data));
            }
            setPayload(payload);
        }
    }

    public void setCount(byte count) {
        this.count = count;
    }

    @Override
    public byte[] toBytes() {
        return this.extended ? encodeExtended() : encodeBody();
    }

    @Override
    public boolean isValid() {
        // Encoding needs a payload whose length equals count, so setCount and setPayload must be
        // given matching values before toBytes.
        return this.payload != null && ByteUtils.toUnsignedByte(this.count) == this.payload.length;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte getCount() {
        return this.count;
    }

    public byte[] getPayload() {
        return this.payload;
    }
}
