// Stand-in for the cached app-open ad: no ad is ever filled here, so none is cached.
package support;

public class OpenAdCache {

    public static Object getAd() {
        return null;
    }
}
