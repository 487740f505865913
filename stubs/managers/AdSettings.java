// Stand-in for one of the app's ad-wrapper objects, only handed on between the others: no ad network
// runs here.
package managers;

public class AdSettings {

    private static final AdSettings INSTANCE = new AdSettings();

    public static AdSettings getInstance() {
        return INSTANCE;
    }
}
