/*
 * Schedules or cancels two once-a-day alarms through AlarmManager: the daily verse at 8:00 and the
 * reading reminder at 20:00. update reads the daily verse's setting itself, while updateReminder
 * takes the on/off state from its caller. Both go through arm, which builds a broadcast
 * PendingIntent whose request code is the action's number. Setting an alarm again therefore
 * replaces the earlier schedule instead of adding another.
 */
package helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

import biblia.de.estudio.reina.valera.PrevalAltare;
import util.AppUtils;

/**
 * The alarms of the daily verse (action "1", on while the setting isUpgraded is) and of the
 * reading reminder (action "3", on while isRemember is not 0). Each set of screens has its own
 * receiver: wderraMisera arms receiver.NotificationReceiver (the kqidjoab screens), pcompeRompie
 * harturlobre.SantuaSimien (the sepamoshjcv screens). The receivers (ScheduleHelper, SystemHelper, WidgetHelper,
 * ReminderSettings) arm the next alarm each time one fires.
 */
public enum ReminderManager {
    wderraMisera,
    pcompeRompie;

    /**
     * Prefix of the receiver class names; arm appends the receiver's name under the package.
     */
    private static final String PACKAGE = "biblia.de.estudio.reina.valera.";
    private static final int DAILY_HOUR = 8;
    private static final int REMINDER_HOUR = 20;

    /** Whether the daily verse is on, so that its next alarm is due. */
    public boolean needsSync(Context context) {
        return AppUtils.wderraMisera.getPreferences(context).getBoolean("isUpgraded", false);
    }

    /**
     * Any non-zero isRemember value counts as on.
     */
    public boolean isReminderEnabled(Context context) {
        return AppUtils.wderraMisera.getPreferences(context).getInt("isRemember", 0) != 0;
    }

    /** Arms the next daily verse when it is on, else cancels it. A null context is the app's. */
    public void update(Context context) {
        // Lets callers that have no context at hand still arm or cancel the alarm.
        if (context == null) context = PrevalAltare.getAppContext();
        arm(context, "1", DAILY_HOUR, needsSync(context));
    }

    /** Arms the next reading reminder when remember is set, else cancels it. */
    public void updateReminder(Context context, boolean remember) {
        arm(context, "3", REMINDER_HOUR, remember);
    }

    /** The alarm goes off at the next hour:00 that is still to come. */
    private void arm(Context context, String action, int hour, boolean on) {
        // The intent names its receiver class explicitly, chosen by the constant arm runs on. Its
        // action also identifies which alarm it is.
        Intent intent = new Intent(action).setClassName(context, PACKAGE
                + (this == pcompeRompie ? "harturlobre.SantuaSimien" : "receiver.NotificationReceiver"));
        // The request code is 1 or 3, parsed from the action. With FLAG_UPDATE_CURRENT, a matching
        // pending intent is reused, so cancel and set act on the same alarm. Newer Android
        // releases require a mutability flag.
        PendingIntent alarm = PendingIntent.getBroadcast(context, Integer.parseInt(action), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (!on) {
            // Matches the PendingIntent built from the same action, class and request code, so
            // turning a setting off removes the alarm armed earlier.
            alarms.cancel(alarm);
            return;
        }
        // Starts from now and moves to the given hour, with minutes, seconds and milliseconds at
        // zero.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // A moment that is now or already past moves to tomorrow. At 20:30 with hour 20 the alarm
        // goes at 20:00 the next day; at 7:59 with hour 8 it goes today.
        if (!time.after(Calendar.getInstance())) {
            time.add(Calendar.DAY_OF_MONTH, 1);
        }
        // RTC_WAKEUP wakes the device; set is inexact, so the system may deliver the alarm
        // somewhat later.
        alarms.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), alarm);
    }
}
