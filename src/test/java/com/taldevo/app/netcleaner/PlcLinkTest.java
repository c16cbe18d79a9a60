/*
 * Checks the link to the PLC end to end through AppHost. It covers the e-mail item sending the
 * frame log, the polling cycle storing bits and registers and following later changes, and the
 * device name being saved with its address and listed in Settings. It also covers what the app
 * does when the PLC closes the link. Each test starts from the PLC state file, so the expected
 * values are those of that state.
 */
package com.taldevo.app.netcleaner;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.ListPreference;

import com.taldevo.app.netcleaner.model.IpAddressStore;
import com.taldevo.app.netcleaner.model.PlcManager;
import com.taldevo.app.netcleaner.model.VesselStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Properties;

import standin.PlcStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlcLinkTest {

    /** The e-mail item offers the log of frames sent and received, and nothing while it is empty. */
    @Test
    public void sendLogsOffersTheFrameLog() throws Exception {
        try (AppHost host = new AppHost()) {
            HeroActivity hero = host.hero;
            // Takes any start still recorded on the activity, so the next null check sees only
            // what the e-mail item starts.
            shadowOf(hero).getNextStartedActivityForResult();
            shadowOf(hero).clickMenuItem(R.id.action_email);
            // Before connecting, the log is empty and the item starts nothing.
            assertNull(shadowOf(hero).getNextStartedActivityForResult());

            host.connect();
            shadowOf(hero).clickMenuItem(R.id.action_email);
            Intent chooser = shadowOf(hero).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The log is the text of the intent wrapped in the chooser.
            String log = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            // read coil 3024, and the PLC's reply: one byte, the pump on
            assertTrue(log, log.contains("0 0 0 0 0 6 1 1 b ffffffd0 0 1  -- 0 0 0 0 0 4 1 1 1 1 \n"));
        }
    }

    /** The polling cycle reads the PLC's bits and registers and keeps following them. */
    @Test
    public void pollingStoresBitsAndRegisters() throws Exception {
        try (AppHost host = new AppHost()) {
            host.connect();
            VesselStatus status = host.hero.getStatus();
            // Register 26 is waited on as the end of a full cycle, and the other reads are checked
            // only after it.
            host.waitFor("a whole cycle", () -> status.readRegister((short) 26) == 2026);
            assertTrue(status.getBit((short) 0));
            assertTrue(status.getBit((short) 4005));
            assertTrue(status.getBit((short) 5001));
            assertFalse(status.getBit((short) 5000));
            assertEquals(42, status.readRegister((short) 3));
            assertEquals(118, status.readRegister((short) 12));
            assertEquals(1250, status.readRegister((short) 17));
            assertEquals("CLEANER7", status.getText());

            // The server's values change after the first cycle, and the waits show that the cycle
            // repeats and picks them up.
            host.plc.setRegister(3, 51);
            host.plc.setCoil(5001, false);
            host.waitFor("the new depth", () -> status.readRegister((short) 3) == 51);
            host.waitFor("forward travel off", () -> !status.getBit((short) 5001));
        }
    }

    /** The device's name is saved as the current address's name and listed in Settings. */
    @Test
    public void deviceNameIsSavedAndListed() throws Exception {
        try (AppHost host = new AppHost()) {
            host.connect();
            IpAddressStore store = IpAddressStore.getInstance(host.hero);
            assertEquals("CLEANER7", store.loadCurrentName());
            // The name maps back to the address it was read from.
            assertEquals("127.0.0.1", store.getAddress("CLEANER7"));
            ListPreference names = (ListPreference) host.hero.settingsFragment.findPreference("pref_ip_address_select");
            // The Settings list holds exactly one name, and it is already selected.
            assertEquals(Arrays.asList("CLEANER7"), Arrays.asList(names.getEntries()));
            assertEquals("CLEANER7", names.getValue());
        }
    }

    /** When the PLC drops the link, the alarm and message come and polling stops until Connect. */
    @Test
    public void linkLossAlarmsAndStopsPolling() throws Exception {
        // Loaded once, so the second PLC started later begins from the same state.
        Properties state = PlcStandIn.loadState(PlcStandIn.STATE_FILE);
        try (AppHost host = new AppHost(state)) {
            PlcManager device = host.hero.getDevice();
            host.connect();
            host.plc.close();
            // isPlcEnabled going false marks the loss; half a second more lets the message, tone
            // and vibration come.
            host.waitFor("the link loss", () -> !device.isPlcEnabled());
            host.run(500);
            assertTrue(host.shows("PLC disconnected"));
            assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
            Vibrator vibrator = (Vibrator) host.hero.getSystemService(Context.VIBRATOR_SERVICE);
            assertEquals(5000, shadowOf(vibrator).getMilliseconds());
            assertEquals("Connect", host.text(host.hero.startFragment, R.id.bConnect));
            // frames still queued in the service may fail after the loss; no new ones are sent
            String sent = device.getLogText().replaceAll("onError.*\n", "");
            // Twenty steps, two seconds of looper time; a poll still running would add frames and
            // change the log.
            host.run(2000);
            assertEquals(sent, device.getLogText().replaceAll("onError.*\n", ""));

            // A new server on the same port, so Connect must bring the link up again.
            try (PlcStandIn again = new PlcStandIn(InetAddress.getLoopbackAddress(), host.hero.getResources().getInteger(R.integer.client_port), state)) {
                host.connect();
                assertEquals("Disconnect", host.text(host.hero.startFragment, R.id.bConnect));
            }
        }
    }
}
