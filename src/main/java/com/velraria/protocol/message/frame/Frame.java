/*
 * Base of the request-side frames, which carry a 16-bit address at bytes 8–9 after the header.
 * parseFrame extracts the message, reads its command and hands the message to the matching
 * subclass factory; each factory's parse calls down through this class. encodeAddressed gives
 * subclasses the shared 12-byte address-plus-value layout. sameType is narrowed by each subclass
 * to check that a ControlFrame reply matches its request.
 */
package com.velraria.protocol.message.frame;

public class Frame extends BaseMessage {
    public static final byte TYPE_OFFSET = 8;
    protected short address = 0;

    @Override
    protected void parse(byte[] data) {
        super.parse(data);
        // Shorter messages, such as an 8-byte AckFrame, keep address 0.
        if (data != null && data.length >= 10) {
            setAddress(ByteUtils.toShort(data[8], data[9]));
        }
    }

    // Builds the frame subclass matching the command byte; unknown commands give a plain Frame.
    public static Frame parseFrame(byte[] data) {
        Frame frame = null;
        if (data != null) {
            byte[] msg = extractMessage(data);
            // A null from extractMessage makes the result null, as does a factory that rejects a
            // short message; wrong lengths throw InvalidParameterException from parse.
            if (msg != null) {
                byte type = readCommand(msg);
                if (isKnownType(type)) {
                    switch (type) {
                        case COMMAND_READ_COILS:
                            frame = Frame1Short.parseShort(msg);
                            break;
                        case COMMAND_READ_DISCRETE_INPUTS:
                            frame = Frame2Short.parseShort(msg);
                            break;
                        case COMMAND_READ_HOLDING_REGISTERS:
                            frame = Frame3Short.parseShort(msg);
                            break;
                        case COMMAND_READ_INPUT_REGISTERS:
                            frame = Frame4Short.parseShort(msg);
                            break;
                        case COMMAND_WRITE_SINGLE_COIL:
                            frame = FlagFrame.parseFlag(msg);
                            break;
                        case COMMAND_WRITE_SINGLE_REGISTER:
                            frame = Frame6Short.parseShort(msg);
                            break;
                        case COMMAND_READ_EXCEPTION_STATUS:
                            frame = AckFrame.parseAck(msg);
                            break;
                        case COMMAND_WRITE_MULTIPLE_COILS:
                            frame = VariableFrame.parseVariable(msg);
                            break;
                        case COMMAND_WRITE_MULTIPLE_REGISTERS:
                            frame = ExtendedDataFrame.parseExtended(msg);
                            break;
                    }
                } else {
                    frame = new Frame();
                    frame.parse(msg);
                }
            }
        }
        return frame;
    }

    /**
     * Compares only the command; subclasses add type, address, value or count checks.
     */
    public boolean sameType(ControlFrame other) {
        return getCommand() == other.getCommand();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public byte[] toBytes() {
        // A plain Frame has no body to encode and returns null.
        return null;
    }

    /**
     * Returns null if isValid fails; otherwise writes 12 bytes with payload length 6, the address
     * at 8 and target at 10. Frame1Short to Frame6Short and FlagFrame encode through here.
     */
    protected byte[] encodeAddressed(short target) {
        byte[] bytes = null;
        if (isValid()) {
            setPayloadLength((short) 6);
            bytes = new byte[12];
            writeTo(bytes);
            writeShort(this.address, 8, bytes);
            writeShort(target, 10, bytes);
        }
        return bytes;
    }

    public void setAddress(short address) {
        this.address = address;
    }

    public short getAddress() {
        return this.address;
    }
}
