/*
 * Starts the app as a device would. It clears the address store's singleton, opens a PlcStandIn
 * server on the loopback interface at the app's client port, launches the manifest's launcher
 * activity, then builds HeroActivity from the intent that activity started. Tests advance the main
 * looper in 100 ms steps through run and waitFor, and each step also pauses briefly in real time
 * so the app's socket threads can exchange frames. The other helpers tap, press and read views on
 * a page, and close tears the activity down before shutting the server.
 */
package com.taldevo.app.netcleaner;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldevo.app.netcleaner.model.IpAddressStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import standin.PlcStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its host would: the PLC stand-in on the app's port, the launcher activity from
 * the manifest and the activity that it starts, and the main looper's messages as time passes.
 */
public class AppHost implements AutoCloseable {
    public final PlcStandIn plc;
    public final ActivityController<HeroActivity> controller;
    public final HeroActivity hero;

    public AppHost() throws Exception {
        this(PlcStandIn.loadState(PlcStandIn.STATE_FILE));
    }

    public AppHost(Properties state) throws Exception {
        resetStore();
        Application app = RuntimeEnvironment.getApplication();
        plc = new PlcStandIn(InetAddress.getLoopbackAddress(), app.getResources().getInteger(R.integer.client_port), state);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the manifest's launch intent, so this step follows
        // whatever activity the manifest names.
        Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        // Builds HeroActivity from the exact intent the launcher activity started, so any extras
        // it carries reach it.
        controller = Robolectric.buildActivity(HeroActivity.class, shadowOf(splash).getNextStartedActivityForResult().intent).setup();
        hero = controller.get();
        // One step lets the first posted messages run before a test looks at the activity.
        run(100);
    }

    /** The store keeps the first context it is given for the process: let it take this test's. */
    public static void resetStore() throws Exception {
        // Depends on the static field being named instance; if it is renamed, getDeclaredField
        // throws NoSuchFieldException and every AppHost fails to start.
        Field instance = IpAddressStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Lets ms of the app's time pass, with real time for the socket threads between steps. */
    public void run(long ms) {
        // Counts 100 ms steps, rounding up: 250 gives three steps, or 300 ms of looper time, and 0
        // gives none.
        for (long t = 0; t < ms; t += 100) {
            step();
        }
    }

    /** Lets time pass until the condition holds; fails after ten seconds of real time. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before each step, so one that already holds returns without
        // advancing time. The deadline is wall-clock, so a slow machine gets fewer steps.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            step();
        }
    }

    private void step() {
        // Runs every main-looper message that falls due within the next 100 ms of simulated time,
        // including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        SleepUtil.sleep(10);
    }

    /** Taps Connect and waits until the device's name has been read. */
    public void connect() {
        hero.startFragment.rootView.findViewById(R.id.bConnect).performClick();
        // Being connected is not enough on its own: the status has text only once the device's
        // name has come back, and later assertions on the name rely on it.
        waitFor("the device's name", () -> hero.isConnected() && hero.getStatus().hasText());
    }

    public String text(LedBlinkFragment page, int id) {
        return ((TextView) page.rootView.findViewById(id)).getText().toString();
    }

    public boolean selected(LedBlinkFragment page, int id) {
        return page.rootView.findViewById(id).isSelected();
    }

    /** Presses a button that acts while it is held, lets time pass, and releases it. */
    public void press(LedBlinkFragment page, int id, Runnable whilePressed) {
        View button = page.rootView.findViewById(id);
        // Both events carry time 0 and position 0,0, and the runnable runs between them, so it
        // sees the button held.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        whilePressed.run();
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Whether a text view in the window shows the text, as a message does. */
    public boolean shows(String text) {
        // Only the activity's own decor view is walked, so text in a dialog's separate window is
        // not found.
        return shows(hero.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        // isShown also requires every ancestor to be visible and the view to be attached, so a
        // hidden message does not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void close() {
        // The activity is finished first and given two steps so its teardown messages run while
        // the server is still open; the server is closed last.
        controller.pause().stop().destroy();
        run(200);
        plc.close();
    }
}
