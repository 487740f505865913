package util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns flings on a view into swipe callbacks (SwipeGestureDetector, SwipeTouchListener,
 * SwipeListener, SwipeGestureListener). A swipe to the left is "next", to the right "previous";
 * up and down are the readers' own.
 * Touches are watched, not consumed, so taps still reach the view.
 */
public abstract class SwipeGestureDetector implements View.OnTouchListener {

    private static final int MIN_DISTANCE = 100;
    private static final int MIN_VELOCITY = 100;

    private final GestureDetector detector;

    public SwipeGestureDetector(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                if (start == null || end == null) return false;
                float dx = end.getX() - start.getX();
                float dy = end.getY() - start.getY();
                if (Math.abs(dy) > Math.abs(dx)) {
                    if (Math.abs(dy) < MIN_DISTANCE || Math.abs(velocityY) < MIN_VELOCITY) return false;
                    if (dy < 0) onSwipeUp();
                    else onSwipeDown();
                    return true;
                }
                if (Math.abs(dx) < MIN_DISTANCE || Math.abs(velocityX) < MIN_VELOCITY) {
                    return false;
                }
                if (dx < 0) onSwipeLeft();
                else onSwipeRight();
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        detector.onTouchEvent(event);
        return false;
    }

    public void onSwipeLeft() {
        onSwipeNext();
    }

    public void onSwipeRight() {
        onSwipePrevious();
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    public void onSwipeNext() {
    }

    public void onSwipePrevious() {
    }
}
