// Stand-in for the cached native / promo ad: no ad is ever filled here, so none is cached.
package support;

public class NativeAdCache {

    public static Object getAd() {
        return null;
    }
}
