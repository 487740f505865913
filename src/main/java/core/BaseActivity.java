/*
 * Sets up the state each screen subclass shares. In onCreate it stores the activity and
 * application contexts and opens two SharedPreferences stores: the private PREFS_NAME file and the
 * default preferences. Helper objects are fixed when the activity object is built: one UiHelper
 * from UiHelper.of(this), plus the static wderraMisera instances of the other util classes. They
 * therefore exist before onCreate, unlike the contexts and stores. The list, search box and some
 * preference fields start null, left for subclasses to assign.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

/**
 * The one base activity of every screen. The screens were written against several copies of it
 * (app, base, common, core, j3, w2), each naming the same helpers differently; those names stand
 * here side by side and point at the same objects.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** The app's own preferences file, the one PrevalAltare reads. */
    public static final String PREFS_NAME = "oqueriaEnsenar";

    /**
     * context and appContext are null until onCreate, so subclass field initialisers and
     * constructors cannot use them.
     */
    public Context context;
    public Context appContext;
    public SharedPreferences prefs;
    protected SharedPreferences preferences;
    protected SharedPreferences defaultPrefs;
    /**
     * utils is obtained while the object is constructed, before onCreate. Every UiHelper field
     * below holds this same reference, so state changed through one name shows through all.
     */
    public final util.UiHelper utils = util.UiHelper.of(this);
    protected final util.UiHelper helper = utils;
    /**
     * The DeviceInfo names all hold this reference, as the Analytics, BibleRepository, AppUtils
     * and ShortcutHelper names hold theirs. Being static, these objects are shared by every
     * activity.
     */
    protected final util.DeviceInfo deviceInfo = util.DeviceInfo.wderraMisera;
    protected final util.DeviceInfo device = deviceInfo;
    protected final util.DeviceInfo connectivity = deviceInfo;
    protected final util.DeviceInfo status = deviceInfo;
    protected final util.UiHelper navigator = utils;
    public final util.Analytics analytics = util.Analytics.wderraMisera;
    protected final util.Analytics tracker = analytics;
    protected final util.Analytics logger = analytics;
    protected final util.UiHelper tools = utils;
    public final util.UiHelper uiHelper = utils;
    protected final util.UiHelper checks = utils;
    protected final util.UiHelper appHelper = utils;
    protected final util.UiHelper dataHelper = utils;
    public final util.UiHelper appUtil = utils;
    protected final util.UiHelper rateHelper = utils;
    protected final util.UiHelper syncer = utils;
    protected final util.UiHelper adRouter = utils;
    protected final util.BibleRepository dataSource = util.BibleRepository.wderraMisera;
    /**
     * repository and database are not final. Reassigning one in a screen leaves dataSource and the
     * other aliases pointing at the old object.
     */
    protected util.BibleRepository repository = dataSource;
    protected util.BibleRepository database = dataSource;
    protected final util.UiHelper appConfig = utils;
    protected final util.UiHelper imageHelper = utils;
    protected final util.UiHelper shareHelper = utils;
    protected final util.UiHelper sessionHelper = utils;
    protected final util.UiHelper adHelper = utils;
    /** The verse list of the screens that show one in a ListView; the screen assigns it. */
    protected android.widget.ListView listView;
    protected final util.BibleRepository dataLoader = dataSource;
    protected final util.BibleRepository bibleData = dataSource;
    protected final util.AppUtils prefsHelper = util.AppUtils.wderraMisera;
    protected final util.UiHelper features = utils;
    protected final util.BibleRepository bookRepository = dataSource;
    protected final util.BibleRepository bookDatabase = dataSource;
    protected final util.ShortcutHelper shortcutHelper = util.ShortcutHelper.wderraMisera;
    protected final util.ShortcutHelper modeManager = shortcutHelper;
    /** The default preferences, for the screens that read them lazily; the screen assigns it. */
    protected SharedPreferences prefManager;
    protected final android.app.Activity activity = this;
    /** The search box of the screens that have one; the screen assigns it. */
    public android.widget.AutoCompleteTextView searchInput;
    /**
     * appKey is a third name for the application context, set with appContext in onCreate.
     */
    protected Context appKey;
    /** The list of the screens that show one in a RecyclerView; the screen assigns it. */
    protected androidx.recyclerview.widget.RecyclerView recyclerView;
    /** The default preferences under the search screen's name; the screen assigns it. */
    protected SharedPreferences defaultPreferences;
    /** The verse cards' names: appUtils / imageUtils (UiHelper), deviceUtils / deviceChecks (DeviceInfo). */
    protected final util.UiHelper appUtils = utils;
    protected final util.UiHelper imageUtils = utils;
    protected final util.DeviceInfo deviceUtils = deviceInfo;
    protected final util.DeviceInfo deviceChecks = deviceInfo;
    /** The favourites, notes and highlights lists' names; their search boxes are the screen's to assign. */
    protected android.widget.AutoCompleteTextView searchView;
    protected android.widget.AutoCompleteTextView searchBox;
    protected final Context activityContext = this;
    protected final util.UiHelper settings = utils;
    protected final util.UiHelper uiUtils = utils;
    protected final util.UiHelper appChecks = utils;
    protected final util.UiHelper themeHelper = utils;
    protected final util.UiHelper imageStyle = utils;
    protected final util.UiHelper config = utils;
    protected final util.UiHelper displaySettings = utils;
    protected final util.BibleRepository dataManager = dataSource;
    protected final util.BibleRepository dataStore = dataSource;
    /** The default preferences under the highlights screen's name; the screen assigns it. */
    protected SharedPreferences preferenceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first. Subclasses should call super.onCreate before reading context,
        // prefs or defaultPrefs, which are set only here.
        super.onCreate(savedInstanceState);
        context = this;
        appContext = getApplicationContext();
        appKey = appContext;
        // prefs and preferences are one private store named PREFS_NAME, and defaultPrefs is the
        // separate default store. prefManager, defaultPreferences and preferenceManager are left
        // for the screen to fill.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        preferences = prefs;
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /** Window features asked for before the content is set (1 = no title). */
    protected void setupTheme(int feature) {
        // The support library accepts window features only before the content view is set, so call
        // this before setContentView.
        supportRequestWindowFeature(feature);
    }

    /** The activity the lists' adapters are built with. */
    protected AppCompatActivity getHost() {
        // getHost and the context getters below return this activity itself; getAppContext is the
        // exception.
        return this;
    }

    protected Context getAdapterContext() {
        return this;
    }

    protected Context getActivityContext() {
        return this;
    }

    protected Context getAppContext() {
        // Returns null if called before onCreate has run.
        return appContext;
    }

    /** The lists' names for the context their adapters are built with. */
    protected Context themedContext() {
        return this;
    }

    protected Context getThemeContext() {
        return this;
    }

    protected Context resolveContext() {
        return this;
    }

    protected androidx.activity.OnBackPressedDispatcher getBackDispatcher() {
        // Returns the dispatcher AppCompatActivity provides, for screens that add back callbacks.
        return getOnBackPressedDispatcher();
    }
}
