// Stand-in for the cached exit interstitial: no ad is ever filled here, so none is cached.
package helpers;

public class InterstitialState {

    public static Object current() {
        return null;
    }
}
