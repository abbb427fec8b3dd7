/*
 * Passes every touch on a view to a GestureDetector and turns its callbacks into four hooks that
 * do nothing until a subclass overrides them. onTouch always returns false, so the view still
 * receives the same events for scrolling and item clicks. onStartClick fires on every down, onTap
 * on a single tap up, and a fast mostly horizontal fling picks a swipe direction.
 */
package selsatec.audio;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports swipes and taps on a view and leaves the events to the view itself (scrolling, item
 * clicks). A fling to the left is onSwipeLeft, to the right onSwipeRight.
 */
public class GestureTouchListener implements View.OnTouchListener {

    private static final int SWIPE_DISTANCE = 120, SWIPE_VELOCITY = 100;
    private final GestureDetector gestureDetector;

    public GestureTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // This runs at the start of every touch, before it is known whether the touch
                // becomes a tap or a swipe.
                onStartClick();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap();
                return false;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                float distanceX = end.getX() - start.getX();
                // A fling counts only if it is more horizontal than vertical and beats both
                // thresholds, in pixels and pixels per second. For example, 150 px right and 40 px
                // down at 500 px/s calls onSwipeRight, while 100 px fails the distance test.
                if (Math.abs(distanceX) > Math.abs(end.getY() - start.getY())
                        && Math.abs(distanceX) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY) {
                    if (distanceX > 0)
                        onSwipeRight();
                    else
                        onSwipeLeft();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's own result is ignored so the touch is never consumed here.
        gestureDetector.onTouchEvent(event);
        return false;
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onTap() {
    }

    public void onStartClick() {
    }
}
