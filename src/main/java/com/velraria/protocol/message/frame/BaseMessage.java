/*
 * Defines the common header of a binary request/response frame and the static helpers used to read
 * and write it. A frame starts with an 8-byte header: a big-endian source id at bytes 0-1, a
 * target id at 2-3, a length at 4-5 that counts every byte after byte 5, a status byte at 6 and a
 * command byte at 7, followed by the payload. Subclasses supply toBytes and isValid; parse fills
 * the header fields from a received buffer and writeTo puts them back into an outgoing one.
 * extractMessage and readCommand let a caller cut one frame out of a receive buffer and classify
 * it before parsing.
 */
package com.velraria.protocol.message.frame;

import java.security.InvalidParameterException;

public abstract class BaseMessage {
	/**
	 * isKnownType searches this list, so codes 0x00, 0x08 to 0x0E, 0x11 to 0x13 and anything above
	 * 0x18 count as unknown.
	 */
	public static final byte[] VALID_TYPES = {BaseMessage.COMMAND_READ_COILS, BaseMessage.COMMAND_READ_DISCRETE_INPUTS, BaseMessage.COMMAND_READ_HOLDING_REGISTERS, 
		BaseMessage.COMMAND_READ_INPUT_REGISTERS, BaseMessage.COMMAND_WRITE_SINGLE_COIL, BaseMessage.COMMAND_WRITE_SINGLE_REGISTER, BaseMessage.COMMAND_READ_EXCEPTION_STATUS, BaseMessage.COMMAND_WRITE_MULTIPLE_COILS, BaseMessage.COMMAND_WRITE_MULTIPLE_REGISTERS,
		BaseMessage.COMMAND_READ_FILE_RECORD, BaseMessage.COMMAND_WRITE_FILE_RECORD, BaseMessage.COMMAND_MASK_WRITE_REGISTER, BaseMessage.COMMAND_READ_WRITE_MULTIPLE_REGISTERS, BaseMessage.COMMAND_READ_FIFO_QUEUE	};
	public static final byte EXCEPTION_ILLEGAL_FUNCTION = 0x01;
	public static final byte POS_TARGET_ID = 0x02;
	public static final byte POS_SOURCE_ID = 0x00;
	public static final byte COMMAND_WRITE_MULTIPLE_COILS = 0x0F;
	public static final byte COMMAND_WRITE_MULTIPLE_REGISTERS = 0x10;
	public static final byte COMMAND_MASK_WRITE_REGISTER = 0x16;
	public static final byte EXCEPTION_ILLEGAL_DATA_VALUE = 0x03;
	public static final byte EXCEPTION_ACKNOWLEDGE = 0x05;
	/**
	 * The six bytes in front of the range counted by the length field; extractMessage and parse
	 * add this same 6 as a literal.
	 */
	public static final byte LENGTH_PREFIX_SIZE = 0x06;
	public static final byte EXCEPTION_MEMORY_PARITY_ERROR = 0x08;
	public static final byte EXCEPTION_GATEWAY_TARGET_FAILED = 0x0B;
	public static final byte EXCEPTION_GATEWAY_PATH_UNAVAILABLE = 0x0A;
	public static final byte EXCEPTION_NEGATIVE_ACKNOWLEDGE = 0x07;
	public static final byte EXCEPTION_DEVICE_BUSY = 0x06;
	public static final byte EXCEPTION_DEVICE_FAILURE = 0x04;
	public static final byte HEADER_LENGTH = 0x08;
	public static final byte POS_COMMAND = 0x07;
	public static final byte POS_STATUS = 0x06;
	public static final byte POS_PAYLOAD_LENGTH = 0x04;
	public static final byte COMMAND_READ_WRITE_MULTIPLE_REGISTERS = 0x17;
	public static final byte COMMAND_READ_FIFO_QUEUE = 0x18;
	/**
	 * readCommand subtracts this from any command byte above it, so 0x53 becomes 0x03.
	 */
	public static final byte EXCEPTION_COMMAND_OFFSET = 0x50;
	public static final byte EXCEPTION_ILLEGAL_DATA_ADDRESS = 0x02;
	public static final byte DATA_TYPE_BIT = 0x01;
	public static final byte DATA_TYPE_REGISTER = 0x02;
	public static final byte POS_DATA = 0x08;

	public static final byte COMMAND_READ_COILS = 0x01;
	public static final byte COMMAND_READ_DISCRETE_INPUTS = 0x02;
	public static final byte COMMAND_READ_HOLDING_REGISTERS = 0x03;
	public static final byte COMMAND_READ_INPUT_REGISTERS = 0x04;
	public static final byte COMMAND_WRITE_SINGLE_COIL = 0x05;
	public static final byte COMMAND_WRITE_SINGLE_REGISTER = 0x06;
	public static final byte COMMAND_READ_EXCEPTION_STATUS = 0x07;

	public static final byte COMMAND_READ_FILE_RECORD = 0x14;
	public static final byte COMMAND_WRITE_FILE_RECORD = 0x15;

	/**
	 * Reads bytes startpos and startpos+1 high byte first, so 0x01 0x2C gives 300. When fewer than
	 * two bytes remain it returns 0, which looks the same as a real zero.
	 */
	protected static short readShort(byte[] buffer, int startpos) {
	    short result = 0;
	    
	    if (startpos <= buffer.length - 2) {
	        result = ByteUtils.toShort(buffer[startpos], buffer[startpos+1]);
	    }
	    
	    return result;
	}
	
    /**
     * Copies all of source into dest starting at startpos. dest must have source.length bytes of
     * room from there, or an ArrayIndexOutOfBoundsException is thrown part way, leaving dest
     * partly written.
     */
    protected static void copyBytes(byte[] source, int startpos, byte[] dest) {
        int srclen = source.length;
        int destpos = 0;
        
        for (int i = 0; i < srclen; i++) {
            dest[startpos + destpos] = source[i];
            destpos++;
        }
    }

	/**
	 * Returns null instead of throwing when source has fewer than startpos + destlen bytes. For
	 * example, a 12-byte source with startpos 8 and destlen 4 passes (12 > 11) and yields bytes 8
	 * to 11.
	 */
	protected static byte[] subArray(short startpos, int destlen, byte[] source) {
	    int srclen = source.length;
	    byte[] result = null;
	    
	    if (srclen > (short)(startpos + destlen) - 1) {
	        result = new byte[destlen];
	        
	        for (short i = 0; i < destlen; i++) {
	            result[i] = source[startpos + i];
	        }
	    }
	    
	    return result;
	}
	
    /**
     * Writes value high byte first; with fewer than two bytes of room it writes nothing and
     * reports no error.
     */
    protected static void writeShort(short value, int startpos, byte[] buffer) {
        if (startpos <= buffer.length - 2) {
            byte[] twobytes = ByteUtils.toBytes(value);
            
            buffer[startpos] = twobytes[0];
            buffer[startpos+1] = twobytes[1];
        }
    }
		
	public static boolean isKnownType(byte type) {
	    boolean result = false;
	    
	    for (byte mytype : VALID_TYPES) {
	        if (type == mytype) {
	            result = true;
	            break;
	        }
	    }
	    
	    return result;
	}

    /**
     * Cuts the first frame out of a buffer that may hold more than one frame: the size is the
     * length field plus 6, so a length of 6 yields 12 bytes. A length of zero or less gives null.
     * That covers any buffer under 8 bytes and any field of 0x8000 or more, which reads as a
     * negative short. A buffer shorter than the declared size throws InvalidParameterException.
     */
    protected static byte[] extractMessage(byte[] buffer) {
        short paylen = readLength(buffer);
        byte[] result = null;
        
        if (paylen > 0) {
            int msglen = paylen + 6;
            
            if (buffer.length >= msglen) {
                result = new byte[msglen];
                
                for (int i = 0; i < msglen; i++) {
                    result[i] = buffer[i];
                }
            } else {
                throw new InvalidParameterException("Message has invalid length.");
            }
        }
        
        return result;
    }

    /**
     * Needs the whole 8-byte header, not just bytes 4-5, and gives 0 otherwise.
     */
    protected static short readLength(byte[] buffer) {
        return (buffer != null && buffer.length >= 8) ? ByteUtils.toShort(buffer[4], buffer[5]) : (short)0x00;
    }

	
	protected static byte readCommand(byte[] buffer) {
	    int result = 0x00;
	    
	    // A buffer without a full header gives 0. buffer[7] is sign-extended, so command bytes
	    // from 0x80 upward are negative, never exceed the offset and are returned as read; 0x50
	    // itself is not stripped either.
	    if (buffer != null && buffer.length >= 8) {
	        result = buffer[7];
	        
	        // strip the offset added to the command of an exception response
	        if (result > EXCEPTION_COMMAND_OFFSET) {
	            result = result - EXCEPTION_COMMAND_OFFSET;
	        }
	            
	    }

		return (byte)result;
	}
	
	/**
	 * These header fields mirror bytes 0-7; parse fills them and writeTo writes them out.
	 */
	protected short sourceId = 0;
	protected short targetId = 0;
	protected short payloadLength = 0;
	protected byte status = 0;
	protected byte command = 0;	

	public BaseMessage() {
		// nothing to do
	}
	
	public abstract byte[] toBytes();
	
	public void setStatus(byte status) {
		this.status = status;
	}
	
	public abstract boolean isValid();
	
	public void setCommand(byte command) {
		this.command = command;
	}
	
	public void setSourceId(short id) {
		this.sourceId = id;
	}
	
	public void setTargetId(short id) {
		this.targetId = id;
	}
	
	public void setPayloadLength(short len) {
		this.payloadLength = len;
	}
	
	/**
	 * Buffers under 8 bytes are ignored and leave the fields as they were. Otherwise the whole
	 * buffer must be exactly the length field plus 6 bytes. Trailing bytes or a truncated payload
	 * throw InvalidParameterException after the fields have already been overwritten.
	 */
	protected void parse(byte[] data) {
	    if (data != null && data.length >= 8) {
	        sourceId = readShort(data, 0);
	        targetId = readShort(data, 2);
	        payloadLength = readShort(data, 4);
	        status = data[6];
	        command = data[7];
	        
	        if (payloadLength + 6 != data.length) {
	            throw new InvalidParameterException("Message has invalid length.");
	        }
	    }
			
	}

    /**
     * Writes only the 8 header bytes, so dest must be at least 8 long; payloadLength is written as
     * set, not computed from the payload.
     */
    protected void writeTo(byte[] dest) {
        writeShort(sourceId, 0, dest);
        writeShort(targetId, 2, dest);
        writeShort(payloadLength, 4, dest);
        dest[6] = status;
        dest[7] = command;
    }
	
	/**
	 * Each byte is followed by a space and is not masked, so 0x0A prints as a and 0xFF as
	 * ffffffff.
	 */
	protected String bytesToHex(byte[] data) {
		StringBuffer hex = new StringBuffer();
		int bytelen = data.length;
		
		for (int i = 0; i < bytelen; i++) {
			hex.append(Integer.toHexString(data[i]) + " ");
		}
		
		return hex.toString();		
	}		

	public short getSourceId() {
		return sourceId;
	}

	public short getTargetId() {
		return targetId;
	}

	public byte getStatus() {
		return status;
	}

	public byte getCommand() {
		return command;
	}

	/**
	 * Gives an empty string when toBytes returns null.
	 */
	public String describe() {
		String result = "";
		byte[] data = toBytes();

		if (data != null) {
			result = bytesToHex(data);
		}
		
		return result;
	}
}
