/*
 * Builds the request-side write-multiple-registers frame with a variable body. The address sits at
 * bytes 8–9 (read by Frame.parse), groupId at 10–11, a data length byte at 12 and the data from
 * 13. setGroupId derives the data length at two bytes per groupId. parse takes the length from the
 * message and checks it against the received size, and toBytes writes the same layout back.
 * sameType pairs this request with a ValueFrame reply.
 */
package com.velraria.protocol.message.frame;

import java.security.InvalidParameterException;

public class ExtendedDataFrame extends Frame {
    public static final byte DATA_OFFSET = (byte) 13;
    public static final byte LENGTH_OFFSET = (byte) 12;
    public static final byte VALUE_OFFSET = (byte) 10;
    protected byte dataLength = (byte) 0;
    protected short groupId = (short) 0;
    protected byte[] payload = null;

    public ExtendedDataFrame() {
        setCommand(COMMAND_WRITE_MULTIPLE_REGISTERS);
    }

    public ExtendedDataFrame(short address, short groupId, byte[] payload) {
        setCommand(COMMAND_WRITE_MULTIPLE_REGISTERS);
        setAddress(address);
        setGroupId(groupId);
        setPayload(payload);
    }

    /**
     * The fields before the data take 13 bytes, so a data length of 6 gives 19.
     */
    protected static int totalLength(int dataLength) {
        return (short) (dataLength + 13);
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
        // The length byte must cover exactly the rest of the message; with byte 12 equal to 4, the
        // message must be 17 bytes or parse throws.
        if (totalLength(ByteUtils.toUnsignedByte(this.dataLength)) != data.length) {
            throw new InvalidParameterException("Invalid data length " + bytesToHex(data));
        }
        byte[] payload = subArray((short) 13, ByteUtils.toUnsignedByte(this.dataLength), data);
        if (payload == null) {
            throw new InvalidParameterException("Invalid data length " + bytesToHex(data));
        }
        setPayload(payload);
    }

    public static ExtendedDataFrame parseExtended(byte[] data) {
        ExtendedDataFrame frame = null;
        if (data != null && data.length >= totalLength(1)) {
            frame = new ExtendedDataFrame();
            frame.parse(data);
        }
        return frame;
    }

    @Override
    public boolean sameType(ControlFrame other) {
        // Matches only a ValueFrame with the same command and address whose value equals this
        // groupId; any other frame type gives false.
        boolean result = super.sameType(other) && (other instanceof ValueFrame);
        if (result) {
            ValueFrame frame = (ValueFrame) other;
            if (getAddress() != frame.getAddress()) {
                return false;
            }
            if (getGroupId() != frame.getValue()) {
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
            // Returns null unless isValid holds; groupId 3 means dataLength 6, a 19-byte array and
            // a payload length field of 13.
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

    /**
     * dataLength is recomputed here, so the payload must hold groupId * 2 bytes for isValid to
     * pass; groupId 3 needs 6 bytes.
     */
    public void setGroupId(short groupId) {
        this.groupId = groupId;
        // two data bytes per value
        this.dataLength = (byte) (groupId * 2);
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
