/*
 * Robolectric tests drive the two settings activities, SantifiJeremi and GentiAtemori, through
 * their preference list. Each test finds a row by the text it shows, clicks it, picks an item in
 * the AlertDialog that opens, and then reads back what landed in the named preference file or the
 * default shared preferences. forgetEarlierTests calls TestRealms.reset before every test, so
 * realm configurations, caches and day/night state from an earlier test do not leak into the next
 * one. row lays the current fragment's RecyclerView out before searching it. click and waitFor
 * idle the main looper, so that work posted by handlers or worker threads has run before the
 * asserts.
 */
package biblia.de.estudio.reina.valera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import biblia.de.estudio.reina.valera.kqidjoab.SantifiJeremi;
import biblia.de.estudio.reina.valera.sepamoshjcv.GentiAtemori;

import download.Updater;

import fragment.ContentFragment;

import helpers.DataDownloader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import listeners.DownloadListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import util.UiHelper;

/** The two settings screens, their list and widgets, the version download, the notification-settings entry. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The application Robolectric builds for each test; the preference stores below are opened
     * from it.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Named preference file where the screens keep their flags, the chosen version and the switch
     * values checked below.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("oqueriaEnsenar", Context.MODE_PRIVATE);
    /**
     * Default shared preferences, where pref_bibles and the audio language and voice entries are
     * stored.
     */
    private final SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * reset works by reflection and may throw ReflectiveOperationException, so the method declares
     * Exception.
     */
    @Before
    public void forgetEarlierTests() throws Exception {
        TestRealms.reset();
    }

    @Test
    public void eachSettingsScreenOpensWithItsListAndBackFlagsTheChange() {
        // Both screens go through the same checks. The two flags are asserted only after the loop,
        // once both screens have gone back, so the test does not tie either flag to one particular
        // screen.
        for (Class<? extends Activity> screen : List.of(SantifiJeremi.class, GentiAtemori.class)) {
            // The version the home screens store on the first start is the sample the list offers.
            defaults.edit().putString("pref_bibles", app.getString(screen == SantifiJeremi.class ? R.string.defaultBible : R.string.vers)).commit();
            // setup() runs create, start, resume and visible, so the preference list is attached
            // before row searches it.
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            // row returns null when no laid-out row shows the text, so each assertNotNull checks
            // that the entry is present.
            assertNotNull(row(activity, app.getString(R.string.pref_bibles_title)));
            assertNotNull(row(activity, app.getResources().getStringArray(R.array.bible_entries)[0]));
            assertNotNull(row(activity, app.getString(R.string.is_remember_title)));
            ((androidx.activity.ComponentActivity) activity).getOnBackPressedDispatcher().onBackPressed();
            assertTrue(activity.isFinishing());
        }
        assertTrue(prefs.getBoolean("zardidesCondu", false));
        assertTrue(prefs.getBoolean("ybermeBrazos", false));
    }

    @Test
    public void theConfigExtrasShowTheUnfinishedDownload() {
        // The extra keys differ per screen and are used as they stand. The version string in the
        // second extra becomes the dialog's message, and link_message becomes its title.
        Intent intent = new Intent(app, SantifiJeremi.class).putExtra("hhermosaCierva", "wanduvVisita").putExtra("nzimSnakgBiblia", "rv1960");
        Robolectric.buildActivity(SantifiJeremi.class, intent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("rv1960", shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.link_message), shadowOf(dialog).getTitle().toString());
        // GentiAtemori reads its own pair of keys; only the message is checked, and it is rv1909
        // here.
        intent = new Intent(app, GentiAtemori.class).putExtra("adgwyjAumdh", "zsabioHomici").putExtra("mterroreCaeranBiblia", "rv1909");
        Robolectric.buildActivity(GentiAtemori.class, intent).setup();
        assertEquals("rv1909", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anInstalledVersionIsSwitchedToAtOnce() throws Exception {
        String pkg = app.getPackageName();
        // Installs the muestra sample through a listener that ignores every callback; the test
        // only needs the realm file it writes.
        DataDownloader.pcompeRompie.install("muestra", new DownloadListener() {
            public void onProgress(int percentage, String currentFile) { }
            public void onComplete() { }
            public void onError(String error) { }
        });
        // Copying the sample realm to the rv1909 file name makes that version count as present on
        // disk, with no download.
        Files.copy(new File(PrevalAltare.getFilesDirPath(), pkg + ".muestra.realm").toPath(),
                new File(PrevalAltare.getFilesDirPath(), pkg + ".rv1909.realm").toPath());
        Activity activity = Robolectric.buildActivity(SantifiJeremi.class).setup().get();
        click(activity, app.getString(R.string.pref_bibles_title));
        // Item 2 is the version whose file was just copied, so the choice applies at once: all
        // three stores hold rv1909 right after the click.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("rv1909", prefs.getString("wazitSvdjo", ""));
        assertEquals("rv1909", prefs.getString("pproponIepfo", ""));
        assertEquals("rv1909", defaults.getString("pref_bibles", ""));
    }

    @Test
    public void aShippedVersionIsDownloadedAndTheListReloaded() throws Exception {
        Activity activity = Robolectric.buildActivity(GentiAtemori.class).setup().get();
        click(activity, app.getString(R.string.pref_bibles_title));
        // Item 0 starts a download off the main thread, so the test polls until pproponIepfo turns
        // to muestra.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> "muestra".equals(prefs.getString("pproponIepfo", "")));
        assertTrue(new File(PrevalAltare.getFilesDirPath(), app.getPackageName() + ".muestra.realm").exists());
        assertEquals("muestra", prefs.getString("wazitSvdjo", ""));
        // After the download the list is reloaded, so its first entry must show again.
        assertNotNull(row(activity, app.getResources().getStringArray(R.array.bible_entries)[0]));
        assertFalse(PrevalAltare.searchEnabled);
    }

    @Test
    public void aVersionTheAppDoesNotShipStopsWithANotice() throws Exception {
        Activity activity = Robolectric.buildActivity(SantifiJeremi.class).setup().get();
        click(activity, app.getString(R.string.pref_bibles_title));
        // Item 1 names a version with no shipped data; the download stops with the
        // download_cancelled toast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.download_cancelled)));
        // Nothing is stored on a cancelled download, so both keys still give back the empty
        // default passed to getString.
        assertEquals("", defaults.getString("pref_bibles", ""));
        assertEquals("", prefs.getString("wazitSvdjo", ""));
    }

    @Test
    public void aListPreferenceAndTheSwitchesStoreTheValuesTheirReadersRead() {
        Activity activity = Robolectric.buildActivity(SantifiJeremi.class).setup().get();
        click(activity, app.getString(R.string.mod_type_title));
        // Picking item 1 stores modType 2, so the stored value is the index plus one. The default
        // of 1 in getInt keeps an untouched store from passing.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(2, prefs.getInt("modType", 1));
        // The row's summary changes to the chosen mode's label once the value is stored.
        assertNotNull(row(activity, "Noche"));
        click(activity, app.getString(R.string.is_remember_title));
        click(activity, app.getString(R.string.is_upgraded_title));
        // isRemember is kept as an int, 1 for on, while isUpgraded is kept as a boolean.
        assertEquals(1, prefs.getInt("isRemember", 0));
        assertTrue(prefs.getBoolean("isUpgraded", false));
        // Both switches armed their alarms: the reminder and the daily verse.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());
        // Switched off, the reminder's alarm is cancelled.
        click(activity, app.getString(R.string.is_remember_title));
        // The default of 1 makes sure that 0 was actually written when the switch went off.
        assertEquals(0, prefs.getInt("isRemember", 1));
        assertEquals(1, shadowOf(app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());
    }

    @Test
    public void theReadingModeAppliesAtOnceToTheOpenScreens() {
        ActivityController<GentiAtemori> settings = Robolectric.buildActivity(GentiAtemori.class).setup();
        // Night is tried first and then day again, so both directions of the switch are checked on
        // the same open screen.
        for (int mode : new int[]{Configuration.UI_MODE_NIGHT_YES, Configuration.UI_MODE_NIGHT_NO}) {
            click(settings.get(), app.getString(R.string.mod_type_title));
            // Night is item 1 and day is item 0 of the mode list.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode == Configuration.UI_MODE_NIGHT_YES ? 1 : 0);
            shadowOf(Looper.getMainLooper()).idle();
            // Masking uiMode with UI_MODE_NIGHT_MASK leaves only the night bits, which must equal
            // the mode just requested.
            assertEquals(mode, settings.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        }
    }

    @Test
    public void aNewAudioLanguageListsItsVoicesToChooseFrom() {
        // Two voices, one Spanish and one American English, both with quality 400, latency 200, no
        // network and no features.
        ShadowTextToSpeech.addVoice(new Voice("es-x-a", new Locale("es", "ES"), 400, 200, false, Set.of()));
        ShadowTextToSpeech.addVoice(new Voice("en-x-b", new Locale("en", "US"), 400, 200, false, Set.of()));
        // No engine is left from an earlier test (Robolectric's engine only starts when told to).
        Updater.wderraMisera.complete(null);
        Updater.wderraMisera.voiceNames = new String[0];
        Activity activity = Robolectric.buildActivity(SantifiJeremi.class).setup().get();
        // The settings screen creates a TextToSpeech engine, which must report it is ready before
        // the language list can be used.
        engineStarts();
        click(activity, app.getString(R.string.pref_audio_lang_title));
        // Item 1 of the language list stores en.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Changing the language creates a new engine, so that engine must be started as well.
        engineStarts();
        click(activity, app.getString(R.string.pref_audio_voices_title));
        // With en chosen, only the en-US voice is listed, so item 0 is that voice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("en", defaults.getString("pref_audio_lang", ""));
        // A voice is stored as name, locale, quality, latency, network flag and feature set,
        // joined by semicolons: en-x-b;en_US;400;200;false;[].
        assertEquals("en-x-b;en_US;400;200;false;[]", defaults.getString("pref_audio_voices", ""));
    }

    /**
     * Idles so the engine gets created, calls the last created engine's OnInitListener with
     * SUCCESS by hand, then idles again so the work that onInit posts also runs.
     */
    private static void engineStarts() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theColourPickerStoresTheAccentTheScreensRead() {
        Activity activity = Robolectric.buildActivity(SantifiJeremi.class).setup().get();
        click(activity, app.getString(R.string.highlight_color_title));
        // The colour dialog shows its choices in a GridView found in the dialog's decor view.
        GridView grid = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), GridView.class);
        // Clicking position 0 picks the first entry of PrevalAltare.themeColors.
        grid.performItemClick(null, 0, 0);
        int picked = PrevalAltare.themeColors[0];
        assertEquals(picked, UiHelper.wderraMisera.getThemeColor(app, "htocanNaciese"));
        // The second key holds the picked colour passed through AppUtils.shiftColor with -150.
        assertEquals(util.AppUtils.shiftColor(picked, -150), UiHelper.wderraMisera.getThemeColor(app, "wpuedanDenar"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theNotificationSettingsEntryReachesTheSettingsScreen() throws Exception {
        // Asks the package manager for activities in this package that take ACTION_MAIN with the
        // notification-preferences category.
        Intent entry = new Intent(Intent.ACTION_MAIN).addCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES).setPackage(app.getPackageName());
        List<String> reached = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(entry, 0)) {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            // Each match acts as a trampoline: started with the entry intent, it must finish and
            // start the next screen with FLAG_ACTIVITY_NO_HISTORY set.
            Activity trampoline = Robolectric.buildActivity(type, entry).setup().get();
            Intent next = shadowOf(trampoline).getNextStartedActivity();
            assertTrue(trampoline.isFinishing());
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
            reached.add(next.getComponent().getClassName());
        }
        // Set.copyOf drops repeats, so a screen reached twice still passes, but a screen never
        // reached, or no match at all, fails.
        assertEquals(Set.of(SantifiJeremi.class.getName(), GentiAtemori.class.getName()), Set.copyOf(reached));
    }

    /** Clicks the list row that shows text. */
    private static void click(Activity activity, String text) {
        // The text is passed as the assertion message, so a failure names the row that was
        // missing.
        View row = row(activity, text);
        assertNotNull(text, row);
        row.performClick();
        // Idling after the click lets the dialog or the preference change posted by the click take
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list row that shows text, or null. */
    private static View row(Activity activity, String text) {
        // Idling first commits pending fragment transactions, so the current fragment and its list
        // exist.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ContentFragment.getCurrentfirstFragment().getListView();
        // The exact width of 1080 with an unspecified height lets the list bind every row, not
        // only those that fit a screen, so entries further down can be found too.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row matches when any TextView inside it shows exactly the text.
            if (find(list.getChildAt(i), TextView.class, text) != null) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Without a text, this returns the first view of the type in depth-first order.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, null);
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // With a text given, the view is cast to TextView, so a text may only be passed with
        // TextView types.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets the worker threads run while the main looper delivers what they post. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about five seconds. Each round sleeps so worker threads can
        // progress, then idles the looper to deliver what they posted.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the condition never became true within the rounds.
        assertTrue(done.getAsBoolean());
    }
}
