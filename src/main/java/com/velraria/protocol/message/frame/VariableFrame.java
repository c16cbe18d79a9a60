/*
 * Builds the request-side write-multiple-coils frame with a variable body. The address sits at
 * bytes 8–9 (read by Frame.parse), groupId at 10–11, a data length byte at 12 and packed data from
 * 13. setGroupId derives the data length at one byte per eight groupId units, rounded up. parse
 * takes the length from the message and checks it against the received size, and toBytes writes
 * the same layout back. sameType pairs the request with an ExtendedShortFrame reply.
 */
package com.velraria.protocol.message.frame;

import java.security.InvalidParameterException;

public class VariableFrame extends Frame {
    public static final byte DATA_OFFSET = (byte) 13;
    public static final byte LENGTH_OFFSET = (byte) 12;
    public static final byte VALUE_OFFSET = (byte) 10;
    protected byte dataLength = (byte) 0;
    protected short groupId = (short) 0;
    protected byte[] payload = null;

    public VariableFrame() {
        setCommand(COMMAND_WRITE_MULTIPLE_COILS);
    }

    public VariableFrame(short address, short groupId, byte[] payload) {
        setCommand(COMMAND_WRITE_MULTIPLE_COILS);
        setAddress(address);
        setGroupId(groupId);
        setPayload(payload);
    }

    /**
     * The fields before the data take 13 bytes, so a data length of 2 gives 15.
     */
    protected static int totalLength(int dataLength) {
        return dataLength + 13;
    }

    @Override
    protected void parse(byte[] data) {
        super.parse(data);
        // The smallest accepted message has one data byte, 14 bytes in all, so bytes 10–12 can be
        // read.
        int length = totalLength(1);
        if (data.length < length) {
            throw new InvalidParameterException("Invalid data length " + bytesToHex(data));
        }
        this.groupId = ByteUtils.toShort(data[10], data[11]);
        this.dataLength = data[12];
        // The length byte must cover exactly the rest of the message; with byte 12 equal to 2, the
        // message must be 15 bytes or parse throws.
        if (totalLength(ByteUtils.toUnsignedByte(this.dataLength)) != data.length) {
            throw new InvalidParameterException("Invalid data length " + bytesToHex(data));
        }
        byte[] payload = subArray((short) 13, ByteUtils.toUnsignedByte(this.dataLength), data);
        if (payload == null) {
            throw new InvalidParameterException("Invalid data length " + bytesToHex(data));
        }
        setPayload(payload);
    }

    public static VariableFrame parseVariable(byte[] data) {
        VariableFrame frame = null;
        if (data != null && data.length >= totalLength(1)) {
            frame = new VariableFrame();
            frame.parse(data);
        }
        return frame;
    }

    @Override
    public boolean sameType(ControlFrame other) {
        // Matches only an ExtendedShortFrame with the same command and address; groupId is not
        // compared.
        boolean result = super.sameType(other) && (other instanceof ExtendedShortFrame);
        if (result) {
            ExtendedShortFrame frame = (ExtendedShortFrame) other;
            if (getAddress() != frame.getAddress()) {
                return false;
            }
            return result;
        }
        return result;
    }

    @Override
    public byte[] toBytes() {
        byte[] bytes = null;
        if (isValid()) {
            // Returns null unless isValid holds; groupId 10 means dataLength 2, a 15-byte array
            // and a payload length field of 9.
            int length = totalLength(ByteUtils.toUnsignedByte(this.dataLength));
            setPayloadLength((short) (length - 6));
            bytes = new byte[length];
            writeTo(bytes);
            writeShort(this.address, 8, bytes);
            writeShort(this.groupId, 10, bytes);
            bytes[12] = this.dataLength;
            copyBytes(this.payload, 13, bytes);
        }
        return bytes;
    }

    public void setGroupId(short groupId) {
        // dataLength is recomputed here, so the payload must match it for isValid to pass; groupId
        // 10 needs a 2-byte payload.
        this.groupId = groupId;
        // one data byte per 8 bits, rounded up
        this.dataLength = (byte) ((groupId + 7) / 8);
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public boolean isValid() {
        // Checks the payload only against dataLength; after parse that comes from byte 12, not
        // from groupId.
        if (this.payload == null || ByteUtils.toUnsignedByte(this.dataLength) != this.payload.length) {
            return false;
        }
        return true;
    }

    public short getGroupId() {
        return this.groupId;
    }

    public byte getDataLength() {
        return this.dataLength;
    }

    public byte[] getPayload() {
        return this.payload;
    }
}
