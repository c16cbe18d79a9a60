/*
 * Drives one session and prints it: the start page before connecting; the Connect button, Wi-Fi
 * LED and PLC name after Connect; the Control page's readings, button labels and LEDs; and, after
 * Disconnect, the button, the message and whether the device is still polling. It asserts nothing,
 * so a failed step shows up only as an exception or as a timeout from connect.
 */
package com.taldevo.app.netcleaner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app against the PLC stand-in, taps Connect, prints what
 * the start page and the Control page show, and taps Disconnect. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class NetCleanerRun {

    @Test
    public void run() throws Exception {
        try (AppHost host = new AppHost()) {
            HeroActivity hero = host.hero;
            StartFragment start = hero.startFragment;
            System.out.println("Start page: [" + host.text(start, R.id.bConnect) + "] " + host.text(start, R.id.tvConnectMessage));

            host.connect();
            System.out.println("Tapped Connect: [" + host.text(start, R.id.bConnect) + "] "
                    + "Wi-Fi LED " + (host.selected(start, R.id.ledWifi) ? "on" : "off") + ", PLC " + host.text(start, R.id.tvPLC));

            shadowOf(hero).clickMenuItem(R.id.action_forward);
            // Ten steps, a second of looper time, for the Control page to fill from polling.
            host.run(1000);
            ControlFragment control = hero.controlFragment;
            System.out.println("Control page: PLC " + host.text(control, R.id.tvPLC)
                    + ", depth " + host.text(control, R.id.tvCurrentDepth)
                    + ", charge pressure " + host.text(control, R.id.tvChargePres)
                    + ", [" + host.text(control, R.id.bIgnition) + "] [" + host.text(control, R.id.bProgram) + "]"
                    + ", ignition LED " + (host.selected(control, R.id.ledIgnition) ? "on" : "off")
                    + ", forward LED " + (host.selected(control, R.id.ledForward) ? "on" : "off"));

            // The Connect button is on the start page, so home is clicked before it.
            shadowOf(hero).clickMenuItem(android.R.id.home);
            start.rootView.findViewById(R.id.bConnect).performClick();
            host.run(500);
            // isPlcRunning is read after half a second, so the stop has had steps to take effect.
            System.out.println("Tapped Disconnect: [" + host.text(start, R.id.bConnect) + "] " + host.text(start, R.id.tvConnectMessage)
                    + (hero.getDevice().isPlcRunning() ? " (still polling)" : " (polling stopped)"));
        }
    }
}
