/*
 * Converts between bytes, big-endian 16-bit values and boolean bit arrays for frame encoding. Bits
 * are packed least significant first: index 0 of a boolean array is bit 0 of its byte, and
 * unpackByte reverses packBits. toShort and toBytes are inverses for the two-byte big-endian form
 * that BaseMessage uses for its header fields.
 */
package com.velraria.protocol.message.frame;

import java.util.BitSet;

public class ByteUtils {
    public static final int BITS_PER_BYTE = 8;
    
    /**
     * Positions 8 and above are cut off by the final mask, so packBit(true, 8) gives 0.
     */
    public static byte packBit(boolean bitval, int bitpos) {
    	int bit = 0;
    	
    	if (bitpos == 0) {
    		bit = ((bitval ? 1 : 0));  
    	} else {
	    	bit = bitval ? (1 << bitpos) : 0;
    	}
    	
        return (byte)(bit & 0xFF);
    }
    
    /**
     * For example, {true, false, true} packs to 0b101 = 5; entries past index 7 are lost.
     */
    public static byte packBits(boolean[] bits) {
        int result = 0;
        int bitlen = bits.length;
        
        for (int i = 0; i < bitlen; i++) {
            result = result | packBit(bits[i], i);
        }
        
        return (byte)(result & 0xFF);
    }
    
    /**
     * Rounds up to whole bytes: 9 bits need 2 bytes, and 0 bits need none.
     */
    public static int byteCountForBits(short bitlen) {
        return (bitlen + 7) / 8;
    }
    
	/**
	 * Masking each byte stops the sign of the low byte spreading into the high one, so 0x01 and
	 * 0xFF give 0x01FF = 511.
	 */
	public static short toShort(byte high, byte low) {
		return (short)(((high & 0xFF) << 8) | (low & 0xFF));
	}
    
    /**
     * Byte i packs up to eight bits starting at bit_offset + 8i, cut at bitset.size(), which for
     * java.util.BitSet is the allocated capacity, not the highest set bit. The last byte is not
     * trimmed to bitlen, so with bitlen 10 the second byte holds bits offset+8 to offset+15. A
     * window starting at or past the capacity packs no bits and gives 0.
     */
    public static byte[] bitSetToBytes(BitSet bitset, int bit_offset, short bitlen) {
        int bytelen = byteCountForBits(bitlen);
        byte[] result = new byte[bytelen];
        int curbitmax = 0;
        
        for (int i = 0; i < bytelen; i++) {
        	curbitmax = bit_offset + i * BITS_PER_BYTE;
        	
        	if (curbitmax + BITS_PER_BYTE > bitset.size()) {
        		curbitmax = Math.max(bitset.size(), curbitmax);
        	} else {
        		curbitmax += BITS_PER_BYTE;
        	}
            result[i] = bitset.size() > 0 ? ByteUtils.packBits(ByteUtils.bitRange(bitset, bit_offset + i * BITS_PER_BYTE, curbitmax)) : (byte)0;
        }
        
        return result;
    }
    
    public static byte[] concat(byte[] arr1, byte[] arr2) {
        byte[] result = new byte[arr1.length + arr2.length];
        int idx = 0;
        
        for (int i = 0; i < arr1.length; i++) {
            result[idx++] = arr1[i];
        }
        
        for (int i = 0; i < arr2.length; i++) {
            result[idx++] = arr2[i];
        }
        
        return result;
    }
    
    /**
     * For example, -1 gives 65535.
     */
    public static int toUnsignedShort(short val) {
        return val & 0xFFFF;
    }
    
    /**
     * The int is sign-extended, but shifts of at most 7 only read the byte's own eight bits.
     */
    public static boolean[] unpackByte(byte b) {
    	boolean[] result = new boolean[BITS_PER_BYTE];
    	int val = b;
        
        for (int i = 0; i < BITS_PER_BYTE; i++) {
        	if (i == 0) {
        		result[i] = (val & 0x01) > 0;
        	} else {
	            result[i] = ((val >> i) & 0x01) > 0;
        	}
        }
        
        return result;
    }    
    
    /**
     * Copies bits from startbit up to but not including maxbit; a maxbit below startbit throws
     * NegativeArraySizeException.
     */
    public static boolean[] bitRange(BitSet bitset, int startbit, int maxbit) {
        boolean[] result = new boolean[maxbit - startbit];
        
        for (int i = startbit; i < maxbit; i++) {
            result[i - startbit] = bitset.get(i);
        }
        
        return result;
    }
    
    /**
     * Each byte adds eight entries, first byte first, so the result is always eight times the
     * input length. Each step copies the whole array built so far.
     */
    public static boolean[] unpackBytes(byte[] bytes) {
        int bytelen = bytes.length;
        boolean[] result = new boolean[] {};
        boolean[] curbits = null;
        
        for (int i = 0; i < bytelen; i++) {
            curbits = unpackByte(bytes[i]);
            result = concatBits(result, curbits);
        }
        
        return result;
    }
    
    public static boolean[] concatBits(boolean[] arr1, boolean[] arr2) {
        boolean[] result = new boolean[arr1.length + arr2.length];
        int idx = 0;
        
        for (int i = 0; i < arr1.length; i++) {
            result[idx++] = arr1[i];
        }
        
        for (int i = 0; i < arr2.length; i++) {
            result[idx++] = arr2[i];
        }
        
        return result;
    }
    

    public static int toUnsignedByte(byte b) {
    	return b & 0xFF;
    }

    /**
     * Every byte is preceded by a space and sign-extended, so 0x80 prints as ffffff80.
     */
    public static String toHexString(byte[] buffer) {
        StringBuffer result = new StringBuffer();
        int bytelen = buffer.length;

        for (int i = 0; i < bytelen; i++) {
            result.append(" " + Integer.toHexString(buffer[i]));
        }
        
        return result.toString();
    }

    public static byte[] toBytes(short val) {
    	byte[] result = new byte[2];
    	
    	result[0] = (byte)(((val >> BITS_PER_BYTE) & 0xFF));
    	result[1] = (byte)(val & 0xFF);
    	
    	return result;
    }
    
	/**
	 * Maps the byte unsigned into 0-255, so 0xFF becomes char 255 rather than a negative value.
	 */
	public static char toChar(byte b) {
		return (char)(0xFF & b);
	}
}
