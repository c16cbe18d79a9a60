/*
 * Builds and reads an 8-byte frame with no body for the read-exception-status command; parseAck
 * accepts any message of 8 bytes or more, and toBytes writes only the header.
 */
package com.velraria.protocol.message.frame;

public class AckFrame extends Frame {
    public AckFrame() {
        setCommand(COMMAND_READ_EXCEPTION_STATUS);
    }

    protected static short bodyLength() {
        return (short) 8;
    }

    @Override
    protected void parse(byte[] data) {
        super.parse(data);
    }

    public static AckFrame parseAck(byte[] data) {
        AckFrame frame = null;
        if (data != null && data.length >= bodyLength()) {
            frame = new AckFrame();
            frame.parse(data);
        }
        return frame;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public byte[] toBytes() {
        byte[] bytes = new byte[8];
        // Payload length 2 matches the 8-byte array, because each frame here sets this field to
        // the total length minus 6.
        setPayloadLength((short) 2);
        writeTo(bytes);
        return bytes;
    }
}
