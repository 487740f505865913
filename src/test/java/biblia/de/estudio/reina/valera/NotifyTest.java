package biblia.de.estudio.reina.valera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import biblia.de.estudio.reina.valera.push.PushMessagingService;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import util.UiHelper;

/**
 * Notifications (daily verse, reading reminder, pushed messages) and the in-app web pages. The
 * site and the token server are a local server on this machine: the app's two address strings are
 * pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotifyTest.LocalAddresses.class)
public class NotifyTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("oqueriaEnsenar", Context.MODE_PRIVATE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final List<String> posted = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            posted.add(exchange.getRequestMethod() + " " + form);
            byte[] body = (form.isEmpty() ? "<a href=\"mailto:tienda@example.org?subject=Pedido\">Escríbenos</a>" : "ok")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        LocalAddresses.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void setK_storeSectionLoadsItsPageAndFollowsAMailtoLink() throws Exception {
        followMailto(open(UiHelper.wderraMisera, "str"), "str");
    }

    @Test
    public void setS_videoSectionLoadsItsPageAndFollowsAMailtoLink() throws Exception {
        followMailto(open(UiHelper.pcompeRompie, "vid"), "vid");
    }

    @Test
    public void aPushedMessageIsPosted() throws Exception {
        Bundle data = new Bundle();
        data.putString("gcm.notification.title", "Plan de lectura");
        data.putString("gcm.notification.body", "Hoy: Salmo 23");
        Robolectric.setupService(PushMessagingService.class).onMessageReceived(new RemoteMessage(data));
        waitFor(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Plan de lectura", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hoy: Salmo 23", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aNewTokenIsStoredAndSentToTheServer() throws Exception {
        Robolectric.setupService(PushMessagingService.class).onNewToken("token-1");
        assertEquals("token-1", prefs.getString("registration_id", null));
        assertTrue(prefs.contains("appVersion"));
        waitFor(() -> posted.size() == 1);
        assertEquals("POST token=token-1", posted.get(0));
    }

    /** Opens a section the way the menus do, and starts the web screen it asks for. */
    private Activity open(UiHelper helper, String section) throws Exception {
        helper.openSection(app, section);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(section, intent.getStringExtra("whoUrl"));
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    private void followMailto(Activity screen, String section) throws Exception {
        WebView web = screen.findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(LocalAddresses.url + section + "/", url);
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("href=\"(mailto:[^\"]+)\"").matcher(page);
        assertTrue(link.find());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"tienda@example.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Pedido", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertFalse(screen.isFinishing());
    }

    /** Lets the app's threads run and their posts reach the main thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The site's and the token server's address strings read as the local server's. */
    @Implements(Resources.class)
    public static class LocalAddresses extends ShadowResources {

        static String url;

        @RealObject
        private Resources real;

        @Implementation
        protected CharSequence getText(int id) {
            return id == R.string.web_base_url || id == R.string.token_url ? url : reflector(Text.class, real).getText(id);
        }

        @ForType(Resources.class)
        interface Text {

            @Direct
            CharSequence getText(int id);
        }
    }
}
