// Stand-in for one of the app's ad-wrapper objects, only handed on between the others: no ad network
// runs here.
package ads;

public class NativeAds {

    private static final NativeAds INSTANCE = new NativeAds();

    public static NativeAds getInstance() {
        return INSTANCE;
    }
}
