/*
 * Carries one 16-bit value for an address, labelled with the write-multiple-registers command
 * rather than a single-register one. Apart from that command code it parses and encodes the same
 * way as CommandFrame. A non-extended frame must be 12 bytes with the value big-endian in bytes 10
 * and 11, and toBytes hands that value to encodeAddressed.
 */
package com.velraria.protocol.message.frame;

import java.security.InvalidParameterException;

public class ValueFrame extends AddressedFrame {
	public static final byte TYPE_CODE = 0x0A;

	protected short value = 0;

	public ValueFrame() {
		super();
	}
	
	public ValueFrame(short addr, short val) {
		super();
		setCommand(BaseMessage.COMMAND_WRITE_MULTIPLE_REGISTERS);
		setAddress(addr);
		setValue(val);
	}
	
	/**
	 * Gives null for a null buffer or one shorter than controlLength(); a non-error frame of any
	 * length other than 12 makes parse throw.
	 */
	public static ValueFrame parseValue(byte[] buffer) {
		short expected = controlLength();
		ValueFrame msg = null;
		
		if (buffer != null && buffer.length >= expected) {		
			msg = new ValueFrame();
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
			
			// Bytes 10 and 11 are high then low, so 0x00 0x64 gives 100.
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
