// Stand-in for the cached app-open ad: no ad is ever filled here, so none is cached.
package helpers;

public class LoaderState {

    public static Object current() {
        return null;
    }
}
