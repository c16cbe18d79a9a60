/*
 * Drives PlcManager through its package-visible fields: recorder swaps the service Messenger for a
 * main-looper Handler that logs each message's what code and, for a Frame, its description, and
 * marks the manager bound. tick sets serviceState, dispatches it and lets the host run so the
 * queued message is handled. The tests cover the interval per state, what each state sends and the
 * gates on sending.
 */
package com.taldevo.app.netcleaner.model;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.taldevo.app.netcleaner.AppHost;
import com.velraria.protocol.message.frame.Frame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlcManagerTest {
    private final List<String> sent = new ArrayList<>();

    /** Binds the manager to a service that only records what it is sent. */
    private Messenger recorder(PlcManager manager) {
        manager.messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(msg.what + (msg.obj instanceof Frame ? " " + ((Frame) msg.obj).describe() : ""));
            }
        });
        manager.bound = true;
        return manager.messenger;
    }

    private void tick(AppHost host, PlcManager manager, int state) {
        manager.serviceState = state;
        manager.dispatchPlcState();
        host.run(100);
    }

    @Test
    public void eachServiceStateHasItsIntervalAndAction() throws Exception {
        try (AppHost host = new AppHost()) {
            PlcManager manager = host.hero.getDevice();
            // States 11 and 12 poll every 100, every other listed state every 4000.
            int[] states = {11, -3, -2, -1, 10, 12};
            long[] intervals = {100, 4000, 4000, 4000, 4000, 100};
            for (int i = 0; i < states.length; i++) {
                manager.serviceState = states[i];
                assertEquals(intervals[i], manager.getPlcInterval());
            }

            Messenger service = recorder(manager);
            // Message 1 carries no frame and goes out for states 10 and -2 only while polling is
            // enabled; state 10 after disabling sends nothing, hence exactly two entries.
            manager.setPlcEnabled(true);
            tick(host, manager, 10);
            tick(host, manager, -2);
            manager.setPlcEnabled(false);
            tick(host, manager, 10);
            assertEquals("[1, 1]", sent.toString());

            // started with the pump off: the pump read is sent again and the cycle stays at its start
            sent.clear();
            // State 11 sends message 2 with the first polling request, one coil at 3024 (0x0B,
            // 0xD0, printed sign-extended as ffffffd0); while that coil reads off the step stays
            // put, so the same frame goes again, and once set the next tick reaches step 1.
            tick(host, manager, 11);
            tick(host, manager, 11);
            assertEquals("[2 0 0 0 0 0 6 1 1 b ffffffd0 0 1 , 2 0 0 0 0 0 6 1 1 b ffffffd0 0 1 ]", sent.toString());
            manager.getPlc().setBit((short) 3024, true);
            tick(host, manager, 11);
            assertEquals(1, manager.getPlc().getStep());

            // a lost service is bound anew
            tick(host, manager, -1);
            assertTrue(manager.bound);
            assertNotSame(service, manager.messenger);
        }
    }

    @Test
    public void sendingIsGatedOnTheStateAndTheDevice() throws Exception {
        try (AppHost host = new AppHost()) {
            PlcManager manager = host.hero.getDevice();
            recorder(manager);
            Frame frame = manager.getPlc().newBitCommand((short) 60, true);
            // Both gates close together for the first pair (state 10, device disabled) and open
            // together for the second (state 11, enabled), so the test shows the open pair sends
            // both frames and fills the log, not which gate alone blocks.
            manager.serviceState = 10;
            manager.sendRequest(frame);
            manager.getPlc().setEnabled(false);
            manager.sendIfConnected(frame);
            host.run(100);
            assertTrue(sent.isEmpty());

            manager.serviceState = 11;
            manager.sendRequest(frame);
            manager.getPlc().setEnabled(true);
            manager.sendIfConnected(frame);
            host.run(100);
            assertEquals(2, sent.size());
            assertFalse(manager.getLogText().isEmpty());
        }
    }
}
