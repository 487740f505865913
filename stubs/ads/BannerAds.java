// Stand-in for one of the app's ad-wrapper objects, only handed on between the others: no ad network
// runs here.
package ads;

public class BannerAds {

    private static final BannerAds INSTANCE = new BannerAds();

    public static BannerAds getInstance() {
        return INSTANCE;
    }
}
