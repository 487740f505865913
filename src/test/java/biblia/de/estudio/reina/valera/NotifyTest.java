/*
 * Tests the daily-verse and reminder alarms, pushed messages, token upload and the in-app web
 * sections against a local HTTP server. The before-hook starts a server on a free loopback port
 * and stores its base address in LocalAddresses.url. The server's one handler records each
 * request's method and body in posted. It answers a request with an empty body with a page holding
 * a mailto link, and anything else with "ok". The LocalAddresses shadow makes the app's address
 * string resources return that URL. Alarm tests arm through a ReminderManager, fire with fire(),
 * read the tap intent through tap() and find the rearmed alarm through alarm().
 */
package biblia.de.estudio.reina.valera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import biblia.de.estudio.reina.valera.harturlobre.SantuaSimien;
import biblia.de.estudio.reina.valera.kqidjoab.SempitOfrece;
import biblia.de.estudio.reina.valera.push.PushMessagingService;
import biblia.de.estudio.reina.valera.receiver.NotificationReceiver;
import biblia.de.estudio.reina.valera.sepamoshjcv.AcostoCspwd;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import helpers.ReminderManager;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import model.BookInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import util.BibleRepository;
import util.UiHelper;

/**
 * Notifications (daily verse, reading reminder, pushed messages) and the in-app web pages. The
 * site and the token server are a local server on this machine: the app's two address strings are
 * pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotifyTest.LocalAddresses.class)
public class NotifyTest {

    /**
     * The notification manager is read back through its shadow, which lists what was posted.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The app's preferences file, where the tests seed the last book read, the upgrade flag and
     * the saved records, and where the token is checked.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("oqueriaEnsenar", Context.MODE_PRIVATE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Written from the server's thread and read from the test thread, which is why a copy-on-write
     * list is used.
     */
    private final List<String> posted = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        TestRealms.reset();
        // Port 0 lets the system pick a free port, and the real port is read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A GET carries no body, so only requests without a form get the page; the token POST
            // gets "ok".
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            posted.add(exchange.getRequestMethod() + " " + form);
            byte[] body = (form.isEmpty() ? "<a href=\"mailto:tienda@example.org?subject=Pedido\">Escríbenos</a>" : "ok")
                    .getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent so the client reads a fixed-length body, and close()
            // ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // This is set after start so getAddress reports the bound port. The trailing slash lets a
        // section be appended as url + section + "/", which followMailto expects.
        LocalAddresses.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // stop(0) closes the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    public void kqidjoab_theAlarmsPostTheDailyVerseAndTheReminder_andArmTheNext() throws Exception {
        // Each package passes its own alarm manager, splash screen, origin extra key and
        // saved-record key, and both share runTheAlarms.
        runTheAlarms(ReminderManager.wderraMisera, SempitOfrece.class, "cndgTrasp", "kvuzkxRxkm");
    }

    @Test
    public void sepamoshjcv_theAlarmsPostTheDailyVerseAndTheReminder_andArmTheNext() throws Exception {
        runTheAlarms(ReminderManager.pcompeRompie, AcostoCspwd.class, "uvalenJuvqf", "ienvieLejos");
    }

    @Test
    public void aShortSavedDailyVerseStillGivesTheDailyVerse_andAFlaggedOneIsShownAgain() throws Exception {
        TestRealms.installSample();
        for (ReminderManager alarms : new ReminderManager[]{ReminderManager.wderraMisera, ReminderManager.pcompeRompie}) {
            String record = alarms == ReminderManager.wderraMisera ? "kvuzkxRxkm" : "ienvieLejos";
            // A record of only two fields, book and section, checks that the daily verse still
            // fires when the record is short.
            prefs.edit().putBoolean("isUpgraded", true).putString(record, "43|4").commit();
            // update arms the daily-verse alarm, whose intent action is "1".
            alarms.update(app);
            // The notification from the short record still taps through with the Daily action.
            assertEquals("Daily", fire("1").getStringExtra("Action"));
            // The record's fields: book id, section, chapter, verse, image, chapter count, name, text, flag.
            prefs.edit().putString(record, "43|4|1|3|2|21|Juan|Texto|1").commit();
            // tap() lists the component first, so subList(1, 4) holds b_id, c_number and v_number.
            // These are 43, 1 and 3, taken from the book, chapter and verse fields of the
            // nine-field record.
            assertEquals(List.of("43", "1", "3"), tap(fire("1"), "b_id", "c_number", "v_number").subList(1, 4));
            // The alarm rearms itself after firing. It is cancelled so that the next round, for
            // the other manager, finds only its own alarm under action "1".
            waitFor(() -> alarm("1") != null);
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm("1").operation);
        }
    }

    @Test
    public void kqidjoab_storeSectionLoadsItsPageAndFollowsAMailtoLink() throws Exception {
        // The kqidjoab store section and the sepamoshjcv video section both load a page from the
        // local server, which serves the mailto page.
        followMailto(open(UiHelper.wderraMisera, "str"), "str");
    }

    @Test
    public void sepamoshjcv_videoSectionLoadsItsPageAndFollowsAMailtoLink() throws Exception {
        followMailto(open(UiHelper.pcompeRompie, "vid"), "vid");
    }

    @Test
    public void kqidjoab_phoneSmsAndMapLinksOpenTheirAppsAndBackWalksTheHistory() throws Exception {
        Activity screen = open(UiHelper.wderraMisera, "str");
        WebView web = screen.findViewById(R.id.web_view);
        // Each link goes straight to the page client. True means the web view does not load it,
        // and an intent is expected to have been started instead.
        for (String link : new String[]{"tel:555", "sms:555", "map:Lima"}) {
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
            Intent opened = shadowOf(screen).getNextStartedActivity();
            // tel links open the dialler, while sms and map links open a view intent. A map link
            // is rewritten to a maps query URL carrying the place; the others keep their own URI.
            assertEquals(link.startsWith("tel") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link.startsWith("map") ? "http://maps.google.com/maps?q=Lima" : link, opened.getDataString());
        }
        // Two history entries let the first back press go back in the page without finishing. The
        // second press, with nothing left to go back to, finishes the screen.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(LocalAddresses.url + "str/2");
        ((androidx.activity.ComponentActivity) screen).getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        ((androidx.activity.ComponentActivity) screen).getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sepamoshjcv_theProgressBarFollowsThePage_andOfflineANoticeShows() throws Exception {
        Activity screen = open(UiHelper.pcompeRompie, "vid");
        WebView web = screen.findViewById(R.id.web_view);
        android.widget.ProgressBar bar = screen.findViewById(R.id.progress_bar);
        // The clients are driven by hand: a page start plus 40% progress shows the bar at 40, and
        // the page finish hides it.
        shadowOf(web).getWebViewClient().onPageStarted(web, LocalAddresses.url, null);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(android.view.View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        shadowOf(web).getWebViewClient().onPageFinished(web, LocalAddresses.url);
        assertEquals(android.view.View.GONE, bar.getVisibility());

        // With no active network, a second screen is opened; it loads no URL and shows the
        // no-connection text instead.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen = open(UiHelper.pcompeRompie, "vid");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertTrue(shows(screen.getWindow().getDecorView(), app.getString(R.string.no_connection)));
    }

    /**
     * Unlike the prefix match in ListsTest, this search of the view tree needs the whole text to
     * be equal.
     */
    private static boolean shows(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void aPushedMessageIsPosted() throws Exception {
        // Keys under the gcm.notification. prefix make RemoteMessage carry a notification part
        // with this title and body.
        Bundle data = new Bundle();
        data.putString("gcm.notification.title", "Plan de lectura");
        data.putString("gcm.notification.body", "Hoy: Salmo 23");
        // setupService builds the service so onMessageReceived can be called on it directly. The
        // post is then awaited, since it may land off the main thread.
        Robolectric.setupService(PushMessagingService.class).onMessageReceived(new RemoteMessage(data));
        waitFor(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Plan de lectura", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hoy: Salmo 23", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aNewTokenIsStoredAndSentToTheServer() throws Exception {
        // The token is kept in preferences with the app version beside it, and is posted to the
        // token server as a form field.
        Robolectric.setupService(PushMessagingService.class).onNewToken("token-1");
        assertEquals("token-1", prefs.getString("registration_id", null));
        assertTrue(prefs.contains("appVersion"));
        // The upload runs on another thread, and the server's thread adds the record, so the test
        // waits for it.
        waitFor(() -> posted.size() == 1);
        assertEquals("POST token=token-1", posted.get(0));
    }

    /**
     * Arms both alarms as the settings switches do, fires each, and checks the notification's tap
     * (the splash with the extras its readers take from the saved record) and the next alarm.
     */
    private void runTheAlarms(ReminderManager alarms, Class<? extends Activity> splash, String origin, String record)
            throws Exception {
        // John (book 43) chapter 3 is made the last chapter read, through lastBook and a "last" +
        // book name key holding "3". isRemember switches the reminder on.
        TestRealms.installSample();
        BookInfo john = BibleRepository.wderraMisera.getBook(app, 43);
        prefs.edit().putBoolean("isUpgraded", true).putInt("isRemember", 1).putInt("lastBook", 43)
                .putString("last" + john.getName(), "3").commit();
        // update arms the daily-verse alarm, with action "1", and updateReminder arms the reading
        // reminder, with action "3", as the settings switches do.
        alarms.update(app);
        alarms.updateReminder(app, true);

        Intent daily = fire("1");
        // The extras are the saved record as the home screens read it, and name a book of the sample.
        List<String> saved = UiHelper.wderraMisera.loadList(app, record);
        // The expected list is the splash class, the Daily action and origin, and the loaded
        // record's elements 0 to 5 and 7. They follow the order of the extras from ChapQuant to
        // imgBg, and element 6 is not among them.
        assertEquals(List.of(splash.getName(), "Daily", "Daily", saved.get(0), saved.get(1), saved.get(2), saved.get(3),
                saved.get(4), saved.get(5), saved.get(7)),
                tap(daily, "Action", origin, "ChapQuant", "v_text", "b_id", "b_name", "v_number", "c_number", "imgBg"));
        // The book the daily verse names is looked up in the sample, and its name and chapter
        // count must match the extras.
        BookInfo book = BibleRepository.wderraMisera.getBook(app, daily.getIntExtra("b_id", 0));
        assertEquals(book.getName(), daily.getStringExtra("b_name"));
        assertEquals(book.getChapterCount(), daily.getIntExtra("ChapQuant", 0));

        // The reminder opens the splash at John 3, the last chapter read, with John's chapter
        // count and name.
        Intent reminder = fire("3");
        assertEquals(List.of(splash.getName(), "Remember", "Remember", "43", "3", String.valueOf(john.getChapterCount()), john.getName()),
                tap(reminder, "Action", origin, "Book", "Chap", "ChapQuant", "BookName"));
        // The reminder also writes a rememberVerse record. Its elements 0 and 2 to 5 are checked
        // against John's chapter count, id, name, then "1" and "3".
        saved = UiHelper.wderraMisera.loadList(app, "rememberVerse");
        assertEquals(List.of(String.valueOf(john.getChapterCount()), "43", john.getName(), "1", "3"),
                List.of(saved.get(0), saved.get(2), saved.get(3), saved.get(4), saved.get(5)));

        // The sepamoshjcv alarms go to SantuaSimien and the kqidjoab ones to NotificationReceiver.
        String receiver = alarms == ReminderManager.wderraMisera ? NotificationReceiver.class.getName() : SantuaSimien.class.getName();
        for (String action : new String[]{"1", "3"}) {
            // Each fired alarm must be armed again, later than now and at most 24 hours ahead.
            waitFor(() -> alarm(action) != null);
            ShadowAlarmManager.ScheduledAlarm next = alarm(action);
            assertEquals(receiver, shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
            assertTrue(next.getTriggerAtMs() > System.currentTimeMillis());
            assertTrue(next.getTriggerAtMs() <= System.currentTimeMillis() + 24 * 3600 * 1000L);
        }
    }

    /** The tap intent's screen and the named extras, as text. */
    private static List<String> tap(Intent intent, String... keys) {
        // Each extra goes through String.valueOf, so a missing key shows as "null" and int extras
        // are compared as text.
        List<String> values = new java.util.ArrayList<>(List.of(intent.getComponent().getClassName()));
        for (String key : keys) values.add(String.valueOf(intent.getExtras().get(key)));
        return values;
    }

    /** Fires the armed alarm of this action and gives the tap intent of the notification it posts. */
    private Intent fire(String action) throws Exception {
        // Earlier notifications are cleared so that the size() == 1 wait can only be met by this
        // alarm's post.
        notifications.cancelAll();
        waitFor(() -> alarm(action) != null);
        // fireAlarm sends the alarm's pending intent, and the receiver posts the notification,
        // possibly from another thread, hence the wait.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm(action));
        waitFor(() -> shadowOf(notifications).size() == 1);
        // The notification's content intent is unwrapped to the intent it was created from.
        return shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
    }

    /**
     * Returns the first scheduled alarm whose pending intent has this action, or null while none
     * is armed. The daily verse uses "1" and the reminder "3".
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    /** Opens a section the way the menus do, and starts the web screen it asks for. */
    private Activity open(UiHelper helper, String section) throws Exception {
        // openSection starts the web screen from the application context. Its intent is read from
        // the application's shadow and turned into a real activity with setup().
        helper.openSection(app, section);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(section, intent.getStringExtra("whoUrl"));
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    private void followMailto(Activity screen, String section) throws Exception {
        WebView web = screen.findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        // The screen loads the base URL followed by the section and a slash.
        assertEquals(LocalAddresses.url + section + "/", url);
        String page;
        // The page is fetched from the server here because the shadow web view renders nothing. A
        // GET with an empty body gets the mailto page.
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The first href holding a mailto URI is taken from the page's markup.
        Matcher link = Pattern.compile("href=\"(mailto:[^\"]+)\"").matcher(page);
        assertTrue(link.find());
        // The client handles the link by starting a chooser around an ACTION_SEND email. The email
        // carries the link's address and its subject parameter.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"tienda@example.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Pedido", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // Following the mail link leaves the web screen open.
        assertFalse(screen.isFinishing());
    }

    /** Lets the app's threads run and their posts reach the main thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, with the main looper idled each round.
        // Alarm, push and network work all run off the main thread.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The site's, the token server's and the config server's address strings read as the local server's. */
    @Implements(Resources.class)
    public static class LocalAddresses extends ShadowResources {

        /**
         * Static because Robolectric creates the shadow instances itself; the before-hook sets it
         * for each test.
         */
        static String url;

        @RealObject
        private Resources real;

        @Implementation
        protected CharSequence getText(int id) {
            // Only these four ids are replaced. Any other string goes to the real
            // Resources.getText through the @Direct reflector, which bypasses the shadow and so
            // does not call back into this method.
            return id == R.string.web_base_url || id == R.string.token_url || id == R.string.server
                || id == R.string.config_url ? url : reflector(Text.class, real).getText(id);
        }

        @ForType(Resources.class)
        interface Text {

            @Direct
            CharSequence getText(int id);
        }
    }
}
