/*
 * Exercises ClientSocketService directly. The first test swaps in fresh queues and a recording
 * messenger, feeds one coil reply to processResponse and checks how the pending requests are
 * sorted out, then checks that a too-short reply is refused. The second opens a plain server
 * socket on the client port, starts the service twice through its messenger and checks that only
 * one reader thread exists. It then destroys the service with no STOP and checks that its locks
 * are released and its three threads end.
 */
package com.taldevo.app.netcleaner;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;

import com.taldevo.app.netcleaner.model.PacketPair;
import com.velraria.protocol.message.frame.FlagFrame;
import com.velraria.protocol.message.frame.Frame;
import com.velraria.protocol.message.frame.Frame1Short;
import com.velraria.protocol.message.frame.Frame4Short;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** How the service pairs each reply with the request it answers. */
@RunWith(RobolectricTestRunner.class)
public class ClientSocketServiceTest {
    // 70 coils read from 0
    private static final byte[] COILS_REPLY = {0, 0, 0, 0, 0, 12, 1, 1, 9, 1, 0, 0, 0, 0, 0, 0, 0, 0};

    @Test
    public void aReplyTakesTheOldestRequestOfItsTypeAndResendsUnansweredWrites() throws Exception {
        // Built but not created, so no threads or sockets start; the test installs the queues and
        // messenger itself.
        ClientSocketService service = Robolectric.buildService(ClientSocketService.class).get();
        service.outgoingQueue = new LinkedBlockingQueue<>();
        service.incomingQueue = new LinkedBlockingQueue<>();
        final List<Message> replies = new ArrayList<>();
        service.clientMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message once it has been handled, so a copy is kept.
                replies.add(Message.obtain(msg));
            }
        });

        Frame registers = new Frame4Short((short) 1, (short) 12);
        Frame write = new FlagFrame((short) 60, true);
        Frame first = new Frame1Short((short) 0, (short) 70);
        Frame second = new Frame1Short((short) 0, (short) 70);
        // Queued oldest first: a register request, a write, then two identical coil reads; the
        // reply fed in is a coil reply.
        service.incomingQueue.addAll(Arrays.asList(registers, write, first, second));
        service.processResponse(COILS_REPLY, COILS_REPLY.length);
        // Delivers the posted reply to the recording handler.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, replies.size());
        assertEquals(ClientSocketService.RESPONSE_PDU, replies.get(0).what);
        // The reply pairs with the first coil read, not the second. Afterwards the older register
        // request is in neither queue, and the write goes back to the outgoing queue to be sent
        // again.
        assertSame(first, ((PacketPair) replies.get(0).obj).request);
        assertEquals(Arrays.asList(second), new ArrayList<>(service.incomingQueue));
        assertEquals(Arrays.asList(write), new ArrayList<>(service.outgoingQueue));

        try {
            // Seven bytes is under the header length the service requires.
            service.processResponse(new byte[7], 7);
            fail("a reply shorter than a header was taken");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("minimum length"));
        }
    }

    @Test
    public void aSecondStartKeepsTheOneReaderAndDestroyEndsEverything() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Backlog 1 on the loopback interface; this socket only accepts and sends nothing.
        try (ServerSocket plc = new ServerSocket(app.getResources().getInteger(R.integer.client_port), 1, InetAddress.getLoopbackAddress())) {
            ServiceController<ClientSocketService> controller = Robolectric.buildService(ClientSocketService.class).create();
            ClientSocketService service = controller.get();
            Messenger messenger = new Messenger(service.onBind(null));
            messenger.send(Message.obtain(null, ClientSocketService.START));
            shadowOf(Looper.getMainLooper()).idle();
            // Blocks until the service, after handling START, opens its connection.
            plc.accept();
            Thread reader = service.readThread;
            // Polls every 10 ms with no deadline, so the test hangs if connected never becomes
            // true.
            while (!service.connected) {
                SleepUtil.sleep(10);
            }
            messenger.send(Message.obtain(null, ClientSocketService.START));
            shadowOf(Looper.getMainLooper()).idle();
            // The second START, sent while connected, must leave the same reader thread in place.
            assertSame(reader, service.readThread);

            // destroyed with no STOP before it, as when the host ends the service
            PowerManager.WakeLock wakeLock = service.wakeLock;
            // Both locks are kept in locals so the checks after destroy run on the same objects.
            WifiManager.WifiLock wifiLock = service.wifiLock;
            controller.destroy();
            assertFalse(wakeLock.isHeld());
            assertFalse(wifiLock.isHeld());
            for (Thread thread : Arrays.asList(reader, service.sendThread, service.responseThread)) {
                // Each thread gets up to two seconds to end before it is checked.
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
    }
}
