/*
 * Builds the request-side write-single-coil frame, a 12-byte message with the address at bytes 8–9
 * and the on/off state encoded in bytes 10–11. parse decodes the state and flagWord encodes it for
 * toBytes. sameType pairs the request with a FlagFrame2 reply.
 */
package com.velraria.protocol.message.frame;

import java.security.InvalidParameterException;

public class FlagFrame extends Frame {
    public static final byte VALUE_OFFSET = (byte) 10;
    protected boolean flag = false;

    public FlagFrame() {
        setCommand(COMMAND_WRITE_SINGLE_COIL);
    }

    public FlagFrame(short address, boolean flag) {
        setCommand(COMMAND_WRITE_SINGLE_COIL);
        setAddress(address);
        setFlag(flag);
    }

    protected static short bodyLength() {
        return (short) 12;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    @Override
    protected void parse(byte[] data) {
        super.parse(data);
        short length = bodyLength();
        if (data.length != length) {
            throw new InvalidParameterException("Invalid data length " + bytesToHex(data));
        }
        // Only byte 10 equal to -1 counts as set; byte 11 is ignored, and any other byte 10 reads
        // as cleared.
        this.flag = data[10] == (byte) -1;
    }

    public static FlagFrame parseFlag(byte[] data) {
        FlagFrame frame = null;
        // Input shorter than 12 bytes returns null; longer input reaches parse and throws.
        if (data != null && data.length >= bodyLength()) {
            frame = new FlagFrame();
            frame.parse(data);
        }
        return frame;
    }

    @Override
    public boolean sameType(ControlFrame other) {
        // The reply must match the command, the address and the flag state.
        boolean result = super.sameType(other) && (other instanceof FlagFrame2);
        if (result) {
            FlagFrame2 frame = (FlagFrame2) other;
            if (getAddress() != frame.getAddress()) {
                return false;
            }
            if (isFlag() != frame.getFlag()) {
                return false;
            }
            return result;
        }
        return result;
    }

    @Override
    public byte[] toBytes() {
        // The flag goes out as the value word of the shared 12-byte address-plus-value layout.
        return encodeAddressed(flagWord());
    }

    public boolean isFlag() {
        return this.flag;
    }

    // a set flag is sent as 0xFF00, a cleared one as 0x0000
    protected short flagWord() {
        return this.flag ? ByteUtils.toShort((byte) -1, (byte) 0) : (short) 0;
    }
}
