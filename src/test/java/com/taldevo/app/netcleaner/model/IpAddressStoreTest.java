/*
 * Checks the saved PLC addresses behind IpAddressStore's shared instance: the fallback entry of an
 * empty store, how adding names an address and notifies listeners, and which names selecting
 * accepts. Each test starts from AppHost.resetStore.
 */
package com.taldevo.app.netcleaner.model;

import android.content.Context;

import com.taldevo.app.netcleaner.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class IpAddressStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshStore() throws Exception {
        AppHost.resetStore();
    }

    @Test
    public void anEmptyStoreListsTheCurrentAddress() {
        Map<String, String> expected = new HashMap<>();
        // With nothing saved, the map holds the current address keyed by itself.
        expected.put("127.0.0.1", "127.0.0.1");
        assertEquals(expected, IpAddressStore.getInstance(context).loadAddresses());
    }

    @Test
    public void addingNamesTheAddressAndDropsTheFallback() throws Exception {
        IpAddressStore store = IpAddressStore.getInstance(context);
        final int[] changes = {0};
        store.addListener(() -> changes[0]++);
        store.addAddress("127.0.0.1", "CLEANER7");
        assertEquals(1, changes[0]);
        assertEquals("CLEANER7", store.loadCurrentName());
        Map<String, String> expected = new HashMap<>();
        expected.put("CLEANER7", "127.0.0.1");
        assertEquals(expected, store.loadAddresses());

        AppHost.resetStore();
        // A new instance after resetStore reads the same map back, so the names outlive the
        // dropped instance.
        assertEquals(expected, IpAddressStore.getInstance(context).loadAddresses());
    }

    @Test
    public void selectingTakesOnlyKnownNames() {
        IpAddressStore store = IpAddressStore.getInstance(context);
        store.addAddress("127.0.0.2", "SECOND02");
        assertEquals("127.0.0.2", store.loadCurrentIp());
        store.addAddress("127.0.0.1", "CLEANER7");
        // Each add makes its address current, and an unknown name such as OTHER leaves the
        // selection unchanged.
        store.selectAddress("OTHER");
        assertEquals("CLEANER7", store.loadCurrentName());
        assertEquals("127.0.0.1", store.loadCurrentIp());
        store.selectAddress("SECOND02");
        assertEquals("SECOND02", store.loadCurrentName());
        assertEquals("127.0.0.2", store.loadCurrentIp());
    }
}
