/*
 * Posts either a daily-verse notification or a reading-reminder notification when a scheduled
 * broadcast arrives, doing the work off the main thread. onReceive checks its inputs, calls
 * goAsync and starts a thread that runs showReminders and then finishes the pending result.
 * showReminders reads shared preferences, opens a Realm database and builds the notification for
 * action "1" (only when the "isUpgraded" preference is set) or action "3" (only when reminders are
 * enabled). It writes the chosen verse or last-read position back to preferences, then calls the
 * ReminderManager update methods and closes the Realm.
 */
package biblia.de.estudio.reina.valera.harturlobre;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;

import biblia.de.estudio.reina.valera.PrevalAltare;
import biblia.de.estudio.reina.valera.LiberSinago;
import biblia.de.estudio.reina.valera.sepamoshjcv.AcostoCspwd;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.core.app.NotificationCompat;

import resources.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.StringArrays;
import resources.Strings;

import java.util.Locale;

import helpers.ReminderManager;

import util.AppUtils;
import util.BibleRepository;
import util.UiHelper;

import model.BookInfo;
import models.Verse;

/**
 * <h3>Punto de entrada para mostrar notificaciones de recordatorios.</h3>
 */

public class SantuaSimien extends BroadcastReceiver {

    /**
     * Shared helper instances read from static fields in the constructor; widgetHelper and
     * reminderSettings both hold the same ReminderManager instance, and the two names only
     * separate its uses.
     */
    private final UiHelper imageHelper;
    private final ReminderManager widgetHelper;
    private final ReminderManager reminderSettings;

    /**
     * Public no-argument constructor, which Android needs to create a receiver declared in the
     * manifest.
     */
    public SantuaSimien() {
        this.imageHelper = UiHelper.pcompeRompie;
        this.widgetHelper = ReminderManager.pcompeRompie;
        this.reminderSettings = ReminderManager.pcompeRompie;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a context or intent there is nothing to show, so the broadcast ends at once.
        if ((context == null) || (intent == null)) {
            return;
        }
        String action = intent.getAction();
        // The action string picks the branch in showReminders; a null or empty action stops here,
        // before any thread is started.
        if ((action == null) || action.isEmpty()) {
            return;
        }
        // goAsync keeps the broadcast alive after onReceive returns, so the database and
        // notification work can run on a new thread instead of the main thread; the PendingResult
        // must be finished exactly once.
        BroadcastReceiver.PendingResult pendingResult = goAsync();
        new Thread(() -> handleInBackground(context, action, pendingResult)).start();
    }

    private void handleInBackground(Context context, String action,
                                    BroadcastReceiver.PendingResult pendingResult) {
        try {
            showReminders(context, action);
        } finally {
            // Finishing in finally ensures the system is released even when showReminders throws;
            // otherwise the broadcast stays pending until the system times it out.
            pendingResult.finish();
        }
    }

    /**
     * <h3>Muestra la notificacion del versiculo del dia o el recordatorio de lectura.</h3>
     *
     * @param context CONTEXTO.
     * @param action  CODIGO DE ACCION ("1" DIARIO, "3" RECORDATORIO).
     */
    private void showReminders(Context context, String action) {
        if (context == null) return;
        String appName = context.getResources().getString(Strings.appName);
        // This string is cut into channel and notification ids below; the daily branch needs at
        // least 7 characters and the reminder branch at least 8, or substring throws.
        String codeString = context.getResources().getString(Strings.notificationCodes);
        AppUtils appUtils = AppUtils.wderraMisera;
        SharedPreferences prefs = appUtils.getPreferences(context);
        if (prefs == null) return;
        // The preference is stored as an int and any nonzero value counts as true; it is only used
        // at the end, in the updateReminder call.
        boolean remember = prefs.getInt("isRemember", 0) != 0;
        BibleRepository repository = BibleRepository.pcompeRompie;
        Locale locale = appUtils.getLocale(context);

        // Text the user sees is read through lCont, built for the locale returned by getLocale,
        // while layouts, intents and the notification manager use the original context.
        Context lCont = AppUtils.localizedContext(context.getApplicationContext(), locale);

        NotificationManager nMgr = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        int notifySmallIcon = Drawables.notificationIcon;
        // The default notification sound may be null; every later use checks for that before
        // setting it.
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The chosen image style id is also saved in the daily verse record and passed to the
        // activity as "imgBg".
        int imgId = imageHelper.getImageStyle(context);
        Bitmap notifyIcon = imageHelper.toBitmap(imageHelper.backgroundDrawable(context, imgId));

        int collapsedLayout = Layouts.notificationCollapsed;

        // Android 12 and later get a separate collapsed layout resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            collapsedLayout = Layouts.notificationCollapsedS;

        Intent intentLink = new Intent(context, LiberSinago.class);
        intentLink.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        boolean daily = prefs.getBoolean("isUpgraded", false);

        io.realm.Realm realm;
        try {
            // Returning here, before openRealm, leaves no Realm to close.
            if (PrevalAltare.defaultDb == null) return;
            // The Realm key comes from preferences and falls back to the app name when none is
            // stored.
            String realmKey = prefs.getString("pproponIepfo", appName);
            realm = PrevalAltare.openRealm(realmKey);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }
        try {
            // If PRO y esta en modo Diario.
            if ((action.equals("1")) && daily) {
                // Both ids are slices of the same code string: the channel uses characters 0 to 4
                // and the notification id characters 2 to 6, so the two overlap.
                String channelId = codeString.substring(0, 5); // Diario
                String notificationId = codeString.substring(2, 7); // Notif ID.
                Verse versiculo;
                try {
                    // No saved record yet means a new verse is picked.
                    if (prefs.getString("ienvieLejos", "").isEmpty() ) {
                        versiculo = repository.getVerse(context, realm, null, true);
                    } else {
                        // The saved record is pipe-separated in the order written below: book id,
                        // position, chapter, verse, image, chapter count, book name, text, reuse
                        // flag. For example "5|5|2|7|3|34|Name|text|1" gives book 5, chapter 2,
                        // verse 7 and flag 1; fewer than 9 fields means a new verse.
                        String[] previousFields = prefs.getString("ienvieLejos", "").split("\\|");
                        if (previousFields.length > 8) {
                            int reuseFlag = appUtils.parseInt(previousFields[8], 1);
                            // The record this method writes always ends in 0, so the stored verse
                            // is reused only when field 8 reads 1; any other value picks a new
                            // verse.
                            if (reuseFlag == 1) {
                                int diaB = appUtils.parseInt(previousFields[0], 1);
                                int diaC = appUtils.parseInt(previousFields[2], 1);
                                int diaV = appUtils.parseInt(previousFields[3], 1);
                                // Obtener Datos del Versiculo a Mostrar.
                                versiculo = repository.getVerse(diaB, diaC, diaV, "", realm);
                            } else {
                                versiculo = repository.getVerse(context, realm, null, true);
                            }
                        } else {
                            versiculo = repository.getVerse(context, realm, null, true);
                        }
                    }
                } catch (NumberFormatException e) {
                    FirebaseCrashlytics.getInstance().recordException(e); // Excepcion.
                    versiculo = repository.getVerse(context, realm, null, true);
                }
                // With no verse nothing is posted, but the update calls after the branch still
                // run.
                if (versiculo != null) {
                    BookInfo bData = repository.getBook(context, versiculo.getBook());
                    String verseText = versiculo.getText();
                    // These defaults stand when the book lookup fails; in that case the record is
                    // not saved either.
                    int verseBid = 1;
                    int verseCid = 1;
                    String verseBname = "";
                    if (bData != null) { // Parametros locales.
                        verseBname = bData.getName();
                        verseBid = bData.getId();
                        verseCid = bData.getPosition();
                    }
                    int verseVnumber = versiculo.getVerse();
                    int verseCnumber = versiculo.getChapter();
                    int chaptersCount = repository.getChapterCount(context, verseBid);
                    // For book "Salmos", chapter 23, verse 1 this gives: Salmos 23:1 "text".
                    String notifySubtitle = verseBname + " " + verseCnumber + ":" + verseVnumber + " \"" + verseText + "\"";
                    if (bData != null) { // Guardar el versiculo del dia.
                        // The chosen verse is stored with reuse flag 0 and later read back by the
                        // parsing above.
                        prefs.edit().putString("ienvieLejos",
                                verseBid + "|" + verseCid + "|" + verseCnumber +
                                        "|" + verseVnumber + "|" + imgId + "|" + chaptersCount +
                                        "|" + verseBname + "|" + verseText + "|0").apply();
                    }
                    Intent intent = new Intent(context, AcostoCspwd.class);
                    intent.putExtra("Action", "Daily");
                    intent.putExtra("ChapQuant", chaptersCount);
                    intent.putExtra("v_text", verseText);
                    intent.putExtra("b_name", verseBname);
                    intent.putExtra("v_number", verseVnumber);
                    intent.putExtra("c_number", verseCnumber);
                    intent.putExtra("b_id", verseBid);
                    intent.putExtra("imgBg", imgId);
                    intent.putExtra("uvalenJuvqf", "Daily");
                    // A unique action per posting keeps this intent from matching an earlier one,
                    // because intent matching ignores extras, so each notification carries its own
                    // verse data.
                    intent.setAction(Long.toString(System.currentTimeMillis()));


                    intentLink.putExtra("Daily", 1);

                    // The request code is the current time cut to an int; FLAG_ONE_SHOT lets the
                    // intent fire once, and FLAG_IMMUTABLE is required on Android 12 and later.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intentLink, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                    // Create Notification.
                    // Expanded.
                    RemoteViews largeLayout = new RemoteViews(context.getPackageName(), Layouts.notificationExpanded);
                    // The expanded view shows the quoted text, while the collapsed view below adds
                    // " (+)" after it.
                    largeLayout.setTextViewText(Ids.verseText, "\"" + verseText + "\"");
                    largeLayout.setTextViewText(Ids.verseReference, verseBname + " " + verseCnumber + ":" + verseVnumber);
                    largeLayout.setImageViewBitmap(Ids.verseImage, notifyIcon);
                    // Collapsed.
                    RemoteViews collapsedLayout2 = new RemoteViews(context.getPackageName(), collapsedLayout);
                    collapsedLayout2.setTextViewText(Ids.verseText, "\"" + verseText + "\" (+)");
                    collapsedLayout2.setTextViewText(Ids.verseReference, verseBname + " " + verseCnumber + ":" + verseVnumber);
                    collapsedLayout2.setImageViewBitmap(Ids.verseImage, notifyIcon);

                    NotificationCompat.Builder noti = new NotificationCompat.Builder(context, channelId)
                            .setSmallIcon(notifySmallIcon)
                            .setContentTitle(lCont.getResources().getString(Strings.notificationTitle))
                            .setContentText(notifySubtitle)
                            .setAutoCancel(true)
                            .setCustomContentView(collapsedLayout2)
                            .setPriority(NotificationCompat.PRIORITY_HIGH); // Prioridad alta.
                    // Before Android 8 the sound is set on the builder; from Android 8 it comes
                    // from the channel instead.
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) && (notificationSound != null)) {
                        noti.setSound(notificationSound);
                    }
                    // Creating a channel whose id already exists does not fail, but its sound set
                    // at first creation is kept by the system.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel notificationChannel = new NotificationChannel(channelId,
                                lCont.getResources().getString(Strings.channelName),
                                NotificationManager.IMPORTANCE_HIGH);
                        if (nMgr != null) {
                            AudioAttributes audioAttributes = (new android.media.AudioAttributes.Builder())
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                            if (notificationSound != null && audioAttributes != null) {
                                notificationChannel.setSound(notificationSound, audioAttributes);
                            }
                            nMgr.createNotificationChannel(notificationChannel);
                        }
                        noti.setChannelId(channelId);
                    }

                    // From Android 7 the expanded view goes through the builder; older versions
                    // assign bigContentView on the built notification further down.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        noti.setCustomBigContentView(largeLayout);
                    }
                    noti.setContentIntent(contentIntent);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel notificationChannel = new NotificationChannel(channelId,
                                lCont.getResources().getString(Strings.channelName), NotificationManager.IMPORTANCE_HIGH);
                        if (nMgr != null) {
                            AudioAttributes audioAttributes = (new android.media.AudioAttributes.Builder())
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                            if (notificationSound != null && audioAttributes != null) {
                                notificationChannel.setSound(notificationSound, audioAttributes);
                            }
                            nMgr.createNotificationChannel(notificationChannel);
                        }
                        noti.setChannelId(channelId);
                    }

                    Notification notificationDa = noti.build();

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        notificationDa.bigContentView = largeLayout;
                    }

                    if (nMgr != null) {
                        // The id is parsed with 1 as the default; posting again with the same id
                        // replaces the earlier daily notification.
                        nMgr.notify(appUtils.parseInt(notificationId, 1), notificationDa);
                    }
                }
            } else {
                // Si esta en modo recordatorio.
                if (action.equals("3") && reminderSettings.isReminderEnabled(context)) {
                    // The reminder ids use characters 2 to 5 for the channel and 4 to 7 for the
                    // notification.
                    String channelId = codeString.substring(2, 6); // Canal.
                    String notificationId = codeString.substring(4, 8); // Notif ID.
                    int smallIcon = notifySmallIcon;
                    // The default icon stays when getSmallIcon throws, and a result of 0 is
                    // replaced further down.
                    try {
                        smallIcon = appUtils.getSmallIcon();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    int lastBook = prefs.getInt("lastBook", 0);
                    // A stored last book of 0 means no reading was recorded, so no reminder is
                    // posted.
                    if (lastBook != 0) {
                        BookInfo bookData = repository.getBook(context, lastBook);
                        String bN = "";
                        if (bookData != null) { // Parametros locales.
                            bN = bookData.getName();
                        }
                        // The book name is also part of the preference key below, so an empty name
                        // posts nothing.
                        if (bN != null && !bN.isEmpty()) {
                            // The last chapter for the book is stored under "last" plus its name,
                            // e.g. "lastSalmos"; a missing value counts as chapter "1", while a
                            // stored empty string posts nothing.
                            String lastChap = prefs.getString("last" + bN, null);
                            if (lastChap == null) lastChap = "1";
                            if (!lastChap.isEmpty()) {
                                // The reminder record uses the same field order as the daily
                                // record, with verse 1 and blank image and text fields.
                                prefs.edit().putString("rememberVerse",
                                        lastBook + "|" + bookData.getPosition() + "|" + lastChap +
                                                "|1| |" + repository.getChapterCount(context, lastBook) + "|" + bN + "| ").apply();

                                Intent intent = new Intent(context, AcostoCspwd.class);
                                intent.putExtra("Action", "Remember");
                                intent.putExtra("Book", lastBook);
                                // The chapter goes to the activity as an int, with 1 as the
                                // default if the stored string does not parse.
                                intent.putExtra("Chap", appUtils.parseInt(lastChap, 1));
                                intent.putExtra("ChapQuant", repository.getChapterCount(context, lastBook));
                                intent.putExtra("BookName", bN);
                                intent.putExtra("uvalenJuvqf", "Remember");
                                PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                                String notificationTitle = appUtils.getArrayString(lCont, StringArrays.reminderTitleStart) + " " + appUtils.getArrayString(lCont, StringArrays.reminderTitleEnd);
                                String startString = appUtils.getArrayString(lCont, StringArrays.reminderTextStart);
                                String subString = " " + bN + " " + lastChap;
                                String notificationText = startString + subString + ", " + lCont.getResources().getString(Strings.notificationTitle);
                                Spannable spannableString = new SpannableString(notificationText);
                                // Bold runs from the end of the opening text to the end, covering
                                // book, chapter and the trailing title; with a 10-character start
                                // and a 40-character text, indices 10 to 40 are bold, and
                                // SPAN_EXCLUSIVE_EXCLUSIVE stops text added at either edge from
                                // turning bold.
                                int start = startString.length();
                                int end = notificationText.length();
                                spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                if (smallIcon == 0) {
                                    smallIcon = notifySmallIcon;
                                }

                                // BigTextStyle lets the whole bold text show when the notification
                                // is expanded.
                                NotificationCompat.Builder noti = new NotificationCompat.Builder(context, channelId)
                                        .setSmallIcon(smallIcon)
                                        .setLargeIcon(BitmapFactory.decodeResource(lCont.getResources(), Drawables.largeIcon))
                                        .setContentTitle(notificationTitle)
                                        .setContentText(spannableString)
                                        .setAutoCancel(true)
                                        .setContentIntent(contentIntent)
                                        .setPriority(NotificationCompat.PRIORITY_HIGH) // Prioridad alta.
                                        .setStyle((new NotificationCompat.BigTextStyle()).bigText(spannableString));
                                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) && (notificationSound != null)) {
                                    noti.setSound(notificationSound);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    NotificationChannel notificationChannel = new NotificationChannel(channelId,
                                            lCont.getResources().getString(Strings.channelName), NotificationManager.IMPORTANCE_HIGH);

                                    if (nMgr != null) {
                                        AudioAttributes audioAttributes = (new android.media.AudioAttributes.Builder())
                                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                                        if (notificationSound != null && audioAttributes != null) {
                                            notificationChannel.setSound(notificationSound, audioAttributes);
                                        }
                                        nMgr.createNotificationChannel(notificationChannel);
                                    }
                                    noti.setChannelId(channelId);
                                }

                                Notification notificationRe = noti.build();

                                if (nMgr != null) {
                                    nMgr.notify(appUtils.parseInt(notificationId, 1), notificationRe);
                                }
                            }
                        }
                    }
                }
            }
            // These calls run after either branch, even when no notification was posted.
            if (reminderSettings.needsSync(context)) {
                widgetHelper.update(context);
            }
            // The reminder condition is checked again so the ReminderManager receives the
            // "isRemember" value only for reminder broadcasts.
            if (action.equals("3") && reminderSettings.isReminderEnabled(context)) {
                widgetHelper.updateReminder(context, remember);
            }
        } catch (Throwable throwable) {
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
            throw throwable;
        }
        // No return happens inside the try, so every normal exit reaches this close.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }
}
