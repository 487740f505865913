// Stand-in for one of the app's ad-wrapper objects, only handed on between the others: no ad network
// runs here.
package managers;

public class AdHelper {

    private static final AdHelper INSTANCE = new AdHelper();

    public static AdHelper getInstance() {
        return INSTANCE;
    }
}
