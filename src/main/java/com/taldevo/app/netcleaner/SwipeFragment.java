package com.taldevo.app.netcleaner;

import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns the raw touches of a listened view into a left swipe, a right swipe or a tap. Subclasses
 * override the hooks.
 */
public class SwipeFragment extends Fragment implements View.OnTouchListener {

    protected float downX = 0;
    protected boolean tracking = false;
    protected float downY = 0;

    protected boolean handleTouchUp(MotionEvent event) {
        boolean swipe = false;
        float x = event.getX();
        float y = event.getY();
        float dx = x - downX;
        float dy = Math.abs(y - downY);
        float adx = Math.abs(dx);
        swipe = handleSwipe(dx, adx, dy);
        return swipe;
    }

    protected boolean handleSwipe(float dx, float adx, float dy) {
        boolean swipe;
        // a wide horizontal move with little vertical drift counts as a swipe
        swipe = dy < 100 && adx > 100;
        // Distances come from getX and getY. For example, dx 150 and dy 40 is a right swipe, and
        // dx -150 is a left swipe.
        if (swipe) {
            if (dx > 0) {
                onSwipeRight();
            } else {
                onSwipeLeft();
            }
        }
        else {
            // Both axes must be under 10 for a tap. For example, dx 5 with dy 5 taps, while dx 60
            // with dy 5 does nothing.
            if (adx < 10 && dy < 10) {
                onTap();
            }
        }
        return swipe;
    }

    protected void onTap() {
    }

    protected void onSwipeLeft() {
    }

    protected void onSwipeRight() {
    }

    protected void listenTouch(View view) {
        view.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean used = false;
        // A move can also start tracking, so a gesture whose down went elsewhere takes its origin
        // from its first move. Later moves never reset that origin; a down always does, since the
        // gesture before it may have been cancelled without an up.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE || event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (!tracking || event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                tracking = true;
                downX = event.getX();
                downY = event.getY();
                used = true;
            }
        } else {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (tracking) {
                    tracking = false;
                    used = handleTouchUp(event);
                }
            }
        }
        // True only for the event that started tracking, or for an up that made a swipe.
        return used;
    }
}
