/*
 * Models reply-side frames, each either normal or extended. An extended frame carries the command
 * plus EXCEPTION_COMMAND_OFFSET at byte 7 and a subtype byte at byte 8. parse detects the extended
 * form and restores the plain command, and encodeExtended writes it back. parseControl picks the
 * concrete subclass from the command byte of the extracted message. ByteArrayFrame and the
 * addressed subclasses call this parse first, then skip their own body when extended is set.
 */
package com.velraria.protocol.message.frame;

public abstract class ControlFrame extends BaseMessage {
    public static final byte HEADER_OFFSET = (byte) 8;
    protected boolean extended = false;
    protected byte subtype = (byte) 0;

    /**
     * This is the smallest size the parseBytes factories accept: the header plus one byte, so
     * parse can read byte 8.
     */
    protected static short controlLength() {
        return (short) 9;
    }

    // extended frames carry the command code plus 80 at byte 7
    protected static boolean hasExtension(byte[] data) {
        // Reads byte 7, so the caller must pass at least 8 bytes.
        return data[7] > EXCEPTION_COMMAND_OFFSET;
    }

    public void setSubtype(byte subtype) {
        this.subtype = subtype;
    }

    /**
     * Copies the source, target, status and command from a Frame; address, subtype and the
     * extended flag are not copied.
     */
    public void copyHeader(Frame frame) {
        setSourceId(frame.getSourceId());
        setTargetId(frame.getTargetId());
        setStatus(frame.getStatus());
        setCommand(frame.getCommand());
    }

    public void setExtended(boolean extended) {
        this.extended = extended;
    }

    @Override
    protected void parse(byte[] data) {
        super.parse(data);
        if (hasExtension(data)) {
            this.extended = true;
            // Subtracting the offset restores the plain command, so a command c parsed from byte c
            // + offset encodes back to the same byte through getExtendedCode.
            setCommand((byte) (data[7] - EXCEPTION_COMMAND_OFFSET));
            setSubtype(data[8]);
        }
    }

    /**
     * Returns null for null input, when extractMessage yields nothing, or for a command that
     * isKnownType rejects, where Frame.parseFrame would instead fall back to a plain Frame. A
     * factory may also return null for a too-short message or throw InvalidParameterException from
     * parse.
     */
    public static ControlFrame parseControl(byte[] data) {
        ControlFrame frame = null;
        if (data != null) {
            byte[] msg = extractMessage(data);
            if (msg != null) {
                byte type = readCommand(msg);
                if (isKnownType(type)) {
                    switch (type) {
                        case COMMAND_READ_COILS:
                            frame = Frame1Bytes.parseBytes(msg);
                            break;
                        case COMMAND_READ_DISCRETE_INPUTS:
                            frame = Frame2Bytes.parseBytes(msg);
                            break;
                        case COMMAND_READ_HOLDING_REGISTERS:
                            frame = Frame3Bytes.parseBytes(msg);
                            break;
                        case COMMAND_READ_INPUT_REGISTERS:
                            frame = Frame4Bytes.parseBytes(msg);
                            break;
                        case COMMAND_WRITE_SINGLE_COIL:
                            frame = FlagFrame2.parseFlag(msg);
                            break;
                        case COMMAND_WRITE_SINGLE_REGISTER:
                            frame = CommandFrame.parseCommand(msg);
                            break;
                        case COMMAND_READ_EXCEPTION_STATUS:
                            frame = ByteValueFrame.parseByteValue(msg);
                            break;
                        case COMMAND_WRITE_MULTIPLE_COILS:
                            frame = ExtendedShortFrame.parseExtendedShort(msg);
                            break;
                        case COMMAND_WRITE_MULTIPLE_REGISTERS:
                            frame = ValueFrame.parseValue(msg);
                            break;
                    }
                }
            }
        }
        return frame;
    }

    public boolean getExtended() {
        return this.extended;
    }

    @Override
    public abstract byte[] toBytes();

    @Override
    public boolean isValid() {
        return true;
    }

    public byte getExtendedCode() {
        return (byte) (this.command + EXCEPTION_COMMAND_OFFSET);
    }

    /**
     * Always builds 9 bytes with payload length 3. Byte 7 is set after writeTo so the extended
     * code is not overwritten, and byte 8 carries the subtype.
     */
    protected byte[] encodeExtended() {
        byte[] bytes = new byte[9];
        setPayloadLength((short) 3);
        writeTo(bytes);
        bytes[7] = getExtendedCode();
        bytes[8] = this.subtype;
        return bytes;
    }
}
