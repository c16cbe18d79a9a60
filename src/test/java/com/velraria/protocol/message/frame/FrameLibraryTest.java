/*
 * Builds requests through VesselStatus, encodes them, parses requests and replies back, and checks
 * that sameType pairs a reply only with the request it answers. Each message opens with the Modbus
 * TCP header: zero transaction and protocol ids, a two-byte length counting the bytes after it,
 * and unit byte 1; then function code, address and value or count, high byte first.
 */
package com.velraria.protocol.message.frame;

import com.taldevo.app.netcleaner.model.VesselStatus;

import org.junit.Test;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.BitSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The frames as the app builds, sends, parses and pairs them. */
public class FrameLibraryTest {
    private final VesselStatus device = new VesselStatus((byte) 1);

    /**
     * The cast keeps the low eight bits, so 0xD0 and 0xFF can be written unsigned.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    /**
     * Length 6 covers unit, function and four data bytes; 0x0BD0 is 3024; function 5 writes a coil
     * with 0xFF00 for on and 6 writes a register, here 0x012C for 300.
     */
    @Test
    public void requestsEncodeToTheirWireBytes() {
        // read 1 coil at 3024, the first step of the polling cycle
        assertArrayEquals(bytes(0, 0, 0, 0, 0, 6, 1, 1, 0x0B, 0xD0, 0, 1), device.nextCommand().toBytes());
        // read 12 input registers from 1
        assertArrayEquals(bytes(0, 0, 0, 0, 0, 6, 1, 4, 0, 1, 0, 12), device.buildStep(VesselStatus.STEP_2).toBytes());
        // write coil 60 on, then off
        assertArrayEquals(bytes(0, 0, 0, 0, 0, 6, 1, 5, 0, 60, 0xFF, 0), device.newBitCommand((short) 60, true).toBytes());
        assertArrayEquals(bytes(0, 0, 0, 0, 0, 6, 1, 5, 0, 60, 0, 0), device.newBitCommand((short) 60, false).toBytes());
        // write register 7 with 300
        assertArrayEquals(bytes(0, 0, 0, 0, 0, 6, 1, 6, 0, 7, 0x01, 0x2C), device.newWriteRegisterCommand((short) 7, (short) 300).toBytes());
    }

    @Test
    public void parseFrameReadsARequestBack() {
        // Parsed back, the unit byte comes out as the status, and STEP_1 reads 70 coils from 0.
        Frame frame = Frame.parseFrame(device.newBitCommand((short) 60, true).toBytes());
        assertTrue(frame instanceof FlagFrame);
        assertEquals(60, frame.getAddress());
        assertTrue(((FlagFrame) frame).isFlag());
        assertEquals(1, frame.getStatus());

        Frame1Short read = (Frame1Short) Frame.parseFrame(device.buildStep(VesselStatus.STEP_1).toBytes());
        assertEquals(0, read.getAddress());
        assertEquals(70, read.getValue());
    }

    @Test
    public void eachReplyKindParsesAndMatchesItsRequest() {
        // 70 coils from 0: 9 data bytes, read from a zero-padded receive buffer as the service does
        byte[] coils = Arrays.copyOf(bytes(0, 0, 0, 0, 0, 12, 1, 1, 9, 0x05, 0, 0, 0, 0, 0, 0, 0, 0x20), 2048);
        // Length 12 is unit, function, count byte and nine data bytes; the parser goes by that
        // length, so the padding to 2048 is ignored. STEP_0 reads one coil and refuses a nine-byte
        // reply despite the same function.
        Frame1Bytes bits = (Frame1Bytes) ControlFrame.parseControl(coils);
        assertEquals(9, bits.getCount());
        assertEquals(0x05, bits.getPayload()[0]);
        assertTrue(device.buildStep(VesselStatus.STEP_1).sameType(bits));
        assertFalse(device.buildStep(VesselStatus.STEP_0).sameType(bits));

        // 4 input registers from 251
        Frame4Bytes registers = (Frame4Bytes) ControlFrame.parseControl(bytes(0, 0, 0, 0, 0, 11, 1, 4, 8, 0x4C, 0x43, 0, 0, 0, 0, 0, 0));
        // Length 11 holds 8 data bytes, four registers: STEP_8 reads 4 from 251, STEP_2 reads 12.
        assertEquals(8, registers.getCount());
        assertTrue(device.buildStep(VesselStatus.STEP_8).sameType(registers));
        assertFalse(device.buildStep(VesselStatus.STEP_2).sameType(registers));

        // coil 60 written on: the reply echoes the request
        FlagFrame2 coil = (FlagFrame2) ControlFrame.parseControl(device.newBitCommand((short) 60, true).toBytes());
        // For a coil write, sameType needs the same address and the same on or off value.
        assertEquals(60, coil.getAddress());
        assertTrue(coil.getFlag());
        assertEquals(1, coil.getStatus());
        assertTrue(device.newBitCommand((short) 60, true).sameType(coil));
        assertFalse(device.newBitCommand((short) 60, false).sameType(coil));
        assertFalse(device.newBitCommand((short) 61, true).sameType(coil));

        // register 7 written with 300
        CommandFrame register = (CommandFrame) ControlFrame.parseControl(device.newWriteRegisterCommand((short) 7, (short) 300).toBytes());
        // For a register write only function and address must agree: value 1 still matches 300,
        // register 8 or a coil at 7 does not.
        assertEquals(7, register.getAddress());
        assertEquals(300, register.getValue());
        assertTrue(device.newWriteRegisterCommand((short) 7, (short) 1).sameType(register));
        assertFalse(device.newWriteRegisterCommand((short) 8, (short) 300).sameType(register));
        assertFalse(device.newBitCommand((short) 7, true).sameType(register));
    }

    @Test
    public void longWritesAndBitRangesEncode() {
        // 1024 coils or 64 registers take 128 data bytes: the count byte reads negative when signed
        byte[] coils = new VariableFrame((short) 0, (short) 1024, new byte[128]).toBytes();
        // 141 is the seven-byte header, function, two address bytes, two count bytes, the byte
        // count and 128 data bytes; parsing must read that count unsigned.
        assertEquals(141, coils.length);
        assertEquals(128, ((VariableFrame) Frame.parseFrame(coils)).getPayload().length);
        assertEquals(141, new ExtendedDataFrame((short) 0, (short) 64, new byte[128]).toBytes().length);

        // 100 bits from a 64-bit set: the bytes past its end are cleared
        BitSet bits = new BitSet(64);
        bits.set(3);
        byte[] expected = new byte[13];
        expected[0] = 0x08;
        // 100 bits fill 13 bytes; bit 3 gives 0x08 in the first, and bytes past the set's 64 bits
        // stay zero.
        assertArrayEquals(expected, ByteUtils.bitSetToBytes(bits, 0, (short) 100));
    }

    @Test
    public void wrongLengthsAreRefused() {
        // the header counts more bytes than arrived
        try {
            // The length promises 12 bytes after it but only four arrive.
            ControlFrame.parseControl(bytes(0, 0, 0, 0, 0, 12, 1, 1, 9, 0x05));
            fail("short message accepted");
        } catch (InvalidParameterException expected) {
        }
        // the byte count says 2, one data byte follows
        try {
            // Length 4 leaves one data byte after a count that claims two.
            ControlFrame.parseControl(bytes(0, 0, 0, 0, 0, 4, 1, 1, 2, 0x05));
            fail("count and data disagree");
        } catch (InvalidParameterException expected) {
        }
        // a write reply two bytes short
        try {
            // A write reply needs address and value, but length 4 stops after the address.
            ControlFrame.parseControl(bytes(0, 0, 0, 0, 0, 4, 1, 5, 0, 60));
            fail("short write reply accepted");
        } catch (InvalidParameterException expected) {
        }
        // nothing counted, or less than a header
        assertNull(ControlFrame.parseControl(bytes(0, 0, 0, 0, 0, 0, 1, 1, 0)));
        // A zero length, or input shorter than the header, gives null rather than an exception.
        assertNull(ControlFrame.parseControl(bytes(0, 0, 0, 0, 0, 6)));
    }
}
