/*
 * Feeds every touch of the view it listens on to a GestureDetector and turns a long, fast enough
 * fling into swipe callbacks, which subclasses override (left/right/up/down or next/previous).
 * Some RecyclerViews have rows that take their own touches. For those, the static ROWS interceptor
 * records the down and the first sideways move of each gesture, because the list's listener then
 * sees the gesture only from the middle. onTouch replays those two events into the detector. Only
 * a horizontal fling makes onTouch return true, and the view then gets a cancel instead of the
 * release.
 */
package util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns flings on a view into swipe callbacks (SwipeGestureDetector, SwipeTouchListener,
 * SwipeListener, SwipeGestureListener). A swipe to the left is "next", to the right "previous";
 * up and down are the readers' own.
 * Touches are watched, not consumed, so taps still reach the view; only a sideways swipe is taken
 * from it, so the row under the finger is not clicked.
 */
public abstract class SwipeGestureDetector implements View.OnTouchListener {

    /**
     * The distance is in raw pixels and the velocity in pixels per second, neither scaled for
     * screen density.
     */
    private static final int MIN_DISTANCE = 100;
    private static final int MIN_VELOCITY = 100;

    private final GestureDetector detector;

    /** The down of the last touch on a RecyclerView, and the move on which ROWS took it from a row. */
    private static MotionEvent rowDown, rowMove;
    /** The down time of the last touch this detector saw, and the view it was on. */
    private long downTime = -1;
    /**
     * Set on every touch so that onSingleTapUp knows which view the tap was on.
     */
    private View touched;

    /**
     * Rows that take their own clicks keep the touch from the list's own listener: a sideways drag
     * over them is taken from the row (it gets a cancel, not a click) and goes on to the list.
     */
    private static final RecyclerView.OnItemTouchListener ROWS = new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView list, MotionEvent event) {
            // rowDown and rowMove are static, shared by every detector and every watched list.
            // Each new down replaces them: a copy of the down is kept, because the passed event
            // may be reused, and the previous move is forgotten. The row keeps the touch.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                rowDown = MotionEvent.obtain(event);
                rowMove = null;
                return false;
            }
            // Without a recorded down dx is 0. The test below then ends before rowDown is read,
            // and the row keeps the touch.
            float dx = rowDown == null ? 0 : Math.abs(event.getX() - rowDown.getX());
            // The list takes the gesture only on a move that has gone past the touch slop sideways
            // and further sideways than vertically. With a slop of 16 px, 40 px right and 10 px
            // down is taken, while 40 px right and 50 px down is not.
            if (event.getActionMasked() != MotionEvent.ACTION_MOVE || dx <= ViewConfiguration.get(list.getContext()).getScaledTouchSlop()
                    || dx <= Math.abs(event.getY() - rowDown.getY())) {
                return false;
            }
            // Returning true makes the RecyclerView cancel the row's touch and handle the rest
            // itself. This copied move is what onTouch replays after the down.
            rowMove = MotionEvent.obtain(event);
            return true;
        }
    };

    public SwipeGestureDetector(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            /** A ListView's rows leave the touch to the list (adapter.VerseAdapter): a tap clicks the row under it. */
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // Rows of a ListView don't take the touch, so a tap is turned into a click here. A
                // clickable row handles its own clicks and is left alone.
                if (touched instanceof AbsListView) {
                    AbsListView list = (AbsListView) touched;
                    // A tap outside any row gives INVALID_POSITION (-1), which yields a negative
                    // child index, so getChildAt returns null.
                    View row = list.getChildAt(list.pointToPosition((int) event.getX(), (int) event.getY()) - list.getFirstVisiblePosition());
                    if (row != null && !row.isClickable()) row.performClick();
                }
                // false keeps a tap from making onTouch consume the event.
                return false;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                if (start == null || end == null) return false;
                float dx = end.getX() - start.getX();
                float dy = end.getY() - start.getY();
                // The larger movement decides the direction: dy = 150 with dx = 120 is vertical.
                if (Math.abs(dy) > Math.abs(dx)) {
                    if (Math.abs(dy) < MIN_DISTANCE || Math.abs(velocityY) < MIN_VELOCITY) return false;
                    if (dy < 0) onSwipeUp();
                    else onSwipeDown();
                    // The release stays the list's, so it still scrolls on.
                    return false;
                }
                // dx = -180 with velocityX = -900 passes both minimums. dx < 0 then calls
                // onSwipeLeft, which calls onSwipeNext by default.
                if (Math.abs(dx) < MIN_DISTANCE || Math.abs(velocityX) < MIN_VELOCITY) {
                    return false;
                }
                if (dx < 0) onSwipeLeft();
                else onSwipeRight();
                // This is the only true result of the listener, so it alone makes onTouch consume
                // the event and cancel the view's touch.
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // A touch the list took from a row comes without its start.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN && event.getDownTime() != downTime && rowDown != null
                && rowDown.getDownTime() == event.getDownTime()) {
            // The replay runs only when this detector has not seen a down for the gesture (its
            // downTime differs) and the recorded row down has the same down time. The detector
            // then gets a full sequence, once per gesture.
            detector.onTouchEvent(rowDown);
            if (rowMove != null) detector.onTouchEvent(rowMove);
        }
        // Recorded after the replay so that later events of the same gesture don't replay again.
        downTime = event.getDownTime();
        touched = view;
        if (!detector.onTouchEvent(event)) return false;
        // A sideways swipe: the list gets a cancel instead of the release, so no row is clicked.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        // The cancel goes straight to the view's own onTouchEvent, so a pressed row or pending
        // click is dropped. The copy is recycled because it was obtained here.
        view.onTouchEvent(cancel);
        cancel.recycle();
        return true;
    }

    /** Called by the adapters of rows with their own clicks, as they join a list. */
    public static void watchRows(RecyclerView list) {
        // Removing first keeps ROWS from being added twice when an adapter joins the same list
        // again.
        list.removeOnItemTouchListener(ROWS);
        list.addOnItemTouchListener(ROWS);
    }

    /**
     * The default mapping sends left to next and right to previous. Subclasses may override either
     * level.
     */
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
