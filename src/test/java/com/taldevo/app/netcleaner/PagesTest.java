/*
 * Checks each page after connecting: the values and LEDs it shows from the PLC's state, how it
 * follows coils changed on the server, and which coil each button writes. forward reaches a page
 * by clicking the forward item a number of times. pressWrites holds a button until the server sees
 * its coil set, then checks that releasing it clears the coil. The expected readings come from the
 * state file AppHost loads, so changing that state changes these numbers.
 */
package com.taldevo.app.netcleaner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.taldevo.app.netcleaner.model.PlcManager;
import com.taldevo.app.netcleaner.model.VesselStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each page shows the PLC's state and writes its bits. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    private static LedBlinkFragment forward(AppHost host, int times) {
        for (int i = 0; i < times; i++) {
            // The count is the page's place after start: 1 Control, 2 Program, 3 Clean stats, 4
            // Debug stats.
            shadowOf(host.hero).clickMenuItem(R.id.action_forward);
        }
        // Five steps, so the page has polled values before it is read.
        host.run(500);
        return (LedBlinkFragment) host.hero.currentFragment;
    }

    private static void pressWrites(AppHost host, LedBlinkFragment page, int button, final int coil) {
        // The wait runs while the button is held, so the coil must be set by the press itself and
        // not by the release.
        host.press(page, button, () -> host.waitFor("coil " + coil + " on", () -> host.plc.getCoil(coil)));
        // After the release, the same coil must fall back to off.
        host.waitFor("coil " + coil + " off", () -> !host.plc.getCoil(coil));
    }

    /** Readings, LEDs, the flashing alarm name, momentary buttons and Ignition. */
    @Test
    public void controlPage() throws Exception {
        try (AppHost host = new AppHost()) {
            host.connect();
            LedBlinkFragment control = forward(host, 1);
            assertTrue(control instanceof ControlFragment);
            assertEquals("42", host.text(control, R.id.tvCurrentDepth));
            assertEquals("118", host.text(control, R.id.tvChargePres));
            assertEquals("Engine stop", host.text(control, R.id.bIgnition));
            assertEquals("Stop program", host.text(control, R.id.bProgram));
            assertTrue(host.selected(control, R.id.ledIgnition));
            assertTrue(host.selected(control, R.id.ledForward));
            assertFalse(host.selected(control, R.id.ledReverse));
            assertFalse(host.selected(control, R.id.ledAlarmReset));

            View alarm = control.rootView.findViewById(R.id.bAlarmStatus);
            // The cause is set and read first, so the label already names it when the alarm
            // appears.
            host.plc.setCoil(11, true);
            host.waitFor("the alarm's cause", () -> host.hero.getStatus().getBit((short) 11));
            // Setting coil 5008 makes the alarm button visible; clearing it later makes it
            // INVISIBLE rather than GONE.
            host.plc.setCoil(5008, true);
            host.waitFor("the alarm", () -> alarm.getVisibility() == View.VISIBLE);
            assertEquals(VesselStatus.CHECK_ENGINE_LABEL, host.text(control, R.id.bAlarmStatus));
            // The flashing name needs this animator to have been created.
            assertNotNull(((ControlFragment) control).alarmAnimator);
            assertTrue(host.selected(control, R.id.ledAlarmReset));
            host.plc.setCoil(5008, false);
            host.waitFor("the alarm's end", () -> alarm.getVisibility() == View.INVISIBLE);

            pressWrites(host, control, R.id.bForward, 65);
            // a press whose gesture is taken away, as by a swipe, releases the bit too
            View reverse = control.rootView.findViewById(R.id.bReverse);
            reverse.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            host.waitFor("coil 66 on", () -> host.plc.getCoil(66));
            // CANCEL instead of UP, as a parent sends when it takes the gesture; the bit must
            // still be cleared.
            reverse.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
            host.waitFor("coil 66 off", () -> !host.plc.getCoil(66));

            // Clearing coil 5006 makes the button offer Ignition, and tapping it then sets coil
            // 60.
            host.plc.setCoil(5006, false);
            host.waitFor("ignition off", () -> "Ignition".equals(host.text(control, R.id.bIgnition)));
            control.rootView.findViewById(R.id.bIgnition).performClick();
            host.waitFor("coil 60 on", () -> host.plc.getCoil(60));
        }
    }

    /** Mode, depths and the program LED; a button writes its bit while pressed. */
    @Test
    public void programPage() throws Exception {
        try (AppHost host = new AppHost()) {
            host.connect();
            LedBlinkFragment program = forward(host, 2);
            assertTrue(program instanceof ProgramFragment);
            assertEquals("2", host.text(program, R.id.tvMode));
            assertEquals("30", host.text(program, R.id.tvLowestDepth));
            assertEquals("55", host.text(program, R.id.tvMidDepth));
            assertEquals("80", host.text(program, R.id.tvHighDepth));
            assertTrue(host.selected(program, R.id.ledProgram));
            // Holding the low-depth increase button sets coil 51.
            pressWrites(host, program, R.id.bLowIncrease, 51);
        }
    }

    /** Date, hours and areas; the reset word pulses bit 10, a wrong word does nothing. */
    @Test
    public void cleanStatsPage() throws Exception {
        try (AppHost host = new AppHost()) {
            host.connect();
            LedBlinkFragment stats = forward(host, 3);
            assertTrue(stats instanceof CleanStatsFragment);
            assertEquals("1612 2026", host.text(stats, R.id.tvDate));
            assertEquals("12.50 H", host.text(stats, R.id.tvTimeHours));
            assertEquals("4.00 H", host.text(stats, R.id.tvTotalHours));
            assertEquals("1250 Sq M", host.text(stats, R.id.tvNetCleaned));
            assertEquals("3400 Sq M", host.text(stats, R.id.tvNetCovered));

            PlcManager device = host.hero.getDevice();
            // Log lines of the write that sets bit 10 and of the write that clears it, each
            // followed by its reply after the separator.
            String bit10On = "0 0 0 0 0 6 1 5 0 a ffffffff 0  -- 0 0 0 0 0 6 1 5 0 a ffffffff 0 \n";
            String bit10Off = "0 0 0 0 0 6 1 5 0 a 0 0  -- 0 0 0 0 0 6 1 5 0 a 0 0 \n";
            // A lowercase word is refused, so no set of bit 10 is logged.
            resetWith(host, stats, "reset");
            assertFalse(device.getLogText().contains(bit10On));
            resetWith(host, stats, "RESET");
            // The accepted word sets bit 10 and then clears it; waiting for the clear and then
            // comparing positions shows both writes and their order.
            host.waitFor("bit 10 on and off", () -> device.getLogText().contains(bit10Off));
            String log = device.getLogText();
            assertTrue(log.indexOf(bit10On) < log.indexOf(bit10Off));
        }
    }

    private static void resetWith(AppHost host, LedBlinkFragment stats, String word) {
        stats.rootView.findViewById(R.id.bResetAllValues).performClick();
        // The password dialog is the one the button just opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(word);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Ten steps pass before the log is read, so the work the dialog's button posts has run.
        host.run(1000);
    }

    /** The proxy and status LEDs; the program button writes bit 67. */
    @Test
    public void debugStatsPage() throws Exception {
        try (AppHost host = new AppHost()) {
            host.connect();
            LedBlinkFragment debug = forward(host, 4);
            assertTrue(debug instanceof DebugStatsFragment);
            assertTrue(host.selected(debug, R.id.ledTravelProxy));
            assertFalse(host.selected(debug, R.id.ledWinchProxy));
            assertTrue(host.selected(debug, R.id.ledForwardTravel));
            assertFalse(host.selected(debug, R.id.ledAlarm));
            // Coil 4006 on the server turns the winch proxy LED on once polling reads it.
            host.plc.setCoil(4006, true);
            host.waitFor("the winch proxy", () -> host.selected(debug, R.id.ledWinchProxy));
            // The debug page's program button writes coil 67 while held.
            pressWrites(host, debug, R.id.bProgram, 67);
        }
    }
}
