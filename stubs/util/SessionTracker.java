// Stand-in for the analytics session start: no analytics service runs here.
package util;

public class SessionTracker {

    public static void beginSession() {
    }
}
