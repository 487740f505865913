/*
 * Gathers the helpers the app's screens call for navigation, preferences, theming, views, sharing
 * and the remote config. Most of them are plain delegates under the names each screen uses. The
 * two constants differ only where a method tests this == pcompeRompie. screen and openMain build
 * class names in one of two packages, and originKey picks the extra that carries the origin, so
 * of(screen) should choose the constant that matches the calling screen. State lives in the app's
 * SharedPreferences and in static fields of PrevalAltare, not in the enum.
 */
package util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.app.ActivityManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.LayoutAnimationController;
import android.widget.EdgeEffect;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import biblia.de.estudio.reina.valera.PrevalAltare;
import biblia.de.estudio.reina.valera.R;
import core.BaseActivity;

/**
 * The base activity's UI and navigation helper (utils, helper, uiHelper, appUtils, tools, ...).
 * Each set of screens keeps its own routes: wderraMisera opens the kqidjoab screens (with
 * PosaroJerimot), pcompeRompie the sepamoshjcv ones (with LiberSinago); {@link #of} picks the
 * one of a screen.
 */
public enum UiHelper {
    wderraMisera,
    pcompeRompie;

    /**
     * Prefix of every class name built below, since setClassName needs the full name.
     */
    private static final String PACKAGE = "biblia.de.estudio.reina.valera.";

    /** The helper of the set the screen belongs to. */
    public static UiHelper of(Activity screen) {
        String name = screen.getClass().getName();
        // Any class in the sepamoshjcv package, or exactly LiberSinago, belongs to pcompeRompie.
        // Every other class, including ones outside this package, falls to wderraMisera.
        return name.startsWith(PACKAGE + "sepamoshjcv.") || name.equals(PACKAGE + "LiberSinago") ? pcompeRompie : wderraMisera;
    }

    /** This set's screen: kqidjoab.X for wderraMisera, sepamoshjcv.Y for pcompeRompie. */
    private Intent screen(Context context, String kqidjoabName, String sepamoshjcvName) {
        // wderraMisera.screen(ctx, "MandaAurora", "AbrieVienen") names
        // biblia.de.estudio.reina.valera.kqidjoab.MandaAurora. FLAG_ACTIVITY_NEW_TASK lets callers
        // start it from a non-Activity Context.
        return new Intent().setClassName(context, PACKAGE + (this == pcompeRompie ? "sepamoshjcv." + sepamoshjcvName : "kqidjoab." + kqidjoabName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** The extra that tells a screen where it was opened from. */
    private String originKey() {
        // Sender and receiver must be of the same set. A screen reading the other set's key finds
        // no origin.
        return this == pcompeRompie ? "uvalenJuvqf" : "cndgTrasp";
    }

    /** Starts the screen; an intent no app on the device takes is dropped. */
    public void launch(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Unlike the routes below that call startActivity directly, a missing target here is
            // only recorded with Crashlytics, and the caller goes on.
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void finishActivity(Activity activity) {
        activity.finish();
    }

    /** A colour of the user's theme (chosen in the settings), or the default accent. */
    public int getThemeColor(Context context, String key) {
        // Falls back to R.color.defaultAccent while the key has never been stored.
        return context.getSharedPreferences(BaseActivity.PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(key, ContextCompat.getColor(context, R.color.defaultAccent));
    }

    /** The app bar takes the theme: the accent shading into the second colour. */
    public void styleAppBar(AppBarLayout appBar, int color, int shade) {
        // A new vertical gradient on each call, with color at the top and shade at the bottom.
        appBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color, shade}));
    }

    public String formatString(Context context, int resId, String arg) {
        // arg fills the resource string's format placeholder.
        return context.getString(resId, arg);
    }

    public void showToast(Context context, String text, int duration, int gravity) {
        Toast toast = Toast.makeText(context, text, duration);
        // Gravity is applied with zero x and y offsets.
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    /** Stored records are kept as Base64 of their UTF-8 text. */
    public String encode(String text) {
        // NO_WRAP keeps the output on one line. A null text throws NullPointerException.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Called before billing starts; nothing needs setting up for it in this build. */
    public void prepare(Context context) {
    }

    public void startActivitySafely(Activity activity, Intent intent) {
        launch(activity, intent);
    }

    public void launchIntent(Activity activity, Intent intent) {
        launch(activity, intent);
    }

    public void launchActivity(Activity activity, Intent intent) {
        launch(activity, intent);
    }

    public void launchActivity(Activity activity, Class<?> screen) {
        // An explicit intent to the class, routed through launch so that a failure is only
        // recorded.
        launch(activity, new Intent(activity, screen));
    }

    public void openActivity(Activity activity, Class<?> screen) {
        launchActivity(activity, screen);
    }

    public void closeActivity(Activity activity) {
        finishActivity(activity);
    }

    /** The number in the text, or the default when there is none. */
    public int parseInt(String text, int defaultValue) {
        try {
            // Spaces around the number are trimmed, so " 42 " gives 42. "4.2", "" or null give the
            // default.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    /** The list fades in over the given time. */
    public void runLayoutAnimation(RecyclerView list, int durationMs) {
        if (list == null) return;
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(durationMs);
        // A zero delay makes all children fade together.
        list.setLayoutAnimation(new LayoutAnimationController(fade, 0f));
        // The animation runs on the list's next layout.
        list.scheduleLayoutAnimation();
    }

    public void animateView(View view, int durationMs) {
        if (view == null) return;
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(durationMs);
        // Starts from fully transparent on every call, even for a view that is already visible.
        view.startAnimation(fade);
    }

    /** Pixels to dp. */
    public int convertHeight(Activity activity, int pixels) {
        // The result is rounded: 25 px at density 2.0 is 12.5, which gives 13 dp.
        return Math.round(pixels / activity.getResources().getDisplayMetrics().density);
    }

    /** The list's overscroll glow takes the theme colour. */
    public void styleRecyclerView(RecyclerView list, int color) {
        if (list == null) return;
        // Replaces any earlier factory, so every edge effect the list creates from now on gets the
        // colour.
        list.setEdgeEffectFactory(new RecyclerView.EdgeEffectFactory() {
            @Override
            protected EdgeEffect createEdgeEffect(RecyclerView view, int direction) {
                EdgeEffect effect = new EdgeEffect(view.getContext());
                effect.setColor(color);
                return effect;
            }
        });
    }

    /**
     * A verse record stored as book|group|chapter|verse|image|chapter count|book name|text[|...]
     * (the daily verse, the verse to remember), in the order the screens read it: 0 chapter count,
     * 1 text, 2 book, 3 book name, 4 verse, 5 chapter, 6 group, 7 image. Empty when none is stored.
     */
    public ArrayList<String> loadList(Context context, String key) {
        ArrayList<String> list = new ArrayList<>();
        // split drops trailing empty fields. A record whose text is empty, or a key never stored
        // (which splits to one empty field), gives fewer than eight fields and so an empty list.
        String[] fields = context.getSharedPreferences(BaseActivity.PREFS_NAME, Context.MODE_PRIVATE).getString(key, "").split("\\|");
        if (fields.length < 8) return list;
        // Stored index 5 (chapter count) goes first, then 7 text, 0 book, 6 book name, 3 verse, 2
        // chapter, 1 group and 4 image. Fields after the eighth are ignored.
        for (int index : new int[]{5, 7, 0, 6, 3, 2, 1, 4}) {
            list.add(fields[index]);
        }
        return list;
    }

    public ArrayList<String> loadStringList(Context context, String key) {
        return loadList(context, key);
    }

    public ArrayList<String> readList(Context context, String key) {
        return loadList(context, key);
    }

    public ArrayList<String> getStringList(Context context, String key) {
        return loadList(context, key);
    }

    public ArrayList<String> getStoredList(Context context, String key) {
        return loadList(context, key);
    }

    /** The verse card for a given verse (the daily one). */
    public void openDaily(Context context, String origin, int chapterCount, String text, String bookName, int verse, int chapter, int book, int image) {
        Intent intent = screen(context, "MandaAurora", "AbrieVienen");
        intent.putExtra("ChapQuant", chapterCount);
        intent.putExtra("v_text", text);
        intent.putExtra("b_name", bookName);
        intent.putExtra("v_number", verse);
        intent.putExtra("c_number", chapter);
        intent.putExtra("b_id", book);
        intent.putExtra("imgBg", image);
        // The origin travels under this set's key, so the card can tell where it was opened from.
        intent.putExtra(originKey(), origin);
        // Started directly on the context, so a class missing from this set's package throws
        // ActivityNotFoundException to the caller.
        context.startActivity(intent);
    }

    public void openDailyVerse(Context context, String origin, int chapterCount, String text, String bookName, int verse, int chapter, int book, int image) {
        openDaily(context, origin, chapterCount, text, bookName, verse, chapter, book, image);
    }

    public void openReading(Context context, String origin, int chapterCount, String text, String bookName, int verse, int chapter, int book, int image) {
        openDaily(context, origin, chapterCount, text, bookName, verse, chapter, book, image);
    }

    /**
     * Switches between day (modType 1) and night (2), then starts the app again from its splash,
     * which reopens the screen named by origin ("Verses", "Chapters", ...).
     */
    public void toggleDayNight(Context context, int modType, String origin) {
        // modType is the current mode and is flipped: 2 (night) gives 1 (day), and any other value
        // gives 2.
        int mode = modType == 2 ? 1 : 2;
        context.getSharedPreferences(BaseActivity.PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("modType", mode).apply();
        // Applies the new mode to this process at once, as well as storing it for the next start.
        AppCompatDelegate.setDefaultNightMode(mode == 2 ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        Intent intent = screen(context, "SempitOfrece", "AcostoCspwd");
        // Together with NEW_TASK from screen, CLEAR_TASK drops every open screen, so the app comes
        // back only through the splash.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("Action", origin);
        // Only the pcompeRompie splash gets this flag.
        if (this == pcompeRompie) intent.putExtra("htenedUzziel", true);
        context.startActivity(intent);
    }

    public void switchMode(Context context, int modType, String origin) {
        toggleDayNight(context, modType, origin);
    }

    /** The app's page in the store. */
    public void rateApp(Context context) {
        // The store app is tried first. Without one, the same page opens in a browser, and that
        // second start is not caught.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** The store ("str") or video ("vid") section, a page of the app's site in the web screen. */
    public void openSection(Context context, String section) {
        Intent intent = screen(context, "HeredaLlama", "SeguidlAument");
        // The web screen reads the section code from whoUrl.
        intent.putExtra("whoUrl", section);
        context.startActivity(intent);
    }

    /**
     * The search screen of this set on a query: LomosGavilla reads it from PrevalAltare.lastSearch,
     * TreintaRaices from PrevalAltare.packageSuffix.
     */
    public void search(Context context, String query) {
        // These are static fields read by the next search screen. Each set uses its own field, so
        // a query given to one set is not seen by the other.
        if (this == pcompeRompie) PrevalAltare.packageSuffix = query;
        else PrevalAltare.lastSearch = query;
        context.startActivity(screen(context, "LomosGavilla", "TreintaRaices"));
    }

    public void openSearch(Context context, String query) {
        search(context, query);
    }

    public void openFeature(Context context, String section) {
        openSection(context, section);
    }

    /** Whether the remote config turned the store ("str") or video ("vid") section on. */
    public boolean hasSection(Context context, String section) {
        SharedPreferences prefs = context.getSharedPreferences(BaseActivity.PREFS_NAME, Context.MODE_PRIVATE);
        // Any section other than "str" reads the video flag. A flag that is missing or 0 means
        // off. applyRemoteConfig stores both flags, with 0 as their default.
        return prefs.getInt("str".equals(section) ? "store" : "video", 0) != 0;
    }

    public boolean isSectionEnabled(Context context, String section) {
        return hasSection(context, section);
    }

    public boolean isFeatureEnabled(Context context, String section) {
        return hasSection(context, section);
    }

    public boolean isAvailable(Context context, String section) {
        return hasSection(context, section);
    }

    public String getFontName(Context context) {
        // Read from the default preferences, not from PREFS_NAME like most values in this class.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_font_type", "default");
    }

    /** The typeface of a font name; "default" is the system one. */
    public Typeface getTypeface(String fontName) {
        // Every name other than "default" goes to Typeface.create as a family name.
        return "default".equals(fontName) ? Typeface.DEFAULT : Typeface.create(fontName, Typeface.NORMAL);
    }

    // The chapter grids' names (DerribSenta's helper and features, AquestBichr's navigator and helper).

    /** The last chapter read of a book (pref "last" + its name), or null. */
    public String getLastChapter(Context context, String bookName) {
        // A book named Genesis reads the key "lastGenesis".
        return context.getSharedPreferences(BaseActivity.PREFS_NAME, Context.MODE_PRIVATE).getString("last" + bookName, null);
    }

    public void applyListColor(RecyclerView list, int color) {
        styleRecyclerView(list, color);
    }

    public void toggleNightMode(Context context, int modType, String origin) {
        toggleDayNight(context, modType, origin);
    }

    public int parseIntOrDefault(String text, int defaultValue) {
        return parseInt(text, defaultValue);
    }

    public void showVersePopup(Context context, String origin, int chapterCount, String text, String bookName, int verse, int chapter, int book, int image) {
        openDaily(context, origin, chapterCount, text, bookName, verse, chapter, book, image);
    }

    /** Whether the remote config lets the app offer its home-screen shortcut (key "shortcut", on by default). */
    public boolean canCreateShortcut(Context context) {
        // Defaults to 1, so the shortcut is allowed until the remote config stores 0 under
        // "shortcut".
        return context.getSharedPreferences(BaseActivity.PREFS_NAME, Context.MODE_PRIVATE).getInt("shortcut", 1) != 0;
    }

    public boolean isModeActive(Context context) {
        return canCreateShortcut(context);
    }

    public int getVersionCode(Context context) {
        try {
            // 0 when the app's own package can't be read. ShortcutHelper compares this number with
            // the one it stored.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public int getShortcutVersion(Context context) {
        return getVersionCode(context);
    }

    /** The books of the Bible in use (their number is what the grids' book-count check compares). */
    public ArrayList<model.BookInfo> getIndexEntries() {
        // Read from BibleRepository on every call with the application context, so the list
        // follows the Bible in use at that moment.
        return BibleRepository.wderraMisera.getBooks(PrevalAltare.getAppContext(), "");
    }

    public ArrayList<model.BookInfo> getBookList() {
        return getIndexEntries();
    }

    /** The memory class of the device in MB: below 91 the start-up keeps to the essentials. */
    public int getDeviceLevel(Context context) {
        // This is the per-app heap limit from ActivityManager, not the device's total memory.
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    public int getRegionCode(Context context) {
        return getDeviceLevel(context);
    }

    /** Whether ads may show: not for a user who removed them. */
    public boolean isActive(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BaseActivity.PREFS_NAME, Context.MODE_PRIVATE);
        // Either stored flag being true turns ads off. Both missing counts as ads not removed.
        return !prefs.getBoolean("yaquiPensaba", false) && !prefs.getBoolean("jextiendMenospr", false);
    }

    public boolean canShowAds(Context context) {
        return isActive(context);
    }

    /** The screen closes itself when the user chose to leave the app. */
    public boolean shouldFinish(Activity activity) {
        // Reads the same PREFS_NAME file that every other method here uses.
        return activity.getSharedPreferences(BaseActivity.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("isExitApp", false);
    }

    public boolean shouldClose(Activity activity) {
        return shouldFinish(activity);
    }

    /** The in-app review prompt (the review service's stand-in decides). */
    public boolean shouldSync(Context context) {
        // RatingHelper makes the decision, and this only passes it on.
        return ads.RatingHelper.wderraMisera.shouldAskForRating(context);
    }

    public boolean shouldShowRate(Context context) {
        return shouldSync(context);
    }

    public void sync(Context context) {
        ads.RatingHelper.wderraMisera.showRatingDialog(context);
    }

    public void showRateRequest(Context context) {
        sync(context);
    }

    /** The ad shown on a tap of the title or on some launches; no ad ever fills in this build. */
    public void show(Context context, Activity activity, int tapCount) {
    }

    public void handleTap(Context context, Activity activity, int tapCount) {
        show(context, activity, tapCount);
    }

    /** The ad shown when the app comes back to the front; no ad ever fills in this build. */
    public void handleResume(Activity activity, String origin) {
    }

    public void onAppResumed(Activity activity, String origin) {
        handleResume(activity, origin);
    }

    public void setActive(boolean active, Activity activity) {
    }

    public boolean isOnline(Context context) {
        return DeviceInfo.wderraMisera.isOnline(context);
    }

    public boolean canFetchConfig(Activity activity) {
        return isOnline(activity);
    }

    /** The first-run data is not installed yet. */
    public boolean checkSetupPending(Context context) {
        // True until something stores fsatisfVeras as true.
        return !context.getSharedPreferences(BaseActivity.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("fsatisfVeras", false);
    }

    /** The install referrer is read until one is stored. */
    public boolean shouldTrackReferrer(Context context) {
        // A missing or empty referrer means it still has to be read.
        return context.getSharedPreferences(BaseActivity.PREFS_NAME, Context.MODE_PRIVATE).getString("installReferer", "").isEmpty();
    }

    public boolean shouldCheckReferrer(Context context) {
        return shouldTrackReferrer(context);
    }

    public boolean getWordWrap(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_word_wrap", false);
    }

    /** Nothing to set up before the config request: the Application keeps the request queue. */
    public void initNetwork(Context context) {
    }

    public void initConfig(Context context) {
    }

    public void initSession(Context context) {
        // Starts a session through SessionTracker's static call.
        SessionTracker.beginSession();
    }

    public void updateSession(Context context) {
    }

    /** What the config request tells the server: the app and its version. */
    public String buildRequestData(Context context) {
        try {
            // Sends the package name and version name joined by "|". When the package can't be
            // read, only the package name is sent.
            return context.getPackageName() + "|" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return context.getPackageName();
        }
    }

    public String encodeRequest(String data) {
        // The same Base64 form as the stored records.
        return encode(data);
    }

    /**
     * Stores the remote config's values (JSON of ints; shop, listado and rsabemosConsej under
     * other names) and returns the splash mode it sets.
     */
    public int applyRemoteConfig(Context context, String json, SharedPreferences prefs, Analytics analytics) {
        // Each row is the JSON name, the preference name and the default. Three rows are stored
        // under another name than they arrive with: shop as canbuy, listado as las_biblias and
        // rsabemosConsej as wsentarHabla.
        String[][] keys = {{"splash", "splash", "1"}, {"natives", "natives", "1"}, {"inters", "inters", "1"}, {"exits", "exits", "1"},
                {"nat", "nat", "1"}, {"store", "store", "0"}, {"video", "video", "0"}, {"shortcut", "shortcut", "1"},
                {"toolbar", "toolbar", "0"}, {"call_prompt", "call_prompt", "1"}, {"first_inter", "first_inter", "3"},
                {"other_inter", "other_inter", "3"}, {"rate_nativo", "rate_nativo", "1"}, {"remember", "remember", "5"},
                {"shop", "canbuy", "1"}, {"listado", "las_biblias", "1"}, {"rsabemosConsej", "wsentarHabla", "5"}, {"exit_ad", "exit_ad", "0"}};
        try {
            JSONObject config = new JSONObject(json);
            SharedPreferences.Editor editor = prefs.edit();
            for (String[] key : keys) {
                // Only names present in the JSON are written, and the rest keep their stored
                // value. optString lets numbers and numeric strings parse alike. A value that
                // isn't a number gets the row's default, so "remember": "abc" stores 5.
                if (config.has(key[0])) editor.putInt(key[1], parseInt(config.optString(key[0]), parseInt(key[2], 0)));
            }
            // All values are saved together in one apply.
            editor.apply();
            // The splash mode comes from the JSON when it is present (1 if it isn't a number),
            // otherwise from the value stored before.
            return config.has("splash") ? parseInt(config.optString("splash"), 1) : prefs.getInt("splash", 1);
        } catch (JSONException e) {
            // Malformed JSON stores nothing. The error is logged when analytics is given, and the
            // stored splash mode (default 1) is returned.
            if (analytics != null) analytics.logEvent("Parse json", "Error", String.valueOf(e));
            return prefs.getInt("splash", 1);
        }
    }

    // The chapter readers (FornicaMiser, LibradoReban): their names for the members above, and
    // what only they use.

    public void close(Activity activity) {
        closeActivity(activity);
    }

    public void openActivity(Activity activity, Intent intent) {
        launch(activity, intent);
    }

    public boolean adsEnabled(Context context) {
        return canShowAds(context);
    }

    public void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // When no view has focus there is no window token to hide the keyboard from.
        if (focus != null) {
            ((android.view.inputmethod.InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Shows or hides the view; a view that appears fades in over the given time. */
    public void setVisibility(View view, int visibility, long durationMs) {
        if (view == null) return;
        // Fades only a view that is becoming visible, and only with a positive duration. Hiding a
        // view, or showing one already visible, happens at once.
        if (visibility == View.VISIBLE && view.getVisibility() != View.VISIBLE && durationMs > 0) {
            AlphaAnimation fade = new AlphaAnimation(0f, 1f);
            fade.setDuration(durationMs);
            view.startAnimation(fade);
        }
        view.setVisibility(visibility);
    }

    public void animateVisibility(View view, int visibility, long durationMs) {
        setVisibility(view, visibility, durationMs);
    }

    public void applyVisibility(View view, int visibility) {
        // A duration of 0 means no fade.
        setVisibility(view, visibility, 0L);
    }

    public void revealLayout(View view, int visibility) {
        applyVisibility(view, visibility);
    }

    public void animateIn(View view, int durationMs) {
        animateView(view, durationMs);
    }

    public void fadeIn(View view, int durationMs) {
        animateView(view, durationMs);
    }

    public void showMessage(Activity activity, String text, int duration, int gravity) {
        showToast(activity, text, duration, gravity);
    }

    /** dp to pixels. */
    public int dpToPx(Context context, float dp) {
        // The result is rounded: 12 dp at density 2.75 is 33 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public void saveString(SharedPreferences prefs, String value, String key) {
        // value comes before key in the arguments.
        prefs.edit().putString(key, value).apply();
    }

    public void savePreference(SharedPreferences prefs, String value, String key) {
        saveString(prefs, value, key);
    }

    /** Whether the time (ms) is less than the given number of days ago. */
    public boolean hasFlag(int days, long time) {
        // days is widened to long before the multiplication, so large values don't overflow int: 7
        // days is 604,800,000 ms. A time in the future gives a negative difference and so true.
        return System.currentTimeMillis() - time < days * 86400000L;
    }

    public boolean checkValue(int days, long time) {
        return hasFlag(days, time);
    }

    public Typeface loadTypeface(Activity activity) {
        return getTypeface(getFontName(activity));
    }

    public Typeface typefaceFor(String fontName) {
        return getTypeface(fontName);
    }

    public void styleList(RecyclerView list, int color) {
        styleRecyclerView(list, color);
    }

    /** The reader's title row: the book and chapter. */
    public android.widget.TextView createHeaderView(Context context, String text) {
        android.widget.TextView header = new android.widget.TextView(context);
        // 12 dp of padding on every side, which the three-argument overload replaces.
        int padding = dpToPx(context, 12f);
        header.setPadding(padding, padding, padding, padding);
        header.setGravity(android.view.Gravity.CENTER);
        // 22 in the default unit, sp.
        header.setTextSize(22);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setText(text);
        return header;
    }

    /** A spinner over the screen while the chapter loads; the reader hides it once the verses are in. */
    public android.widget.RelativeLayout createLoadingView(Context context, androidx.appcompat.app.AppCompatActivity activity) {
        android.widget.RelativeLayout overlay = new android.widget.RelativeLayout(context);
        // The overlay fills its parent, with the ProgressBar centred in it.
        overlay.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        android.widget.ProgressBar progress = new android.widget.ProgressBar(context);
        android.widget.RelativeLayout.LayoutParams center = new android.widget.RelativeLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        center.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT);
        overlay.addView(progress, center);
        return overlay;
    }

    public android.widget.RelativeLayout createToastLayout(Context context, androidx.appcompat.app.AppCompatActivity activity,
            android.widget.ListView list) {
        return createLoadingView(context, activity);
    }

    /** The row at this list position while it is on screen, else null. */
    public View getViewAt(int position, android.widget.ListView list) {
        int index = position - list.getFirstVisiblePosition();
        // Position 12 with the first visible row at 10 is child 2. Positions scrolled off screen
        // give null.
        return index >= 0 && index < list.getChildCount() ? list.getChildAt(index) : null;
    }

    /** The row's background goes from one colour to the other over the given time. */
    public void animateBackground(Context context, View view, int from, int to, int durationMs, int dailyMode) {
        if (view == null) return;
        // ofArgb blends each colour channel, so the steps in between are mixes of the two colours.
        android.animation.ValueAnimator animator = android.animation.ValueAnimator.ofArgb(from, to);
        animator.setDuration(durationMs);
        // Every frame sets the background to the current blend, and the end colour stays once the
        // animation finishes.
        animator.addUpdateListener(animation -> view.setBackgroundColor((int) animation.getAnimatedValue()));
        animator.start();
    }

    /** A verse to share: the quoted text and its place; "WA" (WhatsApp) and "Other" add the app's link. */
    public String formatShareText(Context context, String target, String bookName, String chapter, String verse, String text) {
        String place = bookName + " " + chapter + ":" + verse;
        // "FB" gets the text in quotes, then its place, and no link, for example "\"text\" Genesis
        // 1:1".
        if ("FB".equals(target)) return "\"" + text + "\" " + place;
        String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        // "WA" wraps the place in asterisks, and other targets get it plain. Both put the text on
        // the next line and the store link after a blank line.
        return ("WA".equals(target) ? "*" + place + "*\n" : place + "\n") + text + "\n\n" + link;
    }

    public String buildShareText(Context context, String target, String bookName, String chapter, String verse, String text) {
        return formatShareText(context, target, bookName, chapter, verse, text);
    }

    public void shareAsImage(Context context, String origin, int chapterCount, String text, String bookName, int verse, int chapter,
            int book, int image) {
        openDaily(context, origin, chapterCount, text, bookName, verse, chapter, book, image);
    }

    /** One more chapter opened: the native ad's refresh counts them. */
    public void onChapterLoad(Activity activity) {
        // A shared counter in PrevalAltare. incrementAndGet keeps increments from different
        // threads from being lost.
        biblia.de.estudio.reina.valera.PrevalAltare.pageCounter.incrementAndGet();
    }

    public void switchModType(Context context, int modType, String origin) {
        switchMode(context, modType, origin);
    }

    /** The file dir + prefix + "." + name when it exists, else null. */
    public java.io.File findFile(String dir, String prefix, String name) {
        // dir must end with a separator, since nothing is put between it and prefix: "/a/" + "b" +
        // "." + "zip" is /a/b.zip.
        java.io.File file = new java.io.File(dir + prefix + "." + name);
        return file.exists() ? file : null;
    }

    /** The picture a shared verse image gets: one of the verse card's backgrounds, at random. */
    public int getImageStyle(Context context) {
        // nextInt(10) gives 0 to 9, so the result is 1 to 10, matching backgroundDrawable's
        // 1-based index.
        return 1 + new java.util.Random().nextInt(10);
    }

    /** The reader's ad session: no ad network runs in this build. */
    public void setActive(Context context, boolean active) {
    }

    public void setEnabled(Context context, boolean enabled) {
        setActive(context, enabled);
    }

    public boolean hasWhatsapp(Context context) {
        try {
            // The same check as DeviceInfo.isAppInstalled, with a fixed package name.
            context.getPackageManager().getPackageInfo("com.whatsapp", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isWhatsAppInstalled(Context context) {
        return hasWhatsapp(context);
    }

    /** The "tap to stop" hint shows the first three times the reader speaks. */
    public boolean showSpeechHint(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BaseActivity.PREFS_NAME, Context.MODE_PRIVATE);
        int shown = prefs.getInt("speechHints", 0);
        // Each true result uses up one of the three: stored 0, 1 and 2 give true and store 1, 2
        // and 3, and from 3 on the result is false. A call made only to test also counts as a
        // showing.
        if (shown >= 3) return false;
        // The count is raised before true is returned, so a hint that is never displayed still
        // counts.
        prefs.edit().putInt("speechHints", shown + 1).apply();
        return true;
    }

    public boolean shouldShowSpeechHint(Context context) {
        return showSpeechHint(context);
    }

    /** The ten highlight colours of the colour sheets, by key; a verse stores its colour itself. */
    private static final String[] HIGHLIGHT_KEYS = {"npretextProjim", "pvamosFuele", "hmaridosLlenose", "tzustWge", "gtetasCasta",
            "mpeleeBmo", "pgrandFructi", "rdescanReque", "pendurAmones", "apoderPerdier"};
    /**
     * Parallel to HIGHLIGHT_KEYS and HIGHLIGHT_VIEWS: the same index is the same highlight, so the
     * three arrays must change together and keep the same length.
     */
    private static final int[] HIGHLIGHT_COLORS = {0xFFFFF59D, 0xFFC5E1A5, 0xFF90CAF9, 0xFFF48FB1, 0xFFFFCC80, 0xFFCE93D8,
            0xFF80DEEA, 0xFFBCAAA4, 0xFFE6EE9C, 0xFFB0BEC5};
    private static final int[] HIGHLIGHT_VIEWS = {R.id.highlight_color_1, R.id.highlight_color_2, R.id.highlight_color_3,
            R.id.highlight_color_4, R.id.highlight_color_5, R.id.highlight_color_6, R.id.highlight_color_7, R.id.highlight_color_8,
            R.id.highlight_color_9, R.id.highlight_color_10};

    /** The colour key of a colour-sheet swatch, or null for any other view. */
    public String colorNameFor(int viewId) {
        for (int i = 0; i < HIGHLIGHT_VIEWS.length; i++) {
            // A linear search over the ten swatch ids.
            if (HIGHLIGHT_VIEWS[i] == viewId) return HIGHLIGHT_KEYS[i];
        }
        return null;
    }

    public int colorFor(String key) {
        for (int i = 0; i < HIGHLIGHT_KEYS.length; i++) {
            // An unknown or null key gives 0, which shownColor leaves as 0.
            if (HIGHLIGHT_KEYS[i].equals(key)) return HIGHLIGHT_COLORS[i];
        }
        return 0;
    }

    public int colorForKey(Context context, String key) {
        return shownColor(context, colorFor(key));
    }

    /** The colour a highlight shows in: in night mode a dark shade of it, so the light text on it stays readable. */
    public int shownColor(Context context, int color) {
        boolean night = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // In night mode the colour is blended 60% toward black. 0 (no highlight) is kept, so it
        // stays fully transparent.
        return night && color != 0 ? ColorUtils.blendARGB(color, Color.BLACK, 0.6f) : color;
    }

    /** The value stored for a highlight: its colour. */
    public int codeForKey(String key) {
        // Returns the raw colour, not shownColor's night shade. keyForCode turns it back into the
        // key.
        return colorFor(key);
    }

    public String keyForCode(int code) {
        for (int i = 0; i < HIGHLIGHT_COLORS.length; i++) {
            // Codes not in the table, including 0, give null.
            if (HIGHLIGHT_COLORS[i] == code) return HIGHLIGHT_KEYS[i];
        }
        return null;
    }

    /** The app's own preferences file. */
    public SharedPreferences getPreferences(Context context) {
        // Delegates to AppUtils.wderraMisera.
        return AppUtils.wderraMisera.getPreferences(context);
    }

    /** Unpacks the archive path.ext (if there is one) into its folder, then deletes it. */
    public void unpack(String path, String ext) {
        File archive = new File(path + "." + ext);
        if (!archive.exists()) return;
        byte[] buffer = new byte[8192];
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(archive))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Only the last part of the entry's name is kept, so every file lands directly in
                // the archive's folder. Entries with the same name from different folders
                // overwrite each other, and so do existing files.
                File target = new File(archive.getParentFile(), new File(entry.getName()).getName());
                // Directory entries are skipped, so no subfolders are created.
                if (entry.isDirectory()) continue;
                try (OutputStream out = new FileOutputStream(target)) {
                    for (int count; (count = in.read(buffer)) > 0; ) out.write(buffer, 0, count);
                }
            }
        } catch (IOException e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            // On a read or write error the archive is kept, so a later call can unpack it again.
            return;
        }
        // Deleted only after every entry has been written.
        archive.delete();
    }

    /** Opens the address in the device's browser. */
    public void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // An address that no app handles is recorded and otherwise ignored.
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /** The verse card's background number index, 1 to 10 as getImageStyle picks them. */
    public android.graphics.drawable.Drawable backgroundDrawable(Context context, int index) {
        android.content.res.TypedArray backgrounds = context.getResources().obtainTypedArray(R.array.verse_backgrounds);
        // index is 1-based and clamped: 0 or less gives the first background, and a value past the
        // end gives the last.
        android.graphics.drawable.Drawable background = backgrounds.getDrawable(Math.max(0, Math.min(index - 1, backgrounds.length() - 1)));
        // The drawable is fetched before the TypedArray is recycled.
        backgrounds.recycle();
        return background;
    }

    /** A small picture of the drawable, as a notification's views take only small bitmaps. */
    public android.graphics.Bitmap toBitmap(android.graphics.drawable.Drawable drawable) {
        // Always 256 by 128 pixels, whatever the drawable's own size. The drawable's bounds are
        // set to that size.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(256, 128, android.graphics.Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    // The search screens (LomosGavilla, TreintaRaices) and the verse lists.

    public void showKeyboard(Activity activity, View view) {
        ((android.view.inputmethod.InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(view, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
    }

    /** Back (the toolbar's Up too) closes the screen. */
    public void goBack(Activity activity) {
        activity.finish();
    }

    /** A list's header row, with the given padding (dp). */
    public android.widget.TextView createHeaderView(Context context, String text, int padding) {
        // Builds the standard header, then replaces its 12 dp padding with padding dp on every
        // side.
        android.widget.TextView header = createHeaderView(context, text);
        int pixels = dpToPx(context, padding);
        header.setPadding(pixels, pixels, pixels, pixels);
        return header;
    }

    public android.widget.RelativeLayout createLoadingView(Context context, androidx.appcompat.app.AppCompatActivity activity,
            android.widget.ListView list) {
        return createLoadingView(context, activity);
    }

    /** This set's reader at a verse (FornicaMiser / LibradoReban read these extras). */
    public void openChapter(Context context, String bookName, int chapter, int book, int verse, int chapterCount, int daily, String origin) {
        // The reader reads Book, Chap, Ver, ChapQuant, BookName, Daily and the origin under this
        // set's key.
        Intent intent = screen(context, "FornicaMiser", "LibradoReban");
        intent.putExtra("Book", book);
        intent.putExtra("Chap", chapter);
        intent.putExtra("Daily", daily);
        intent.putExtra("ChapQuant", chapterCount);
        intent.putExtra("BookName", bookName);
        intent.putExtra("Ver", verse);
        intent.putExtra(originKey(), origin);
        context.startActivity(intent);
    }

    // The verse cards (MandaAurora's appUtils and imageUtils, AbrieVienen's appUtils and imageUtils).

    /** Pixels to dp. */
    public int pxToDp(Context context, int pixels) {
        return Math.round(pixels / context.getResources().getDisplayMetrics().density);
    }

    /** The typeface of the font chosen in the settings. */
    public Typeface getVerseTypeface(Context context) {
        return getTypeface(getFontName(context));
    }

    public int readColor(Context context, String key) {
        return getThemeColor(context, key);
    }

    /** This set's home screen, told which screen was left (origin). */
    public void openMain(Context context, String origin) {
        // The home screens sit directly in PACKAGE, with no sub-package, unlike the routes screen
        // builds.
        Intent intent = new Intent().setClassName(context, PACKAGE + (this == pcompeRompie ? "LiberSinago" : "PosaroJerimot"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(originKey(), origin);
        context.startActivity(intent);
    }

    public void onDailyExit(Context context, String origin) {
        openMain(context, origin);
    }

    public int parseIntOr(String text, int defaultValue) {
        return parseInt(text, defaultValue);
    }

    public boolean isRecent(int days, long time) {
        return hasFlag(days, time);
    }

    public boolean withinDays(int days, long time) {
        return hasFlag(days, time);
    }

    public int randomBackground(Context context) {
        return getImageStyle(context);
    }

    public android.graphics.drawable.Drawable background(Context context, int index) {
        return backgroundDrawable(context, index);
    }

    /** A picture of the view as it is drawn now; null while it has no size yet. */
    public android.graphics.Bitmap captureView(View view) {
        // A view not yet laid out has zero size, and Bitmap.createBitmap rejects a zero width or
        // height.
        if (view.getWidth() == 0 || view.getHeight() == 0) return null;
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        // Draws the view as it is now, at its own pixel size.
        view.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    /**
     * Saves the picture as a JPEG (name + suffix) in the cache's images folder and returns its
     * content Uri from the app's FileProvider, or null when it can't be written. The cache needs no
     * storage permission, so the write flag changes nothing here; the reference and the text go out
     * as the share's text.
     */
    public Uri saveShareImage(Context context, android.graphics.Bitmap bitmap, boolean writeGranted, String reference, String text,
            String name, String suffix) {
        // The same name and suffix overwrite the previous image.
        File file = new File(new File(context.getCacheDir(), "images"), name + suffix + ".jpg");
        // Creates the images folder when it is missing. If the folder can't be created, the write
        // below fails with an IOException.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // A failed compress returns null, and try-with-resources still closes the stream.
            if (!bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, out)) return null;
        } catch (IOException e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider", with the cache's images folder among its paths. Otherwise getUriForFile
        // throws IllegalArgumentException.
        return androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
    // The favourites, notes and highlights lists (ManzanSubsist, LugarDeclara, CarneroDesier,
    // CieloCorrien, DelitGabao, EfesoCuaren): their names for the members above.

    /** The verse card of a verse: its book's chapter count, text, book name, verse, chapter, book, picture. */
    public void openVerse(Context context, String origin, int chapterCount, String text, String bookName, int verse, int chapter, int book, int image) {
        openDaily(context, origin, chapterCount, text, bookName, verse, chapter, book, image);
    }

    public void openVerseImage(Context context, String origin, int chapterCount, String text, String bookName, int verse, int chapter,
            int book, int image) {
        openDaily(context, origin, chapterCount, text, bookName, verse, chapter, book, image);
    }

    /** The typeface of the font chosen in the settings. */
    public Typeface getTypeface(Context context) {
        return getTypeface(getFontName(context));
    }

    public Typeface loadTypeface(String fontName) {
        return getTypeface(fontName);
    }

    public int getColorPref(Context context, String key) {
        return getThemeColor(context, key);
    }

    public void startScreen(Activity activity, Intent intent) {
        launch(activity, intent);
    }

    public void animateColor(Context context, View view, int from, int to, int durationMs, int dailyMode) {
        animateBackground(context, view, from, to, durationMs, dailyMode);
    }

    public void openExternal(Context context, String section) {
        openSection(context, section);
    }

    public int formatNumber(String text, int defaultValue) {
        return parseInt(text, defaultValue);
    }

    public int colorCode(String key) {
        return codeForKey(key);
    }

    public int colorFor(Context context, String key) {
        return colorForKey(context, key);
    }

    public int getColorCode(String key) {
        return codeForKey(key);
    }

    public int getColor(Context context, String key) {
        return colorForKey(context, key);
    }

    public boolean isWhatsappInstalled(Context context) {
        return hasWhatsapp(context);
    }

    public boolean isWhatsAppAvailable(Context context) {
        return hasWhatsapp(context);
    }

    public boolean isEnabled(Context context, String section) {
        return hasSection(context, section);
    }
}
