/*
 * Posts one of two local notifications when a broadcast arrives: for action "1", a verse of the
 * day for upgraded users; for action "3", a reminder to go on with the last book read, when
 * reminders are enabled. onReceive hands the work to a background thread under goAsync, and the
 * pending result is finished in a finally block. The worker opens the Realm database named in
 * preferences and picks a verse or the last-read book. It saves a pipe-separated record of the
 * choice back to preferences, builds one-shot PendingIntents to SempitOfrece and registers a
 * notification channel on Android O and later before posting. Afterwards ReminderManager may
 * resync or re-arm its schedule, and the Realm is closed.
 */
package biblia.de.estudio.reina.valera.receiver;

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

import androidx.core.app.NotificationCompat;

import biblia.de.estudio.reina.valera.PrevalAltare;
import biblia.de.estudio.reina.valera.kqidjoab.SempitOfrece;
import biblia.de.estudio.reina.valera.PosaroJerimot;

import helpers.ReminderManager;

import util.AppUtils;
import util.BibleRepository;
import util.UiHelper;

import io.realm.Realm;

import java.util.Locale;

import res.Labels;
import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Strings;

import model.BookInfo;
import models.Verse;

/**
 * Receives the broadcasts for both notification kinds. All state it reads comes from preferences
 * and the Realm database, not from the intent's extras.
 */
public class NotificationReceiver extends BroadcastReceiver {

    private final UiHelper imageHelper = UiHelper.wderraMisera;
    /**
     * schedulerHelper and systemHelper hold the same ReminderManager.wderraMisera object. One is
     * used for the checks below and the other for rescheduling.
     */
    private final ReminderManager schedulerHelper = ReminderManager.wderraMisera;
    private final ReminderManager systemHelper = ReminderManager.wderraMisera;

    @Override
    public void onReceive(Context context, Intent intent) {
        // These early returns happen before goAsync, so there is no pending result left to finish.
        if (context == null || intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (action == null || action.isEmpty()) {
            return;
        }

        // goAsync keeps the broadcast alive after onReceive returns. Its PendingResult must be
        // finished exactly once, which the finally in handleInBackground ensures.
        final PendingResult pendingResult = goAsync();
        new Thread(() -> handleInBackground(context, action, pendingResult)).start();
    }

    private void handleInBackground(Context context, String action, PendingResult pendingResult) {
        try {
            // Any non-empty action gets here. An action other than "1" or "3" posts nothing, but
            // it still opens the Realm and may still trigger the sync step at the end.
            showVerseNotification(context, action);
        } finally {
            // Runs even if the work throws, for example a substring or database error, so the
            // system never waits on an unfinished broadcast.
            pendingResult.finish();
        }
    }

    private void showVerseNotification(Context context, String action) {
        if (context != null) {
            // defaultDatabase is the Realm name used when preferences hold none. channelKey is
            // sliced into fixed character windows that become channel ids and notification ids.
            String defaultDatabase = context.getResources().getString(Strings.defaultDatabase);
            String channelKey = context.getResources().getString(Strings.notificationKeys);
            AppUtils appUtils = AppUtils.wderraMisera;
            SharedPreferences prs = appUtils.getPreferences(context);
            if (prs != null) {
                // Stored as an int, and any non-zero value counts as on. It is read only when the
                // reminder is re-armed at the end.
                boolean isRememberMode = prs.getInt("isRemember", 0) != 0;
                BibleRepository verseRepository = BibleRepository.wderraMisera;
                Locale locale = appUtils.getLocale(context);
                // Titles, labels and channel names come from this locale-adjusted context.
                // Intents, layouts and the system service use the plain context.
                Context notificationContext = AppUtils.localizedContext(context.getApplicationContext(), locale);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService
                        (Context.NOTIFICATION_SERVICE); //define notificationManager

                int iconMaterial = Drawables.notificationIcon;
                Uri alarmSound = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                // The background style is chosen once and decoded to one Bitmap that both custom
                // layouts share. The same resource id is also saved in the daily record and passed
                // as the imgBg extra.
                int imageResource = imageHelper.getImageStyle(context);
                Bitmap background = imageHelper.toBitmap(imageHelper.backgroundDrawable(context, imageResource));
                // Android 12 (S) and later get their own collapsed layout. Older versions use the
                // legacy one.
                int layoutId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        ? Layouts.notificationCollapsed
                        : Layouts.notificationCollapsedLegacy;
                Intent intentAc = new Intent(context, PosaroJerimot.class);
                intentAc.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // The daily verse branch runs only when this is true. The reminder branch does not
                // check it.
                boolean mUpgradeStateInt = prs.getBoolean("isUpgraded", false);
                Realm wordsDb = null;
                try {
                    // When PrevalAltare.defaultDb is null, or opening fails, the method returns
                    // before any notification and before the sync and reminder steps. No Realm is
                    // open then, so nothing is left to close.
                    if (PrevalAltare.defaultDb != null) {
                        String realmName = prs.getString("wazitSvdjo", defaultDatabase);
                        wordsDb = PrevalAltare.openRealm(realmName);
                    } else {
                        return;
                    }
                } catch (Exception er) {
                    appUtils.logError(context, er);
                    return;
                }
                // From here on, the finally below closes the Realm on every path, including early
                // exits and exceptions.
                try {
                    if (action.equals("1") && mUpgradeStateInt) {
                        // This branch needs channelKey to be at least 7 characters long.
                        // Characters 0 to 4 become the channel id and characters 2 to 6 the
                        // notification id.
                        String channelPrefix = channelKey.substring(0, 5);
                        String notificationPrefix = channelKey.substring(2, 7);
                        Verse verse;
                        try {
                            // The previous record holds these fields in order: book id, group,
                            // chapter, verse, image, chapter count, book name, text, flag. An
                            // empty value means there is no record yet, so a new verse is drawn.
                            final String previousVerse = prs.getString("kvuzkxRxkm", "");
                            if (!previousVerse.isEmpty()) {
                                final String[] previousFields = previousVerse.split("\\|");
                                int bookId = 1;
                                int chapterId;
                                int verseId;
                                // The pipe is escaped because split takes a regular expression.
                                // The saved verse is shown again only when the record has at least
                                // nine fields and field 8 parses to 1. For example,
                                // "5|1|3|16|2|21|Name|text|1" reloads book 5, chapter 3, verse 16.
                                // Any other record draws a new verse.
                                if (previousFields.length > 8 && appUtils.parseInt(previousFields[8], 1) == 1) {
                                    bookId = appUtils.parseInt(previousFields[0], 1);
                                    chapterId = appUtils.parseInt(previousFields[2], 1);
                                    verseId = appUtils.parseInt(previousFields[3], 1);
                                    verse = verseRepository.getVerse(bookId, chapterId, verseId, "",
                                            wordsDb);
                                } else {
                                    verse = verseRepository.getVerse(context, wordsDb, null,
                                    true);
                                }
                            } else {
                                verse = verseRepository.getVerse(context, wordsDb, null,
                                true);
                            }
                        } catch (NumberFormatException er) {
                            appUtils.logError(context, er);
                            verse = verseRepository.getVerse(context, wordsDb, null,
                            true);
                        }

                        // A null verse posts nothing, but the sync and reminder steps after the
                        // branch still run.
                        if (verse != null) {
                            BookInfo book = verseRepository.getBook(context, verse.getBook());
                            final String verseTr = verse.getText();
                            String bookName = "";
                            // When the book lookup fails, book id and group default to 1, the
                            // chapter count is taken for book 1 and the record below is not
                            // updated.
                            int bookId = 1;
                            int group = 1;
                            if (book != null) {
                                bookName = book.getName();
                                bookId = book.getId();
                                group = book.getPosition();
                            }
                            int verseNumber = verse.getVerse();
                            int chapId = verse.getChapter();
                            int chapterQuantity = verseRepository.getChapterCount(context, bookId);
                            // For example, book "Name", chapter 3 and verse 16 give: Name 3:16
                            // "text". This is the plain content text shown where custom views are
                            // not used.
                            final String ticker = bookName + " " + chapId + ":" + verseNumber + " \"" + verseTr + "\"";

                            if (book != null) {
                                // The record is written back with flag 0 in field 8. A later run
                                // reloads the same verse only if something else has set that flag
                                // to 1.
                                prs.edit().putString("kvuzkxRxkm",
                                        bookId + "|" + group + "|" + chapId + "|" + verseNumber + "|" +
                                                imageResource + "|" + chapterQuantity + "|" + bookName + "|" +
                                                verseTr + "|" + 0).apply();
                            }

                            Intent dailyIntent = new Intent(context, SempitOfrece.class);
                            dailyIntent.putExtra("Action", "Daily");
                            dailyIntent.putExtra("ChapQuant", chapterQuantity);
                            dailyIntent.putExtra("v_text", verseTr);
                            dailyIntent.putExtra("b_name", bookName);
                            dailyIntent.putExtra("v_number", verseNumber);
                            dailyIntent.putExtra("c_number", chapId);
                            dailyIntent.putExtra("b_id", bookId);
                            dailyIntent.putExtra("imgBg", imageResource);
                            dailyIntent.putExtra("cndgTrasp", "Daily");
                            // A unique action makes every intent different under
                            // Intent.filterEquals, so this PendingIntent is never matched to an
                            // earlier one, whose extras would be kept.
                            dailyIntent.setAction(Long.toString(System.currentTimeMillis()));

                            intentAc.putExtra("Daily", 1);

                            // The request code is the current time in milliseconds cut down to an
                            // int. FLAG_IMMUTABLE is required from Android 12. FLAG_ONE_SHOT lets
                            // the intent be used only once.
                            PendingIntent pending = PendingIntent.getActivity(context,
                                    (int) System.currentTimeMillis(), dailyIntent,
                                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
                            PendingIntent pendingNot = PendingIntent.getActivity(context,
                                    (int) System.currentTimeMillis(), intentAc,
                                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
                            NotificationCompat.Builder builder;         //Create a Notification Builder
                            RemoteViews remoteViewsExp = new RemoteViews(context.getPackageName(),
                                    Layouts.notificationExpanded);
                            remoteViewsExp.setTextViewText(Ids.verseText, "\"" + verseTr + "\"");      //Set the expanded layout textView
                            remoteViewsExp.setTextViewText(Ids.verseReference, bookName + " " + chapId + ":"
                                    + verseNumber);
                            remoteViewsExp.setImageViewBitmap(Ids.verseBackground, background);
                            RemoteViews remoteViewsSmall = new RemoteViews(context.getPackageName(),
                                    layoutId);
                            // The collapsed view adds " (+)" after the quoted verse.
                            remoteViewsSmall.setTextViewText(Ids.verseText, "\"" + verseTr + "\" (" + "+" + ")");      //Set the small layout textViews
                            remoteViewsSmall.setTextViewText(Ids.verseReference, bookName + " " + chapId + ":"
                                    + verseNumber);
                            remoteViewsSmall.setImageViewBitmap(Ids.verseBackground, background);
                            // channelPrefix is passed to the builder as the channel id. On Android
                            // O and later a channel with that id must exist for the notification
                            // to show.
                            builder = new NotificationCompat.Builder(context, channelPrefix)
                                    .setSmallIcon(iconMaterial)        //Set here our small Icon
                                    .setContentTitle(notificationContext.getResources().getString(Strings.notificationTitle))
                                    .setContentText(ticker)
                                    .setAutoCancel(true)
                                    .setCustomContentView(remoteViewsSmall)
                                    .setPriority(NotificationCompat.PRIORITY_HIGH);   //Set the priority to high

                            // Before Android O the sound is set on each notification. From O on,
                            // sound belongs to the channel and is set there.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                if (alarmSound != null) {    //do if build version is less than Oreo
                                    builder.setSound(alarmSound);
                                }
                            }

                            NotificationChannel mNotificationChannel;
                            AudioAttributes audioAttributes;
                            // The channel is registered only if the manager is available. The
                            // builder's channel id is set either way.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {     //Android O and later need a notification channel
                                mNotificationChannel =
                                        new NotificationChannel(channelPrefix,
                                        notificationContext.getResources().getString(Strings.channelName), NotificationManager.IMPORTANCE_HIGH);

                                if (notificationManager != null) {
                                    audioAttributes = new AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                            .build();
                                    if (alarmSound != null && audioAttributes != null) {
                                        mNotificationChannel.setSound(alarmSound, audioAttributes);
                                    }
                                    notificationManager.createNotificationChannel(mNotificationChannel);      //Register the channel
                                }
                                builder.setChannelId(channelPrefix);
                            }

                            // From Android N the expanded layout goes through the builder. Older
                            // versions get it by direct assignment after build.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                builder.setCustomBigContentView(remoteViewsExp);       //Set the expanded layout
                            }
                            builder.setContentIntent(pending);              //Open the reading screen on tap

                            // This uses the same channel ID and name, so the second registration
                            // changes nothing. Importance and sound keep their first values,
                            // because a channel's sound cannot change once it is created.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                //Recreate the channel
                                mNotificationChannel =
                                        new NotificationChannel(channelPrefix, notificationContext.getResources().getString(Strings.channelName), NotificationManager.IMPORTANCE_HIGH);
                                if (notificationManager != null) {
                                    audioAttributes = new AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                            .build();
                                    if (alarmSound != null && audioAttributes != null) {
                                        mNotificationChannel.setSound(alarmSound, audioAttributes);
                                    }
                                    notificationManager.createNotificationChannel(mNotificationChannel);      //Register the channel
                                }
                                builder.setChannelId(channelPrefix);
                            }
                            Notification notification = builder.build();      //Build the Notification
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                notification.bigContentView = remoteViewsExp;                    //Before Android N the expanded view is set directly
                            }
                            if (notificationManager != null) {
                                // notify with a fixed id replaces any earlier notification with
                                // that id. So each daily verse replaces the previous one when the
                                // id is the same.
                                notificationManager.notify(appUtils.parseInt(notificationPrefix, 1), notification);  //Launch Notification
                            }
                        }
                    } else if (action.equals("3") && systemHelper.isReminderEnabled(context)) {
                        // This branch needs channelKey to be at least 8 characters long.
                        // Characters 2 to 5 become the channel id and characters 4 to 7 the
                        // notification id.
                        String channelPrefix = channelKey.substring(2, 6);
                        String notificationPrefix = channelKey.substring(4, 8);
                        int bgSmallIcon;
                        // If getSmallIcon throws, the default notification icon is used. An id of
                        // 0 is mapped to the same icon further down.
                        try{
                            bgSmallIcon = appUtils.getSmallIcon();
                        }
                        catch (Exception er){
                            appUtils.logError(context, er);
                            bgSmallIcon = Drawables.notificationIcon;
                        }
                        // 0 means no book has been recorded, so no reminder is posted. The
                        // schedule steps after the branch still run.
                        int lastBook = prs.getInt("lastBook", 0);
                        if (lastBook != 0) {
                            BookInfo book = verseRepository.getBook(context, lastBook);
                            String bookName = "";
                            if (book != null) {
                                bookName = book.getName();
                            }
                            if (bookName != null && !bookName.isEmpty()) {
                                // The last chapter is kept as a string under "last" followed by
                                // the book name. A missing value becomes "1". An empty stored
                                // value posts nothing.
                                String lastChapter = prs.getString("last" + bookName, null);
                                if (lastChapter == null){
                                    lastChapter = "1";
                                }
                                if (!lastChapter.isEmpty()) {
                                    // The parsed number is used only for the Chap extra. The raw
                                    // string goes into the saved record and the visible text.
                                    final int chapter = appUtils.parseInt(lastChapter, 1);
                                    // The reminder record has eight fields: book id, position,
                                    // chapter, verse fixed at 1, a blank, chapter count, book
                                    // name, and a blank. It has no flag field like the daily
                                    // record.
                                    prs.edit().putString("rememberVerse",
                                            lastBook + "|" + book.getPosition() + "|" + lastChapter + "|" +
                                            "1" + "|" + " " + "|" + verseRepository.getChapterCount(
                                            context, lastBook) + "|" + bookName + "|" + " ").apply();
                                    Intent intents = new Intent(context, SempitOfrece.class);
                                    intents.putExtra("Action", "Remember");
                                    intents.putExtra("Book", lastBook);
                                    intents.putExtra("Chap", chapter);
                                    intents.putExtra("ChapQuant", verseRepository.getChapterCount(
                                            context, lastBook));
                                    intents.putExtra("BookName", bookName);
                                    intents.putExtra("cndgTrasp", "Remember");
                                    // The request code changes with each call, so each reminder
                                    // gets its own PendingIntent even though the intent has no
                                    // unique action.
                                    PendingIntent pending = PendingIntent.getActivity(context,
                                            (int) System.currentTimeMillis(),
                                            intents, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
                                    String title = appUtils.getArrayString(notificationContext, Labels.rememberTitleStart) + " "
                                            + appUtils.getArrayString(notificationContext, Labels.rememberTitleEnd);
                                    final String remember = appUtils.getArrayString(notificationContext, Labels.rememberText);
                                    String fullText = remember + " " + bookName + " " +
                                            lastChapter + ", " + notificationContext.getResources().
                                            getString(Strings.notificationTitle);

                                    // Bold runs from the end of the reminder phrase to the end of
                                    // the text, so it covers the leading space, the book, the
                                    // chapter and the title. For example, a phrase 8 characters
                                    // long puts index 8 onward in bold.
                                    Spannable spannable = new SpannableString(fullText);
                                    int posRemember = remember.length();
                                    int posString = fullText.length();
                                    spannable.setSpan(new StyleSpan(Typeface.BOLD),
                                            posRemember, posString, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    int smallIcon = bgSmallIcon == 0 ? Drawables.notificationIcon : bgSmallIcon;
                                    NotificationCompat.BigTextStyle bigTextStyle;
                                    bigTextStyle = new NotificationCompat.BigTextStyle();
                                    Bitmap bg;
                                    // The large icon is decoded from the localized resources on
                                    // every reminder.
                                    bg = BitmapFactory.decodeResource(notificationContext.getResources(),
                                            Drawables.largeIcon);
                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelPrefix)
                                            .setSmallIcon(smallIcon)
                                            .setLargeIcon(bg)
                                            .setContentTitle(title)
                                            .setContentText(spannable)
                                            .setAutoCancel(true)
                                            .setContentIntent(pending)
                                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                                            .setStyle(bigTextStyle.bigText(spannable));

                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                        if (alarmSound != null) {
                                            builder.setSound(alarmSound);
                                        }
                                    }
                                    NotificationChannel nChannel = null;
                                    AudioAttributes audioAttributes;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        //Android O and later need a notification channel
                                        nChannel =
                                                new NotificationChannel(channelPrefix,
                                                        notificationContext.getResources().
                                                                getString(Strings.channelName),
                                                        NotificationManager.IMPORTANCE_HIGH);
                                        if (notificationManager != null){
                                            audioAttributes = new AudioAttributes.Builder()
                                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                                    .build();
                                            if (alarmSound != null && audioAttributes != null) {
                                                nChannel.setSound(alarmSound, audioAttributes);
                                            }
                                            notificationManager.createNotificationChannel(nChannel);
                                        }
                                        builder.setChannelId(channelPrefix);
                                    }
                                    Notification notification = builder.build();
                                    if (notificationManager != null){
                                        notificationManager.notify(
                                                appUtils.parseInt(notificationPrefix, 1), notification);
                                    }
                                }
                            }
                        }
                    }
                    // This runs after either branch, and after an action that matched neither, as
                    // long as the method has not returned early.
                    if (systemHelper.needsSync(context)){
                        schedulerHelper.update(context);
                    }
                    // The reminder is re-armed only for the reminder action with reminders
                    // enabled. isRememberMode, read before the branch, is passed on.
                    if (action.equals("3") && systemHelper.isReminderEnabled(context)) {
                        schedulerHelper.updateReminder(context, isRememberMode);
                    }
                } finally {
                    // The Realm is closed on the same background thread that opened it. The
                    // isClosed check avoids closing it twice.
                    if (wordsDb != null && !wordsDb.isClosed()) {
                        wordsDb.close();
                    }
                }
            }
        }
    }

}
