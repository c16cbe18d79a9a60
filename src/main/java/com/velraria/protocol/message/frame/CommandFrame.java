/*
 * Holds one 16-bit value for an address, built with the write-single-register command.
 * parseCommand creates a frame from a received buffer and leaves header and address handling to
 * AddressedFrame.parse. Unless extended is set, the buffer must then be exactly 12 bytes, and the
 * value is read big-endian from bytes 10 and 11. toBytes uses the same flag to choose between
 * encodeExtended and encodeAddressed(value).
 */
package com.velraria.protocol.message.frame;

import java.security.InvalidParameterException;

public class CommandFrame extends AddressedFrame {
	public static final byte TYPE_CODE = 0x0A;

	protected short value = 0;

	public CommandFrame() {
		super();
	}
	
	public CommandFrame(short addr, short val) {
		super();
		setCommand(BaseMessage.COMMAND_WRITE_SINGLE_REGISTER);
		setAddress(addr);
		setValue(val);
	}
	
	/**
	 * Returns null for a null buffer or one shorter than controlLength(); a parse failure is
	 * thrown, not turned into null.
	 */
	public static CommandFrame parseCommand(byte[] buffer) {
		short expected = controlLength();
		CommandFrame msg = null;
		
		if (buffer != null && buffer.length >= expected) {		
			msg = new CommandFrame();
			msg.parse(buffer);	
		}
		
		return msg;
	}


	protected static short expectedLength() {
		return 12;
	}

	
	public void setValue(short val) {
		this.value = val;
	}

	@Override
	protected void parse(byte[] data) {
		super.parse(data);
		if (!extended) {
			short expected = expectedLength();
			
			if (data.length != expected) {
				throw new InvalidParameterException("Invalid data length " + bytesToHex(data));
			}
			
			value = ByteUtils.toShort(data[10], data[11]);
		}
	}
	
	@Override
	public byte[] toBytes() {
		return extended ? encodeExtended() : encodeAddressed(value);
	}

	public short getValue() {
		return value;
	}
}
