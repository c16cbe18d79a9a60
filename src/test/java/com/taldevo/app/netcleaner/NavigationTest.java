/*
 * Checks page navigation and the Settings address screen against a running app. swipe sends a raw
 * down and up pair across the current page, low enough to miss its buttons, then lets half a
 * second pass; open and type click a preference's row and fill in its dialog. The first test moves
 * through swipes, the forward, home and settings items and Back, and checks that a page reached
 * before connecting falls back to start on pause and resume. The second refuses a malformed
 * address, keeps a valid one and connects to a second PLC there, then picks the first device again
 * by its saved name.
 */
package com.taldevo.app.netcleaner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.taldevo.app.netcleaner.model.IpAddressStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.util.Properties;

import standin.PlcStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private static void swipe(AppHost host, float fromX, float toX) {
        View page = ((LedBlinkFragment) host.hero.currentFragment).rootView;
        // low on the page, below its buttons
        float y = page.getHeight() - 10;
        // The up comes 50 ms after the down at the same height, so only the horizontal distance
        // makes the swipe: 300 to 50 moves forward, and 50 to 300 moves back.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, y, 0));
        host.run(500);
    }

    /** Swipes, the forward item, back and up, settings, and the fall-back to start. */
    @Test
    public void pagesFollowSwipesItemsBackAndUp() throws Exception {
        try (AppHost host = new AppHost()) {
            HeroActivity hero = host.hero;
            // Not yet connected: the swipe still shows Control, but pausing and resuming returns
            // to start.
            swipe(host, 300, 50);
            assertSame(hero.controlFragment, hero.currentFragment);
            host.controller.pause().resume();
            assertSame(hero.startFragment, hero.currentFragment);

            host.connect();
            shadowOf(hero).clickMenuItem(R.id.action_forward);
            assertSame(hero.controlFragment, hero.currentFragment);
            swipe(host, 300, 50);
            assertSame(hero.programFragment, hero.currentFragment);
            swipe(host, 50, 300);
            assertSame(hero.controlFragment, hero.currentFragment);
            // Back from Control returns to start, not to the page visited before it.
            hero.onBackPressed();
            assertSame(hero.startFragment, hero.currentFragment);
            shadowOf(hero).clickMenuItem(R.id.action_forward);
            // Up from Control also lands on start.
            shadowOf(hero).clickMenuItem(android.R.id.home);
            assertSame(hero.startFragment, hero.currentFragment);
            shadowOf(hero).clickMenuItem(R.id.action_settings);
            assertSame(hero.settingsFragment, hero.currentFragment);
            hero.onBackPressed();
            assertSame(hero.startFragment, hero.currentFragment);
        }
    }

    private static Dialog open(AppHost host, String key) {
        ListView list = host.hero.settingsFragment.getView().findViewById(android.R.id.list);
        Preference preference = host.hero.settingsFragment.findPreference(key);
        // The preference's order is used as its row in the list, which holds only while the
        // screen's rows follow that order.
        int position = preference.getOrder();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return ShadowDialog.getLatestDialog();
    }

    private static void type(AppHost host, String address) {
        AlertDialog dialog = (AlertDialog) open(host, "pref_ip_address");
        ((EditTextPreference) host.hero.settingsFragment.findPreference("pref_ip_address")).getEditText().setText(address);
        // The positive button commits the text, and one step follows so any work it posts runs
        // before the store is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
    }

    /** A bad address is refused, a good one is kept and used, a saved name sets the address. */
    @Test
    public void settingsCheckAndSetTheAddress() throws Exception {
        Properties second = PlcStandIn.loadState(PlcStandIn.STATE_FILE);
        // A copy of the PLC state with another device name, for the second PLC started later at
        // the new address.
        second.setProperty("name", "SECOND02");
        try (AppHost host = new AppHost()) {
            host.connect();
            // Tapping Connect again while connected disconnects before Settings is opened.
            host.hero.startFragment.rootView.findViewById(R.id.bConnect).performClick();
            host.run(500);
            shadowOf(host.hero).clickMenuItem(R.id.action_settings);
            host.run(500);
            IpAddressStore store = IpAddressStore.getInstance(host.hero);

            // The first octet is over 255, so the stored current address stays the loopback
            // address.
            type(host, "300.1.2.3");
            assertEquals("127.0.0.1", store.loadCurrentIp());
            type(host, "127.0.0.2");
            assertEquals("127.0.0.2", store.loadCurrentIp());

            // The first server closes and a second serves the same port on the new address; the
            // name read after connecting shows the app followed the address.
            host.plc.close();
            int port = host.hero.getResources().getInteger(R.integer.client_port);
            try (PlcStandIn other = new PlcStandIn(InetAddress.getByName("127.0.0.2"), port, second)) {
                host.hero.onBackPressed();
                host.connect();
                assertEquals("SECOND02", host.text(host.hero.startFragment, R.id.tvPLC));
            }

            ListPreference names = (ListPreference) host.hero.settingsFragment.findPreference("pref_ip_address_select");
            // Both names now appear, one saved for each device that was reached.
            assertEquals(2, names.getEntries().length);
            AlertDialog choice = (AlertDialog) open(host, "pref_ip_address_select");
            int cleaner = names.findIndexOfValue("CLEANER7");
            ListView items = choice.getListView();
            // Picks the first device's row by the index of its name among the values.
            items.performItemClick(items.getAdapter().getView(cleaner, null, items), cleaner, cleaner);
            // the dismiss that the list posts to the dialog's window
            choice.dismiss();
            host.run(100);
            // Choosing a saved name sets both the stored current address and the text the address
            // field shows.
            assertEquals("127.0.0.1", store.loadCurrentIp());
            assertEquals("127.0.0.1", ((EditTextPreference) host.hero.settingsFragment.findPreference("pref_ip_address")).getText());
        }
    }
}
