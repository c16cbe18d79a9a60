/*
 * Base page for a swipeable screen that reaches its activity through a FragmentHost given to
 * setHost. Swipes page through the host, and touches on views using touchListener call the
 * subclass's applyTouchState with the host's PlcManager. refreshStatus drives the PLC LED and
 * text. While the host's status reports disabled, the ledWifi view can blink, and each animation
 * repeat rechecks the status to stop once it is enabled. onDetach stops any blink and clears the
 * host, after which the host-guarded callbacks do nothing.
 */
package com.taldevo.app.netcleaner;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.taldevo.app.netcleaner.model.DeviceBase;
import com.taldevo.app.netcleaner.model.PlcManager;
import com.taldevo.app.netcleaner.model.VesselStatus;

public abstract class LedBlinkFragment extends SwipeFragment {

    public static final String ZERO_TEXT =      "0";
    public static final String EMPTY_TEXT =     "";

    protected View rootView = null;
    protected FragmentHost host = null;
    /**
     * Non-null only while a blink runs: startLedBlink checks it so a second call does not start a
     * second animator, and stopLedBlink cancels it and sets it back to null.
     */
    protected ObjectAnimator ledAnimator = null;

    protected void resetHost() {
        host = null;
    }

    protected void startLedBlink(final View view) {
        if (ledAnimator == null) {
            Button button = (Button)view.findViewById(R.id.ledWifi);
            // Alpha goes from 0 to 1 over 1000 ms and restarts at 0 forever, so the LED fades in
            // once a second until stopLedBlink cancels it.
            ledAnimator = ObjectAnimator.ofFloat(button, "alpha", 0f, 1f);
            ledAnimator.setDuration(1000);
            ledAnimator.setRepeatCount(ValueAnimator.INFINITE);
            ledAnimator.setRepeatMode(ValueAnimator.RESTART);
            ledAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationRepeat(Animator animation) {
                    Button button = (Button) view.findViewById(R.id.ledWifi);
                    // The host is cleared in onDetach, which stops the animation itself.
                    if (host != null) {
                        DeviceBase device = host.getStatus();
                        if (device != null) {
                            // stop blinking as soon as the device reports enabled again
                            if (device.isEnabled()) {
                                stopLedBlink(view);
                            }
                        }
                    }
                }
            });
            ledAnimator.start();
        }
    }

    /**
     * Sets the button's selected state and picks textOn or textOff to match; both are string
     * resource ids passed to setText(int).
     */
    protected void setToggleText(View view, int buttonId, int textOn, int textOff, boolean selected) {
        Button button = (Button) view.findViewById(buttonId);
        button.setSelected(selected);
        if (selected) {
            button.setText(textOn);
        }
        else {
            button.setText(textOff);
        }
    }


    protected void setTextById(View view, int id, String text) {
        TextView tv = (TextView)view.findViewById(id);
        if (tv != null) {
            tv.setText(text);
        }
    }

    protected void setSelectedById(View view, int id, boolean selected) {
        View icon = view.findViewById(id);
        icon.setSelected(selected);
    }

    /**
     * Called with active true when a touch goes down, with false when it lifts or is cancelled,
     * and with false by DelayTask after its pause.
     */
    protected abstract void applyTouchState(View view, PlcManager device, boolean active);

    /**
     * On down, the active state is applied before the view is marked pressed. On up, or when the
     * gesture is cancelled, the order is reversed.
     */
    protected View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public synchronized boolean onTouch(View v, MotionEvent event) {

            if (host != null) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        applyTouchState(v, host.getDevice(), true);
                        v.setPressed(true);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        v.setPressed(false);
                        applyTouchState(v, host.getDevice(), false);
                        break;
                    }
                }
            }
            // Returning true consumes every event, with or without a host, so this view keeps
            // receiving the rest of each gesture and its own onTouchEvent is not called.
            return true;
        }
    };

    /**
     * Sleeps 70 ms on a background thread, then clears the touch state of the first view passed to
     * execute on the UI thread; execute must be given at least one view.
     */
    class DelayTask extends AsyncTask<View, Integer, Void> {

        View view = null;

        protected Void pause(View... views) {
            view = views[0];
            SleepUtil.sleep(70L);
            return null;
        }

        protected void onPauseFinished(Void nothing) {
            // onPostExecute already runs on the UI thread, where runOnUiThread runs the action at
            // once; getActivity() must still be non-null at that point.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applyTouchState(view, host.getDevice(), false);
                    view = null;
                }
            });
        }

        @Override
        protected Void doInBackground(View... params) {
            return pause(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onPauseFinished(result);
        }
    }

    /**
     * Without a device or status the LED is deselected and the text empty. With a status, the LED
     * is selected only if it is ready and on and the PLC is enabled, while the text needs just
     * status enabled and PLC enabled, so an enabled status with the pump bit off shows text with
     * the LED off.
     */
    protected void refreshStatus(PlcManager device, View rootView) {
        if (rootView != null) {
            VesselStatus status = null;
            boolean skip = true;
            if (device != null) {
                status = device.getPlc();
            }
            if (status != null) {

                skip = !status.isReadyAndOn() || !device.isPlcEnabled();
            }
            setSelectedById(rootView, R.id.ledWifi, !skip);
            String text = EMPTY_TEXT;
            if (status != null && status.isEnabled() && device.isPlcEnabled()) {
                text = status.getText();
            }
            setTextById(rootView, R.id.tvPLC, text);
        }
    }

    public void setHost(final FragmentHost host) {
        this.host = host;
    }

    /**
     * A left swipe shows the host's next page and a right swipe its previous one. Both do
     * nothing without a host.
     */
    @Override
    protected void onSwipeLeft() {
        if (host != null) {
            host.showNextPage(this);
        }
    }

    /**
     * Works with or without a running blink: after cancelling, the LED is forced visible and fully
     * opaque so it does not stay at whatever alpha the fade had reached.
     */
    protected void stopLedBlink(View view) {
        if (ledAnimator != null) {
            ledAnimator.cancel();
            ledAnimator = null;
        }
        View ledView = view.findViewById(R.id.ledWifi);
        if (ledView != null) {
            ledView.setVisibility(View.VISIBLE);
            ledView.setAlpha(1);
        }
    }

    /**
     * Unselected starts the blink and selected ends it; starting while already blinking keeps the
     * running animator.
     */
    protected void setToggleAndBlink(View view, int buttonId, boolean selected) {
        Button button = (Button) view.findViewById(buttonId);
        button.setSelected(selected);
        if (!selected) {
            startLedBlink(view);
        }
        else {
            stopLedBlink(view);
        }
    }

    @Override
    protected void onSwipeRight() {
        if (host != null) {
            host.showPreviousPage(this);
        }
    }

    protected void resetLedView() {
        stopLedBlink(rootView);
    }

    /**
     * The LED is reset before the host is cleared; once host is null, the repeat listener and
     * touch listener ignore their events.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (rootView != null) {
            resetLedView();
        }
        resetHost();
    }

    public void refresh() {}

}
