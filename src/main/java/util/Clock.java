/*
 * Gives the wall-clock time in milliseconds since the epoch through one static call.
 */
package util;

/** The time a chapter load started (helpers.LoadTracker.current()). */
public final class Clock {

    private Clock() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }
}
