/*
 * Keeps a device's state as a bit set and a map of 16-bit registers, fills both from reply
 * payloads, and builds request frames stamped with the device's address. Bits are indexed through
 * ByteUtils.toUnsignedShort. Registers enter the map on their first read or write and read as 0
 * until loaded. Disabling the device clears every bit and zeroes every known register while
 * keeping its key.
 */
package com.taldevo.app.netcleaner.model;

import com.velraria.protocol.message.frame.ByteUtils;
import com.velraria.protocol.message.frame.FlagFrame;
import com.velraria.protocol.message.frame.Frame;
import com.velraria.protocol.message.frame.Frame1Short;
import com.velraria.protocol.message.frame.Frame4Short;
import com.velraria.protocol.message.frame.Frame6Short;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Set;

public class DeviceBase {

    interface  MessageListener {
        void onMessage(String text);
    }

    /**
     * Only the starting size of bits; BitSet grows on demand for higher indexes.
     */
    public static final int MAX_CHANNELS = 65535;

    public BitSet bits = null;
    public HashMap<Short, Short> registers = null;

    protected boolean enabled = true;
    /**
     * Written into every frame built here and in VesselStatus through setStatus.
     */
    protected byte address = 0x00;
    protected MessageListener listener = null;

    public DeviceBase(byte address) {
        bits = new BitSet(MAX_CHANNELS);
        registers = new HashMap<Short, Short>();
        this.address = address;
    }

    /**
     * A missing register is stored as 0 before returning, so even a read adds a key, and reset
     * later keeps that key.
     */
    public short getRegister(short address) {
        Short result = registers.get(address);
        if (result == null) {
            result = 0;
            setRegister(address, result);
        }
        return result;
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    // each payload byte carries eight consecutive bits
    protected void loadBits(short address, byte count, byte[] payload) {
        // A count that differs from the payload length drops the whole reply. For address 100 and
        // a two-byte payload, byte 0 sets bits from 100 and byte 1 sets bits from 108.
        if (count == payload.length) {
            for (int i = 0; i < payload.length; i++) {
                byte value = payload[i];
                int index = i * 8 + address;
                setBits((short)index, ByteUtils.unpackByte(value));
            }
        }
    }

    public void setRegister(short address, short value) {
        registers.put(address, value);
    }

    // each register is built from two consecutive payload bytes
    protected void loadRegisters(short address, short count, byte size, byte[] payload) {
        // Both size == count*2 and payload.length == size must hold, or nothing changes. For
        // address 17 and count 3 with six bytes, registers 17, 18 and 19 come from byte pairs 0-1,
        // 2-3 and 4-5.
        if (size == (short)(count * 2)) {
            if (payload.length == size) {
                for (int i = 0; i < count; i++) {
                    short offset = (short)(i * 2);
                    short value = ByteUtils.toShort(payload[offset], payload[offset + 1]);
                    setRegister((short)(address + i), value);
                }
            }
        }
    }

    public void setBits(short index, boolean[] array) {
        for (int i = 0; i < array.length; i++) {
            setBit((short)(index + i), array[i]);
        }
    }

    /**
     * Turning the device back on does not restore the values that reset cleared.
     */
    public void setEnabled(boolean value) {
        enabled = value;
        if (!enabled) {
            reset();
        }
    }

    /**
     * Widening keeps the sign, so a stored -1 reads as -1 rather than 65535.
     */
    public int readRegister(short address) {
        return getRegister(address);
    }

    /**
     * Like the other new...Command builders, stamps the frame with this device's address;
     * VesselStatus.onResponse drops replies whose status does not match it.
     */
    public Frame newReadCommand(short address, short value) {
        Frame frame = new Frame1Short(address, value);
        frame.setStatus(this.address);
        return frame;
    }

    public void setBit(short index, boolean value) {
        int offset = ByteUtils.toUnsignedShort(index);
        bits.set(offset, value);
    }

    public Frame newReadRegistersCommand(short address, short value) {
        Frame frame = new Frame4Short(address, value);
        frame.setStatus(this.address);
        return frame;
    }

    public Frame newBitCommand(short address, boolean value) {
        Frame frame = new FlagFrame(address, value);
        frame.setStatus(this.address);
        return frame;
    }

    public boolean getBit(short index) {
        int offset = ByteUtils.toUnsignedShort(index);
        return bits.get(offset);
    }

    public Frame newWriteRegisterCommand(short address, short value) {
        Frame frame = new Frame6Short(address, value);
        frame.setStatus(this.address);
        return frame;
    }

    public boolean isEnabled() {
        return enabled;
    }

    protected void clearBits() {
        bits.clear();
    }

    /**
     * Replacing the values of existing keys while iterating keySet is not a structural change, so
     * the loop does not throw ConcurrentModificationException.
     */
    protected void resetRegisters() {
        Set<Short> channels = registers.keySet();
        for (Short channel : channels) {
            registers.put(channel, (short)0);
        }
    }

    public void reset() {
        clearBits();
        resetRegisters();
    }
}
