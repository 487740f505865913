/*
 * Builds and posts a notification from a pushed title, body and optional colour, icon and sound on
 * one fixed channel; tapping it opens the app's launch screen. The single enum constant holds no
 * state, so calls do not affect each other.
 */
package support;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import biblia.de.estudio.reina.valera.R;

/** Posts a pushed message as a notification that opens the app. */
public enum NotificationHelper {
    INSTANCE;

    private static final String CHANNEL_ID = "push";

    /**
     * Empty strings leave the defaults: icon names a drawable of the app, color is "#rrggbb", and
     * any sound plays the default notification sound.
     */
    public void showNotification(Context context, String title, String body, String color, String icon, String sound) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating one again with the same id leaves the
        // user's settings for it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // getIdentifier returns 0 for an unknown name, so an unknown icon falls back to
        // ic_notification just as an empty one does.
        int iconId = icon.isEmpty() ? 0 : context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(iconId != 0 ? iconId : R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true);
        if (!color.isEmpty()) {
            try {
                builder.setColor(Color.parseColor(color));
            } catch (IllegalArgumentException ignored) {
                // Not a colour: the default stays.
            }
        }
        // The sound's value is not read; any non-empty text just turns on the default sound.
        if (!sound.isEmpty()) {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // The pending intent must declare its mutability on recent Android versions;
            // UPDATE_CURRENT makes the stored intent take this launch intent's extras.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // The id is the current time cut to an int, so each message usually gets its own
        // notification instead of replacing the last.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
