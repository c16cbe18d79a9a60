/*
 * Feeds hand-made MotionEvents straight into a SwipeFragment's onTouch, with a null view, and
 * records which of its three callbacks fire, so one assertion on the list checks every gesture in
 * order.
 */
package com.taldevo.app.netcleaner;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** How a gesture becomes a swipe, a tap or nothing. */
@RunWith(RobolectricTestRunner.class)
public class SwipeFragmentTest {
    private final List<String> gestures = new ArrayList<>();
    private final SwipeFragment fragment = new SwipeFragment() {
        @Override
        protected void onTap() {
            gestures.add("tap");
        }

        @Override
        protected void onSwipeLeft() {
            gestures.add("left");
        }

        @Override
        protected void onSwipeRight() {
            gestures.add("right");
        }
    };

    private void touch(int action, float x, float y) {
        fragment.onTouch(null, MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void gesture(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    @Test
    public void wideFlatMovesSwipeAndSmallOnesTap() {
        // Traced against the expected list: 150 left and 40 down is left, 150 right and 40 up is
        // right, 150 across with 120 down is nothing, a 5 by 4 move is a tap, 60 across is too
        // short to swipe and too long to tap, and 50 straight down is nothing.
        gesture(300, 100, 150, 140);
        gesture(100, 100, 250, 60);
        gesture(100, 100, 250, 220);
        gesture(100, 100, 105, 104);
        gesture(100, 100, 160, 105);
        gesture(100, 100, 100, 150);
        // a gesture whose down went elsewhere starts at its first move
        touch(MotionEvent.ACTION_CANCEL, 0, 100);
        touch(MotionEvent.ACTION_MOVE, 300, 100);
        touch(MotionEvent.ACTION_MOVE, 200, 100);
        // From 300 at the first move to 100 here is 200 leftward, so left.
        touch(MotionEvent.ACTION_UP, 100, 100);
        // a cancelled gesture leaves no origin behind for the next one
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_CANCEL, 100, 100);
        gesture(400, 100, 250, 100);
        assertEquals("[left, right, tap, left, left]", gestures.toString());
    }
}
