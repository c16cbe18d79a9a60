/*
 * Robolectric tests of the start page that HeroActivity shows first: what it displays on launch,
 * how Connect starts and stops the PLC link, and how the Wi-Fi label follows network broadcasts.
 * Each test opens an AppHost in try-with-resources, so the activity is torn down even when an
 * assertion fails; host.run comes before every check that waits on asynchronous work.
 */
package com.taldevo.app.netcleaner;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAndConnectTest {

    /** The launcher opens the start page with the Wi-Fi name, Connect and its message. */
    @Test
    public void launcherOpensTheStartPage() throws Exception {
        // The connection info goes on the shadow WifiManager before AppHost opens, so the page
        // finds an SSID with a COMPLETED supplicant state when it first draws; the third test sets
        // it after opening and needs a broadcast to show it.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("NetCleanerAP");
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifi);

        try (AppHost host = new AppHost()) {
            HeroActivity hero = host.hero;
            assertTrue(hero.startFragment.isVisible());
            assertFalse(hero.controlFragment.isVisible());
            assertTrue(host.text(hero.startFragment, R.id.tvSSID).contains("NetCleanerAP"));
            // Only the presence of a color filter on the Wi-Fi icon is checked, not its color.
            assertNotNull(((ImageView) hero.startFragment.rootView.findViewById(R.id.ivWifi)).getColorFilter());
            assertEquals("Connect", host.text(hero.startFragment, R.id.bConnect));
            assertEquals(hero.getString(R.string.ensure_connection), host.text(hero.startFragment, R.id.tvConnectMessage));

            // Opening the page is also expected to keep the screen on, hold a wake lock and ask
            // for exemption from battery optimisation; getNextStartedActivityForResult returns the
            // earliest start not yet taken, so that request must be the first activity started for
            // a result.
            assertNotEquals(0, hero.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    shadowOf(hero).getNextStartedActivityForResult().intent.getAction());
        }
    }

    /** Connect reaches the PLC, shows its name and lights the LED; Disconnect ends it. */
    @Test
    public void connectAndDisconnect() throws Exception {
        // No Wi-Fi is set up here: host.connect alone must bring the page to the connected state,
        // with CLEANER7 as the PLC name shown.
        try (AppHost host = new AppHost()) {
            StartFragment start = host.hero.startFragment;
            host.connect();
            host.run(300);
            assertEquals("Disconnect", host.text(start, R.id.bConnect));
            assertEquals("CLEANER7", host.text(start, R.id.tvPLC));
            assertTrue(host.selected(start, R.id.ledWifi));

            // The same button toggles: clicked while it reads Disconnect, it stops the PLC,
            // returns to Connect and empties the PLC name.
            start.rootView.findViewById(R.id.bConnect).performClick();
            host.run(300);
            assertEquals("Connect", host.text(start, R.id.bConnect));
            assertFalse(host.hero.getDevice().isPlcRunning());
            assertEquals("", host.text(start, R.id.tvPLC));
        }
    }

    /** The start page shows the network's name on connection and clears it otherwise. */
    @Test
    public void wifiNameFollowsTheNetwork() throws Exception {
        // Built before the host so that, after close, it can ask whether any receiver still takes
        // this action.
        Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        try (AppHost host = new AppHost()) {
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setSSID("NetCleanerAP");
            shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
            shadowOf((WifiManager) host.hero.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

            // The receiver reads the NetworkInfo extra: CONNECTED shows the SSID, and DISCONNECTED
            // empties the label.
            host.hero.sendBroadcast(networkChanged(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED));
            host.run(100);
            assertTrue(host.text(host.hero.startFragment, R.id.tvSSID).contains("NetCleanerAP"));

            host.hero.sendBroadcast(networkChanged(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED));
            host.run(100);
            assertEquals("", host.text(host.hero.startFragment, R.id.tvSSID));
            // stopped with the screen off, the receiver stays until the page is destroyed
            shadowOf((PowerManager) host.hero.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        }
        // Checked after AppHost.close, which must take the page far enough down to unregister the
        // receiver that stopping with the screen off left in place.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(changed));
    }

    /**
     * The arguments are the detailed state, type TYPE_WIFI, subtype 0, availability true and the
     * coarse state; the extra goes under EXTRA_NETWORK_INFO, where a receiver of this action
     * looks.
     */
    private static Intent networkChanged(NetworkInfo.DetailedState detail, NetworkInfo.State state) {
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }
}
