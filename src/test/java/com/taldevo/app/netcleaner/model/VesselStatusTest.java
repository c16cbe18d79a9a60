/*
 * Plain JUnit checks on one VesselStatus for unit 1: the order of polling requests, the name text,
 * alarm precedence, the pump read and which replies are stored. cycle records function@address
 * from nextCommand and calls advanceStep until the step wraps to STEP_0; reply stamps the unit
 * byte on a reply and hands the pair to onResponse.
 */
package com.taldevo.app.netcleaner.model;

import com.velraria.protocol.message.frame.ControlFrame;
import com.velraria.protocol.message.frame.Frame;
import com.velraria.protocol.message.frame.Frame1Bytes;
import com.velraria.protocol.message.frame.Frame1Short;
import com.velraria.protocol.message.frame.Frame4Bytes;
import com.velraria.protocol.message.frame.Frame4Short;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that polling rests on: the step cycle, the stored replies and the texts. */
public class VesselStatusTest {
    private final VesselStatus status = new VesselStatus((byte) 1);

    private String cycle() {
        List<String> steps = new ArrayList<>();
        do {
            Frame request = status.nextCommand();
            steps.add(request.getCommand() + "@" + request.getAddress());
            status.advanceStep();
        } while (status.getStep() != VesselStatus.STEP_0);
        return steps.toString();
    }

    private void reply(Frame request, ControlFrame reply, int unit) {
        reply.setStatus((byte) unit);
        status.onResponse(request, reply);
    }

    @Test
    public void theCycleSkipsTheNameOnceItIsKnown() {
        // Function 1 reads coils and 4 reads input registers, the ninth request the name at 251;
        // 0x4C43 gives C from the low byte 0x43 and L from the high 0x4C, and with a name known
        // the cycle has eight.
        assertEquals("[1@3024, 1@0, 4@1, 1@5000, 1@0, 4@17, 1@4005, 1@5000, 4@251]", cycle());
        status.setRegister((short) 251, (short) 0x4C43);
        assertEquals("CL", status.getText());
        assertEquals("[1@3024, 1@0, 4@1, 1@5000, 1@0, 4@17, 1@4005, 1@5000]", cycle());
    }

    @Test
    public void textTakesTwoCharactersFromEachPositiveRegister() {
        // Zero at 252 and 0x8041, negative as a short, at 254 are skipped, and 0x2141 gives A then
        // !, so CLA!. The text is kept once built: the new 251 shows only after clearText, as NO
        // from 0x4F4E.
        status.setRegister((short) 251, (short) 0x4C43);
        status.setRegister((short) 252, (short) 0);
        status.setRegister((short) 253, (short) 0x2141);
        status.setRegister((short) 254, (short) 0x8041);
        assertEquals("CLA!", status.getText());
        status.setRegister((short) 251, (short) 0x4F4E);
        assertEquals("CLA!", status.getText());
        status.clearText();
        assertEquals("NOA!", status.getText());
    }

    @Test
    public void theFirstAlarmInOrderNamesIt() {
        // Each alarm set here takes over the name: bit 5 outranks 11, which outranks 15.
        assertEquals("", status.getAlarmName());
        status.setBit((short) 15, true);
        assertEquals(VesselStatus.WINCH_LABEL, status.getAlarmName());
        status.setBit((short) 11, true);
        assertEquals(VesselStatus.CHECK_ENGINE_LABEL, status.getAlarmName());
        status.setBit((short) 5, true);
        assertEquals(VesselStatus.CHARGE_PRESSURE_LABEL, status.getAlarmName());
    }

    @Test
    public void thePumpReadDecidesReady() {
        // A reply stamped unit 2 does not match unit 1 and is ignored. Coil value 1 makes it ready
        // and on despite setEnabled(false); value 0 disables it but keeps register 3 at 42, while
        // setEnabled(false) zeroes registers.
        status.setEnabled(false);
        reply(new Frame1Short((short) 3024, (short) 1), new Frame1Bytes((short) 1, new byte[] {1}), 2);
        assertFalse(status.isPumpOn());
        reply(new Frame1Short((short) 3024, (short) 1), new Frame1Bytes((short) 1, new byte[] {1}), 1);
        assertTrue(status.isReadyAndOn());
        status.setRegister((short) 3, (short) 42);
        reply(new Frame1Short((short) 3024, (short) 1), new Frame1Bytes((short) 1, new byte[] {0}), 1);
        assertFalse(status.isEnabled());
        assertEquals(42, status.readRegister((short) 3));
        status.setEnabled(false);
        assertEquals(0, status.readRegister((short) 3));
    }

    @Test
    public void repliesAreStoredOnlyWithMatchingLengths() {
        // 70 coils need 9 bytes, so a count of 64 is dropped; bit 69 is bit 5 (0x20) of byte 8.
        // Two registers need four big-endian bytes: 0x0007 is 7, 0x012C is 300.
        reply(new Frame1Short((short) 0, (short) 70), new Frame1Bytes((short) 64, new byte[] {1, 0, 0, 0, 0, 0, 0, 0}), 1);
        assertFalse(status.getBit((short) 0));
        reply(new Frame1Short((short) 0, (short) 70), new Frame1Bytes((short) 70, new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0x20}), 1);
        assertTrue(status.getBit((short) 0));
        assertTrue(status.getBit((short) 69));

        reply(new Frame4Short((short) 1, (short) 2), new Frame4Bytes((short) 1, new byte[] {0, 7}), 1);
        assertEquals(0, status.readRegister((short) 1));
        reply(new Frame4Short((short) 1, (short) 2), new Frame4Bytes((short) 2, new byte[] {0, 7, 0x01, 0x2C}), 1);
        assertEquals(7, status.readRegister((short) 1));
        assertEquals(300, status.readRegister((short) 2));
    }
}
