/*
 * Registers this device's Firebase Cloud Messaging token with a server and shows incoming push
 * messages as notifications. A token comes either from requestToken, which asks Firebase for the
 * current token, or from the onNewToken callback. Both paths end in sendTokenToServer, which saves
 * the token and the app version code in preferences and then passes the token to TokenRegistrar. A
 * static registering flag is set under the class lock and cleared in the registrar's success or
 * failure callback, so a token that arrives while a registration is running is dropped, not
 * queued. Incoming messages are drawn on a new thread through NotificationHelper, using only their
 * notification payload.
 */
package biblia.de.estudio.reina.valera.push;

import android.content.Context;
import android.content.SharedPreferences;

import biblia.de.estudio.reina.valera.PrevalAltare;

import util.DeviceInfo;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import util.Analytics;
import util.AppUtils;

import support.NotificationHelper;
import support.TokenCallback;

public class PushMessagingService extends FirebaseMessagingService {

    /**
     * True from the start of sendTokenToServer until TokenRegistrar calls back. It is volatile
     * because it is cleared from the callback, which may run on another thread than the one that
     * set it.
     */
    private static volatile boolean registering = false;

    /**
     * The registrar callbacks use this to clear the flag. It is not synchronized, so it relies on
     * the volatile field for visibility.
     */
    static void setRegistering(boolean is_registering) {
        registering = is_registering;
    }

    static void registerToken(Context context, String token) { sendTokenToServer(context, token); }

    public static void requestToken(Context ctx) {
        // Falls back to the application context. If neither is available, nothing is requested and
        // nothing is logged.
        Context context = ctx != null ? ctx : PrevalAltare.getAppContext();
        if (context == null) {
            return;
        }
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed fetch logs the exception text, or "Unknown" when there is none.
                        // A successful fetch with a null token is dropped without a log.
                        if (!task.isSuccessful()) {
                            String errorMessage = (task.getException() != null)
                                    ? task.getException().toString()
                                    : "Unknown";
                            Analytics.wderraMisera.logEvent("Register FCM", "Fail", errorMessage);
                            return;
                        }
                        String token = task.getResult();
                        if (token != null) {
                            registerToken(context, token);
                        }
                    }
                });
    }

    /** After a purchase: registers this device with the server again. */
    public static void update(Context ctx) {
        // Runs the same token fetch as requestToken. If a registration is already in flight, the
        // fetched token is ignored by sendTokenToServer.
        requestToken(ctx);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Returns at once and leaves the drawing to a separate thread.
        new Thread(() -> showRemoteMessage(message)).start();
    }

    private void showRemoteMessage(RemoteMessage message) {
        // Data-only messages have no notification part and show nothing. Each missing field
        // becomes an empty string, and color and sound are turned into text with String.valueOf.
        if (message.getNotification() != null) {
            String title = (message.getNotification().getTitle() != null ? message.getNotification().getTitle() : "");
            String body = (message.getNotification().getBody() != null ? message.getNotification().getBody() : "");
            String color = (message.getNotification().getColor() != null ? String.valueOf(message.getNotification().getColor()) : "");
            String icon = (message.getNotification().getIcon() != null ? message.getNotification().getIcon() : "");
            String sound = (message.getNotification().getSound() != null ? String.valueOf(message.getNotification().getSound()) : "");
            NotificationHelper.INSTANCE.showNotification(this,
                    title,
                    body, color, icon, sound);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        sendTokenToServer(this, token);
    }

    /**
     * synchronized makes checking and setting the registering flag one step, so a callback from
     * requestToken and an onNewToken call cannot both start a registration.
     */
    private static synchronized void sendTokenToServer(Context ctx, String token) {
        Context context = ctx != null ? ctx : PrevalAltare.getAppContext();
        if (context == null || registering) {
            return;
        }
        registering = true;

        final SharedPreferences savedValues =
                AppUtils.wderraMisera.getPreferences(context);
        final int appVersion =
                DeviceInfo.wderraMisera.getVersionCode(context);

        // The token and version are saved before the server call, so they stay stored even if
        // registration then fails. apply writes them asynchronously.
        if (savedValues != null) {
            SharedPreferences.Editor preferencesEditor = savedValues.edit();
            preferencesEditor.putString("registration_id", token);
            preferencesEditor.putInt("appVersion", appVersion);
            preferencesEditor.apply();
        }

        // Both callbacks log the outcome, call finish on the registrar and then clear the flag.
        // Until one of them runs, every later token is ignored.
        TokenRegistrar.INSTANCE.register(token, new TokenCallback() {
            @Override
            public void onSuccess(String responseText) {
                Analytics.wderraMisera.logEvent("Register FCM", "Ok", "Fine");
                TokenRegistrar.INSTANCE.finish();
                setRegistering(false);
            }

            @Override
            public void onFailure(String errorMessage) {
                Analytics.wderraMisera.logEvent("Register FCM", "Fail", errorMessage);
                TokenRegistrar.INSTANCE.finish();
                setRegistering(false);
            }
        });
    }

}
