/*
 * Represents one on/off flag for an address, built with the write-single-coil command. On the wire
 * the flag is a 16-bit word: true encodes as 0xFF00 and false as 0. When parsing, only a byte 10
 * of 0xFF reads as true, and byte 11 is ignored. Header and address handling is left to
 * AddressedFrame; outside the extended case the frame must be exactly 12 bytes.
 */
package com.velraria.protocol.message.frame;

import java.security.InvalidParameterException;

public class FlagFrame2 extends AddressedFrame {
	public static final byte TYPE_CODE = 0x0A;

	protected boolean flag = false;

	public FlagFrame2() {
		super();
	}
	
	public FlagFrame2(short addr, boolean flag) {
		super();
		setCommand(BaseMessage.COMMAND_WRITE_SINGLE_COIL);
		setAddress(addr);
		setFlag(flag);
	}
	
	/**
	 * Gives null for a null buffer or one shorter than controlLength(); parse then needs exactly
	 * expectedLength() bytes unless the frame is an error response.
	 */
	public static FlagFrame2 parseFlag(byte[] buffer) {
		short expected = controlLength();
		FlagFrame2 msg = null;
		
		if (buffer != null && buffer.length >= expected) {		
			msg = new FlagFrame2();
			msg.parse(buffer);	
		}
		
		return msg;
	}


	protected static short expectedLength() {
		return 12;
	}

	@Override
	protected void parse(byte[] data) {
		super.parse(data);
		if (!extended) {
			short expected = expectedLength();
			
			if (data.length != expected) {
				throw new InvalidParameterException("Invalid data length " + bytesToHex(data));
			}
			
			// Any other byte 10, including 0x01, reads as false.
			flag = data[10] == (byte)0xff;
		}
	}
	
	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	@Override
	public byte[] toBytes() {
		short flagval = flagValue();

		return extended ? encodeExtended() : encodeAddressed(flagval);
	}

	public boolean getFlag() {
		return flag;
	}

	/**
	 * 0xFF00 as a short is -256; false always encodes as 0.
	 */
	protected short flagValue() {
		short result = 0;
		
		if (flag) {
			result = ByteUtils.toShort((byte)0xFF, (byte) 0x00);
		} 
		
		return result;
	}
}
