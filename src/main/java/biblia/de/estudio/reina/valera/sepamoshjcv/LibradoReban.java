/*
 * Shows one chapter of verses in a ListView and lets the reader move between chapters and books,
 * highlight, favourite, annotate, copy and share verses, search within the chapter and hear the
 * chapter or a single verse read aloud by a TextToSpeech engine. onCreate reads the intent extras
 * and stored preferences, then posts setupViews, which wires the buttons and list and calls
 * loadChapter. loadChapter starts a thread that opens its own Realm instances, reads verses,
 * prefaces and extra verses, and posts onChapterLoaded back to the UI thread to rebuild the
 * adapter. The position fields (bookNumber, chapterNumber, chapterCount, testament), the display
 * flags mirrored in preferences and the static speechRef engine are shared by these steps and by
 * many anonymous listeners, which reach private state through the static accessor methods.
 */
package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.preference.PreferenceManager;

import adapters.PopupMenuAdapter;
import adapters.VerseAdapter;

import biblia.de.estudio.reina.valera.LiberSinago;
import biblia.de.estudio.reina.valera.PrevalAltare;
import biblia.de.estudio.reina.valera.R;

import callbacks.ChapterPickListener;
import callbacks.ChapterSettingsListener;
import callbacks.NoteListener;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.skydoves.powermenu.CustomPowerMenu;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;

import core.BaseActivity;

import dialogs.ChaptersDialog;
import dialogs.NotesDialog;
import dialogs.TextSizeDialog;

import io.realm.Realm;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import managers.AdHelper;
import ads.AdManager;
import managers.AdSettings;
import managers.BannerLoader;

import model.BookInfo;

import models.Verse;

import util.Analytics;
import util.BibleRepository;
import util.Clock;
import util.PopupItem;
import util.ResourceCache;
import util.SnackHelper;
import util.UiHelper;

/**
 * The implemented listener methods let the search view and the chapter, text size and note dialogs
 * push their results back into this screen's position and display state.
 */
public class LibradoReban extends BaseActivity implements SearchView.OnQueryTextListener, ChapterPickListener,
        ChapterSettingsListener, NoteListener {
    /**
     * Holds the TextToSpeech engine created in startSpeech. It is static, so it outlives a single
     * instance, and being a SoftReference its get() may return null, which is why every use checks
     * both the reference and get(). releaseSpeech sets it to null before shutting the engine down.
     */
    private static SoftReference speechRef;
    /**
     * Cached with searchManager by initSearch on a background thread; onCreate only starts that
     * lookup while either of the two is still null, and onCreateOptionsMenu applies it to the
     * SearchView when both are present.
     */
    private static SearchableInfo searchableInfo;
    private static SearchManager searchManager;
    /**
     * Set from resources in onCreate and used as the fallback value of the "pproponIepfo"
     * preference when a realm is opened.
     */
    private static String defaultRealmName;
    /**
     * Holds color_background; rows without a highlight get it as their background, and
     * onCreateContextMenu compares a row's background with it to tell a highlighted row from a
     * plain one.
     */
    private int accentColor;
    private BottomSheetDialog bottomSheet;
    private int highlightColor;
    private FrameLayout adContainer;
    private int verseTextColor;
    private ViewGroup rootView;
    private int altTextColor;
    /**
     * Shown while the engine starts; the utterance listener dismisses it on the first start, range
     * or done callback, and the init callback dismisses it when there is nothing to speak.
     */
    private ProgressDialog progressDialog;
    private int shareImageStyle;
    /**
     * Saved from the list in onPause and restored in onResume so the scroll position survives a
     * pause.
     */
    private Parcelable listState;
    /**
     * Read from the "modType" preference with default 1; the value 2 selects the alternate menu
     * icon and title and gives highlighted rows the secondary text colour.
     */
    private int modType;
    private UtteranceProgressListener progressListener;
    /**
     * Counts every onDone callback of the current chapter reading; when it equals speechItemCount
     * the whole queue has been spoken.
     */
    private int spokenCount;
    /**
     * Verses of the loaded chapter; callers map verse number n to index n - 1, so verse 1 is
     * element 0.
     */
    private ArrayList verses;
    /**
     * Number of speak and playSilence calls queued by speakChapter; each queued item produces one
     * onDone, which is what makes the equality with spokenCount mean the end of the chapter.
     */
    private int speechItemCount;
    /**
     * Extra verse list read only when PrevalAltare.extrasEnabled; rows look up index verse - 1 and
     * accept the entry only if its number matches.
     */
    private ArrayList commentaries;
    /**
     * Child index of the list row to bring to the top while a chapter is read; it starts at 0 or 1
     * and grows by one on each "SilenceVerse" done callback.
     */
    private int ttsPosition;
    private Verse selectedVerse;
    /**
     * The configuration orientation; buildPopupMenu uses the value 1 to pick the wider popup
     * factor.
     */
    private int orientation;
    private CustomPowerMenu popupMenu;
    /**
     * Captured once in onCreate before any rows exist; the footer's top button scrolls back to it.
     */
    private int firstVisiblePosition;
    /**
     * Derived in startSpeech from the "pref_audio_speed" preference divided by 10, with 1.1 used
     * when the stored value is 0.
     */
    private double speechRate;
    /**
     * Derived in startSpeech from the "pref_audio_voice" preference divided by 10, with 0.8 used
     * when the stored value is 0.
     */
    private double pitch;
    private String bookName;
    private String audioLanguage;
    private String audioVoices;
    /**
     * The most recently posted delayed runnable (scroll, reveal, chapter advance or notice); only
     * this latest one can be removed in onPause and onDestroy.
     */
    private Runnable pendingScroll;
    /**
     * Chapter preface HTML set by onChapterLoaded; it is shown above verse 1 and read aloud before
     * the verses when comments are spoken.
     */
    private String verseNote;
    /**
     * Book preface HTML, non-empty only for chapter 1 because loadChapterData reads it only there.
     */
    private String commentaryHtml;
    /**
     * Scratch value holding the side note of the row currently being built in getView.
     */
    private String verseCommentary;
    /**
     * Where this screen was opened from; "Search" and daily mode mark the target verse, "Remember"
     * and "vmybrkCompren" change back navigation, and several values suppress the interstitial in
     * onChapterLoaded.
     */
    private String origin;
    /**
     * True only after a successful engine init; engine errors and the "ybermeBrazos" preference in
     * onResume reset it, which makes the next listen request go through startSpeech again.
     */
    private boolean ttsAvailable;
    private boolean searchActive;
    private boolean showComments;
    private boolean showNotes;
    private boolean showNumbers;
    private boolean compactMode;
    private boolean adFreeMode;
    /**
     * Set by an orientation change in onCreate or by onNewIntent; while it is true onChapterLoaded
     * skips the interstitial, and changeChapter clears it before moving.
     */
    private boolean needsRefresh;
    /**
     * True while a whole chapter is being read; it survives stopSpeech(1) so that onChapterLoaded
     * restarts reading on the newly loaded chapter.
     */
    private boolean speaking;
    private boolean speakingVerse;
    private boolean noBanner;
    /**
     * This and the next two flags are set by long-click listeners just before openContextMenu and
     * cleared in onContextMenuClosed; they tell onContextItemSelected which text view of the row
     * the menu was opened for.
     */
    private boolean verseNoteLongPressed;
    private boolean commentaryLongPressed;
    private boolean verseLongPressed;
    /**
     * Makes onChapterSelected scroll even when the requested verse equals the current verseNumber;
     * it is consumed by that scroll.
     */
    private boolean forceScroll;
    /**
     * Set by setupViews when a verse number was given and consumed once by onChapterLoaded, so
     * only the first load scrolls to that verse.
     */
    private boolean scrollOnLoad;
    private TextView headerView;
    private SharedPreferences audioPrefs;
    private TextView chapterTitle;
    private AdManager adManager;
    private TextView emptyView;
    private BannerLoader adLoader;
    private ImageView speakerIcon;
    private AdSettings adSettings;
    private ImageView prevChapterButton;
    private AdHelper adHelper;
    private ImageView nextChapterButton;
    private int bookNumber;
    private ImageView prevVerseButton;
    private int chapterNumber;
    private ImageView nextVerseButton;
    private int chapterCount;
    private ImageView menuButton;
    private int testament;
    private View selectedView;
    private int verseNumber;
    private VerseAdapter.ViewHolder viewHolder;
    /**
     * 1 when opened as the daily verse; that mode marks the target verse and changeChapter drops
     * back to 0 on the first move.
     */
    private int dailyMode;
    private VerseAdapter adapter;
    /**
     * When 0, speakChapter first reads the "book chapter" heading and the prefaces; it is set to 0
     * when a new engine gets its listener and on engine errors.
     */
    private int speechOffset;
    private AppCompatActivity activity;
    /**
     * Scratch highlight code: getView writes the code of the row being built, and click handlers
     * write the selected verse's code before deciding to add or remove a highlight.
     */
    private int highlightedVerse;
    private Menu optionsMenu;
    /**
     * Number of books, read from the "bookTotal" preference with the repository count as default;
     * changeChapter never moves past it and updateNavigationButtons disables next at its last
     * chapter.
     */
    private int bookTotal;
    private RelativeLayout toastLayout;
    private int defaultColor;
    private LinearLayout adLayout;
    private final SnackHelper toaster = SnackHelper.pcompeRompie;
    /**
     * The three Realm fields are opened in onStart and closed in onStop and onDestroy; speakVerse
     * reads titles through extrasRealm, while loadChapterData opens its own instances on its
     * worker thread.
     */
    private Realm bibleRealm = null;
    private Realm extrasRealm = null;
    private Realm userRealm = null;
    /**
     * Used by onNewIntent to post the delayed notice, and cleared of pendingScroll in onPause and
     * onDestroy.
     */
    private final ChapterHandler handler = new ChapterHandler(this);
    /**
     * Positions follow the order in which buildPopupMenu adds items: 0 chapters, 1 text size, 2
     * mod type, 3 notes, 4 numbers, then the comments item and the extras item only when their
     * flags allow them.
     */
    private final OnMenuItemClickListener menuCallback = new OnMenuItemClickListener() {
        @Override
        public void onItemClick(int position, Object item) {
            onItemSelected(position, (PopupItem) item);
        }

        public void onItemSelected(int position, PopupItem item) {
            // Opens the chapter picker for the current book; its result comes back through
            // onChapterPicked.
            if (position == 0) {
                ChaptersDialog chaptersDialog = ChaptersDialog.pcompeRompie;
                LibradoReban reban = LibradoReban.this;
                chaptersDialog.show(reban.context, LibradoReban.bookNumberOf(reban), LibradoReban.bookNameOf(LibradoReban.this));
                return;
            }
            // The text size dialog receives the whole current position plus the class name of the
            // host activity.
            if (position == 1) {
                TextSizeDialog textSizeDialog = TextSizeDialog.pcompeRompie;
                LibradoReban reban = LibradoReban.this;
                textSizeDialog.show(reban.context, LibradoReban.verseNumberOf(reban), LibradoReban.bookNumberOf(LibradoReban.this),
                        LibradoReban.chapterNumberOf(LibradoReban.this), LibradoReban.chapterCountOf(LibradoReban.this),
                        LibradoReban.bookNameOf(LibradoReban.this), LibradoReban.dailyModeOf(LibradoReban.this),
                        LibradoReban.activityOf(LibradoReban.this).getClass().getSimpleName());
                return;
            }
            if (position == 2) {
                LibradoReban reban = LibradoReban.this;
                reban.uiHelper.switchModType(reban.context, LibradoReban.modTypeOf(reban), "Verses");
                return;
            }
            // Position 3 is the notes item, so it maps to toggleOption code 2; position 4, the
            // numbers item, maps to code 3.
            if (position == 3) {
                LibradoReban.toggleOption(LibradoReban.this, 2);
                return;
            }
            if (position == 4) {
                LibradoReban.toggleOption(LibradoReban.this, 3);
                return;
            }
            // Position 5 toggles comments only when the menu shows its comments item and the
            // extras.realm file is found under the data directory for the current realm name. Any
            // other position, including 5 without these, toggles the compact setting.
            if (position == 5 && PrevalAltare.commentsMenuEnabled && PrevalAltare.commentsEnabled
                    && LibradoReban.this.uiHelper.findFile(PrevalAltare.getFilesDirPath(),
                    LibradoReban.this.context.getPackageName() + "."
                    + LibradoReban.this.preferences.getString("pproponIepfo", LibradoReban.getDefaultRealmName()),
                    "extras.realm") != null) {
                LibradoReban.toggleOption(LibradoReban.this, 1);
                return;
            }
            LibradoReban.toggleOption(LibradoReban.this, 4);
        }
    };
    /**
     * Both callbacks are empty; the listener is installed on the list in onCreate.
     */
    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}
    };

    /**
     * This and the other static methods below that take a LibradoReban read or write one private
     * field or call one private method; the anonymous listeners in this file go through them.
     */
    static void setCommentaryLongPressed(LibradoReban reban, boolean value) {
        reban.commentaryLongPressed = value;
    }

    /**
     * Moves one chapter in the given direction and crosses into the neighbouring book at either
     * end, persisting the position before reloading. For example, chapter 1 of book 5 with "prev"
     * becomes the last chapter of book 4, and that chapter count also becomes chapterCount. At
     * book 1 chapter 1 with "prev", or any direction other than "next" and "prev", no field
     * changes but the chapter is still reloaded and animated.
     */
    private void changeChapter(String direction) {
        PrevalAltare.activityVisible = true;
        // Called before the position changes, so each chapter move is one ad step for showAdIfDue.
        showAdIfDue();
        if (dailyMode == 1) {
            dailyMode = 0;
        }
        // A bottom sheet left open would act on a verse of the old chapter, because its target is
        // stored in preferences.
        Dialog dialog = bottomSheet;
        if (dialog != null && dialog.isShowing()) {
            bottomSheet.dismiss();
        }
        // Without preferences nothing is moved or persisted, yet loadChapter below still reloads
        // the current chapter.
        SharedPreferences prefs = preferences;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            boolean next = direction.equals("next");
            String nextBook = "";
            if (!next) {
                if (direction.equals("prev")) {
                    needsRefresh = false;
                    // Inside the book only the chapter moves; e.g. chapter 3 stores "2" under
                    // "last" + bookName and becomes chapter 2.
                    if (chapterNumber != 1) {
                        editor.putString("last" + bookName, String.valueOf(chapterNumber - 1));
                        chapterNumber--;
                        origin = "Verse";
                    } else {
                        int prevBookNumber = bookNumber - 1;
                        // Book 0 does not exist, so "prev" from book 1 chapter 1 leaves everything
                        // unchanged.
                        if (prevBookNumber != 0) {
                            BookInfo book = repository.getBook(context, prevBookNumber);
                            // When the book lookup fails nextBook stays empty, so the chapter is
                            // stored under the bare key "last" and bookName becomes empty.
                            if (book != null) {
                                nextBook = book.getName();
                                testament = book.getId();
                            }
                            // The previous book is entered at its last chapter, so its chapter
                            // count serves as both the new chapter number and the new
                            // chapterCount.
                            int lastChapter = repository.getChapterCount(context, prevBookNumber);
                            editor.putInt("lastBook", prevBookNumber);
                            editor.putString("last" + nextBook, String.valueOf(lastChapter));
                            bookNumber = prevBookNumber;
                            chapterNumber = lastChapter;
                            chapterCount = lastChapter;
                            bookName = nextBook;
                            origin = "Verse";
                        }
                    }
                }
            } else {
                needsRefresh = false;
                // Before the last chapter "next" only increments; e.g. chapter 49 of 50 stores
                // "50" and becomes chapter 50.
                if (chapterNumber != chapterCount) {
                    editor.putString("last" + bookName, String.valueOf(chapterNumber + 1));
                    chapterNumber++;
                    origin = "Verse";
                } else {
                    // From the last chapter, "next" goes to chapter 1 of the next book, but only
                    // while the number stays within bookTotal.
                    int nextBookNumber = bookNumber + 1;
                    // Past the last book nothing changes, which leaves the final chapter on
                    // screen.
                    if (nextBookNumber <= bookTotal) {
                        BookInfo book = repository.getBook(context, nextBookNumber);
                        if (book != null) {
                            nextBook = book.getName();
                            testament = book.getId();
                        }
                        int count = repository.getChapterCount(context, nextBookNumber);
                        editor.putInt("lastBook", nextBookNumber);
                        editor.putString("last" + nextBook, String.valueOf(1));
                        bookNumber = nextBookNumber;
                        chapterNumber = 1;
                        chapterCount = count;
                        bookName = nextBook;
                        origin = "Verse";
                    }
                }
            }
            // apply writes asynchronously, so the stored position may land after loadChapter has
            // started reading.
            editor.apply();
        }
        // loadChapter returns at once and the animation plays while the worker thread loads, so it
        // runs on the old rows until onChapterLoaded swaps the adapter.
        loadChapter();
        animateList();
    }

    static int accentColorOf(LibradoReban reban) {
        return reban.accentColor;
    }

    static void setHighlightedVerse(LibradoReban reban, int value) {
        reban.highlightedVerse = value;
    }

    /**
     * Reads one verse: the heading "book chapter verse", one second of silence, the verse title
     * with 900 ms of silence when one exists, then the lower-cased verse text and a final silence.
     * Every item uses queue mode 1, TextToSpeech.QUEUE_ADD, so they play in order after anything
     * already queued. Only the final silence, tagged "SilenceFinalVerse", makes onDone clear
     * speakingVerse and restore the speaker icon.
     */
    private void speakVerse(String text, String number) {
        Analytics tracker = analytics;
        if (tracker != null) {
            tracker.logEvent("Chapter", "TTS", bookName + " " + chapterNumber);
        }
        // Reading is refused while a search is active; that path, like a missing engine, ends in
        // the error message below.
        if (ttsAvailable && !searchActive) {
            SoftReference reference = speechRef;
            if (reference != null && reference.get() != null) {
                // The map values only carry utterance ids; onDone acts on "SilenceFinalVerse" and
                // "SilenceVerse", while the other ids just count.
                HashMap verseParams = utteranceParams("Verse");
                HashMap headerParams = utteranceParams("Header");
                HashMap silenceParams = utteranceParams("Silence");
                HashMap finalParams = utteranceParams("SilenceFinalVerse");
                if (appConfig.shouldShowSpeechHint(context)) {
                    toaster.show(context, rootView, String.valueOf(getResources().getText(R.string.speech_started_hint)),
                            "SHORT", 4);
                }
                speakerIcon.setColorFilter(ContextCompat.getColor(context, R.color.color_text));
                ((TextToSpeech) speechRef.get()).speak(bookName + " " + chapterNumber + " " + number, 1, headerParams);
                ((TextToSpeech) speechRef.get()).playSilence(1000L, 1, silenceParams);
                // The verse number arrives as text; parseInt falls back to 1 when it cannot be
                // read.
                String title = repository.getVerseTitle(testament, chapterNumber, uiHelper.parseInt(number, 1), extrasRealm);
                if (title != null && !title.isEmpty()) {
                    ((TextToSpeech) speechRef.get()).speak(title, 1, headerParams);
                    ((TextToSpeech) speechRef.get()).playSilence(900L, 1, silenceParams);
                }
                speakingVerse = true;
                ((TextToSpeech) speechRef.get()).speak(text.toLowerCase(), 1, verseParams);
                ((TextToSpeech) speechRef.get()).playSilence(900L, 1, finalParams);
                return;
            }
        }
        uiHelper.showMessage(activity, getResources().getStringArray(R.array.tts_errors)[0], 1, 17);
    }

    static int firstVisiblePositionOf(LibradoReban reban) {
        return reban.firstVisiblePosition;
    }

    static void setSpokenCount(LibradoReban reban, int value) {
        reban.spokenCount = value;
    }

    /**
     * Stamps the load time, moves focus off the search field and hides the keyboard before
     * loading. The realm name is read here on the UI thread and handed to the worker thread, which
     * does the Realm work and posts the result back through onChapterLoaded.
     */
    private void loadChapter() {
        PrevalAltare.lastLoadTime = Clock.now();
        listView.requestFocus();
        uiHelper.hideKeyboard(this);
        String realmName = preferences.getString("pproponIepfo", defaultRealmName);
        new Thread(() -> loadChapterData(realmName)).start();
    }

    static ImageView menuButtonOf(LibradoReban reban) {
        return reban.menuButton;
    }

    static void setSpeaking(LibradoReban reban, boolean value) {
        reban.speaking = value;
    }

    /**
     * Back first closes an open popup menu and stops there; otherwise it leaves the screen, going
     * to AquestBichr with the current book only when the screen came from "Remember" or
     * "vmybrkCompren".
     */
    private void registerBackCallback() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (LibradoReban.popupMenuOf(LibradoReban.this) != null && LibradoReban.popupMenuOf(LibradoReban.this).isShowing()) {
                    LibradoReban.popupMenuOf(LibradoReban.this).dismiss();
                    return;
                }
                // The engine is released only when the activity is already finishing at this
                // point.
                if (LibradoReban.this.isFinishing()) {
                    LibradoReban.releaseSpeech(LibradoReban.this);
                }
                if (LibradoReban.originOf(LibradoReban.this) != null && (LibradoReban.originOf(LibradoReban.this).equals("Remember")
                        || LibradoReban.originOf(LibradoReban.this).equals("vmybrkCompren"))) {
                    Intent intent = new Intent(LibradoReban.this, AquestBichr.class);
                    intent.putExtra("Book", LibradoReban.bookNumberOf(LibradoReban.this));
                    intent.putExtra("BookName", LibradoReban.bookNameOf(LibradoReban.this));
                    // The target screen is told that it, too, was opened from "Remember".
                    intent.putExtra("uvalenJuvqf", "Remember");
                    BaseActivity base = LibradoReban.this;
                    base.uiHelper.launch(base, intent);
                }
                BaseActivity base = LibradoReban.this;
                base.uiHelper.closeActivity(base);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    static ImageView speakerIconOf(LibradoReban reban) {
        return reban.speakerIcon;
    }

    static void setSearchActive(LibradoReban reban, boolean value) {
        reban.searchActive = value;
    }

    /**
     * Plays the list entry animation; it is called right after loadChapter, so the animation
     * covers the time the rows take to arrive.
     */
    private void animateList() {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.list_enter);
        listView.startAnimation(animation);
    }

    static boolean showCommentsOf(LibradoReban reban) {
        return reban.showComments;
    }

    static void setForceScroll(LibradoReban reban, boolean value) {
        reban.forceScroll = value;
    }

    /**
     * Flips one display option by code: 1 comments, 2 notes, 3 numbers, 4 compact. The new value
     * is persisted, the matching options menu title is updated, and the adapter is rebuilt because
     * createAdapter captures the flags when the adapter is made. The popup menu is rebuilt last so
     * its titles and icons match the new state. An unknown code changes nothing but still rebuilds
     * both.
     */
    private void toggleOption(int option) {
        CustomPowerMenu menu = popupMenu;
        // A popup left open would keep showing the old titles and icons.
        if (menu != null && menu.isShowing()) {
            popupMenu.dismiss();
        }
        uiHelper.animateVisibility(emptyView, View.GONE, 300L);
        Menu options = this.optionsMenu;
        MenuItem commentsItem;
        MenuItem notesItem;
        MenuItem numbersItem;
        // optionsMenu stays null until onCreateOptionsMenu has run, so the title updates are
        // skipped before that.
        if (options != null) {
            commentsItem = options.findItem(R.id.menu_show_comments);
            notesItem = this.optionsMenu.findItem(R.id.menu_show_notes);
            numbersItem = this.optionsMenu.findItem(R.id.menu_show_numbers);
        } else {
            commentsItem = null;
            notesItem = null;
            numbersItem = null;
        }
        if (option != 1) {
            if (option != 2) {
                if (option != 3) {
                    if (option == 4) {
                        // XOR with true inverts the flag, so each call flips compact mode.
                        compactMode ^= true;
                        preferences.edit().putBoolean("aalabarSenalat", compactMode).apply();
                    }
                } else {
                    if (showNumbers) {
                        showNumbers = false;
                        if (numbersItem != null) {
                            numbersItem.setTitle(getResources().getString(R.string.show_numbers));
                        }
                    } else {
                        showNumbers = true;
                        if (numbersItem != null) {
                            numbersItem.setTitle(getResources().getString(R.string.hide_numbers));
                        }
                    }
                    preferences.edit().putBoolean("showNumbers", showNumbers).apply();
                }
            } else if (!repository.hasUserData(userRealm)) {
                toaster.show(context, rootView, String.valueOf(getResources().getText(R.string.notes_unavailable)), "LONG", 2);
            } else {
                if (showNotes) {
                    showNotes = false;
                    if (notesItem != null) {
                        notesItem.setTitle(getResources().getString(R.string.show_notes));
                    }
                } else {
                    showNotes = true;
                    if (notesItem != null) {
                        notesItem.setTitle(getResources().getString(R.string.hide_notes));
                    }
                }
                preferences.edit().putBoolean("showNotes", showNotes).apply();
            }
        } else {
            if (showComments) {
                showComments = false;
                if (commentsItem != null) {
                    commentsItem.setTitle(getResources().getString(R.string.show_comments));
                }
            } else {
                showComments = true;
                if (commentsItem != null) {
                    commentsItem.setTitle(getResources().getString(R.string.hide_comments));
                }
            }
            preferences.edit().putBoolean("showComments", showComments).apply();
        }
        // A fresh adapter over the current chapter's verses picks up all four flags; the fade-in
        // hides the visible rebuild.
        listView.setAdapter(this.adapter = createAdapter(showComments, showNotes, showNumbers, compactMode, verses));
        uiHelper.fadeIn(listView, 650);
        BaseAdapter currentAdapter = this.adapter;
        if (currentAdapter != null) {
            currentAdapter.notifyDataSetChanged();
        }
        // Replacing the menu object is the only way the popup items pick up new titles and icons.
        popupMenu = buildPopupMenu();
    }

    static ViewGroup rootViewOf(LibradoReban reban) {
        return reban.rootView;
    }

    static void setSpeechOffset(LibradoReban reban, int value) {
        reban.speechOffset = value;
    }

    static String bookNameOf(LibradoReban reban) {
        return reban.bookName;
    }

    static void setVerseCommentary(LibradoReban reban, String value) {
        reban.verseCommentary = value;
    }

    static double pitchOf(LibradoReban reban) {
        return reban.pitch;
    }

    static void setSelectedView(LibradoReban reban, View value) {
        reban.selectedView = value;
    }

    static VerseAdapter.ViewHolder viewHolderOf(LibradoReban reban) {
        return reban.viewHolder;
    }

    static void setVerseLongPressed(LibradoReban reban, boolean value) {
        reban.verseLongPressed = value;
    }

    static int highlightColorOf(LibradoReban reban) {
        return reban.highlightColor;
    }

    static void setAudioLanguage(LibradoReban reban, String value) {
        reban.audioLanguage = value;
    }

    static int modTypeOf(LibradoReban reban) {
        return reban.modType;
    }

    static void setPopupMenu(LibradoReban reban, CustomPowerMenu value) {
        reban.popupMenu = value;
    }

    static Verse selectedVerseOf(LibradoReban reban) {
        return reban.selectedVerse;
    }

    static void setTtsPosition(LibradoReban reban, int value) {
        reban.ttsPosition = value;
    }

    static int dailyModeOf(LibradoReban reban) {
        return reban.dailyMode;
    }

    static void setVerseNoteLongPressed(LibradoReban reban, boolean value) {
        reban.verseNoteLongPressed = value;
    }

    static SnackHelper toasterOf(LibradoReban reban) {
        return reban.toaster;
    }

    static void setTtsAvailable(LibradoReban reban, boolean value) {
        reban.ttsAvailable = value;
    }

    static RelativeLayout toastLayoutOf(LibradoReban reban) {
        return reban.toastLayout;
    }

    static void speakChapter(LibradoReban reban, ArrayList list) {
        reban.speakChapter(list);
    }

    static int highlightedVerseOf(LibradoReban reban) {
        return reban.highlightedVerse;
    }

    static void showColorPicker(LibradoReban reban, int book, int chapter, int position, int color, int verse, String text) {
        reban.showColorPicker(book, chapter, position, color, verse, text);
    }

    static int verseNumberOf(LibradoReban reban) {
        return reban.verseNumber;
    }

    static void releaseSpeech(LibradoReban reban) {
        reban.releaseSpeech();
    }

    static int speechItemCountOf(LibradoReban reban) {
        return reban.speechItemCount;
    }

    static void startSpeech(LibradoReban reban, int mode, String text, String number) {
        reban.startSpeech(mode, text, number);
    }

    static ImageView nextChapterButtonOf(LibradoReban reban) {
        return reban.nextChapterButton;
    }

    static CustomPowerMenu buildPopupMenu(LibradoReban reban) {
        return reban.buildPopupMenu();
    }

    static int defaultColorOf(LibradoReban reban) {
        return reban.defaultColor;
    }

    static void changeChapter(LibradoReban reban, String direction) {
        reban.changeChapter(direction);
    }

    static ImageView prevChapterButtonOf(LibradoReban reban) {
        return reban.prevChapterButton;
    }

    static void speakVerse(LibradoReban reban, String text, String number) {
        reban.speakVerse(text, number);
    }

    static int spokenCountOf(LibradoReban reban) {
        return reban.spokenCount;
    }

    static void toggleOption(LibradoReban reban, int option) {
        reban.toggleOption(option);
    }

    static boolean speakingOf(LibradoReban reban) {
        return reban.speaking;
    }

    /**
     * Returns the static engine reference itself; callers still have to check both the reference
     * and its get() before use.
     */
    static SoftReference speechReference() {
        return speechRef;
    }

    static AppCompatActivity activityOf(LibradoReban reban) {
        return reban.activity;
    }

    static String getDefaultRealmName() {
        return defaultRealmName;
    }

    static boolean showNumbersOf(LibradoReban reban) {
        return reban.showNumbers;
    }

    /**
     * Queues a whole chapter for reading with utterance ids that drive scrolling and the automatic
     * move to the next chapter. Each speak or playSilence call adds one to speechItemCount, and
     * each onDone adds one to spokenCount. For example, with speechOffset 0, comments not read and
     * three verses that have text and no titles, the heading and its silence make 2 items and each
     * verse with its "SilenceVerse" makes 2 more, 8 in all; when the eighth onDone arrives the
     * listener schedules the next chapter. Without an engine only an error message is posted.
     */
    private void speakChapter(ArrayList list) {
        Analytics tracker = analytics;
        if (tracker != null) {
            tracker.logEvent("Chapter", "TTS", bookName);
        }
        if (ttsAvailable) {
            // Comments and prefaces are read only when this audio preference and the on-screen
            // showComments flag are both true.
            boolean readComments = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_audio_comments", false);
            SoftReference reference = speechRef;
            if (reference != null && reference.get() != null) {
                HashMap chapterParams = utteranceParams("Chapter");
                HashMap titleParams = utteranceParams("Titulo");
                HashMap headerParams = utteranceParams("Header");
                HashMap silenceParams = utteranceParams("Silence");
                HashMap verseSilenceParams = utteranceParams("SilenceVerse");
                if (appConfig.shouldShowSpeechHint(context)) {
                    toaster.show(context, rootView, String.valueOf(getResources().getText(R.string.speech_started_hint)),
                            "SHORT", 4);
                }
                speakerIcon.setColorFilter(ContextCompat.getColor(context, R.color.color_text));
                // Both counters restart for every chapter, so the end-of-chapter test compares
                // only this chapter's items.
                spokenCount = 0;
                speechItemCount = 0;
                // The heading and prefaces are queued only when speechOffset is 0.
                if (speechOffset == 0) {
                    ((TextToSpeech) speechRef.get()).speak(bookName + " " + chapterNumber, 1, titleParams);
                    speechItemCount++;
                    ((TextToSpeech) speechRef.get()).playSilence(1000L, 1, silenceParams);
                    speechItemCount++;
                    ttsPosition = 0;
                    // The prefaces belong to the header row, which is why ttsPosition starts at 0
                    // in this case.
                    if (readComments && showComments) {
                        String preface = commentaryHtml;
                        if (preface != null && !preface.isEmpty()) {
                            CharSequence sequence = Html.fromHtml(commentaryHtml).toString().trim();
                            if (sequence.length() > 0) {
                                ((TextToSpeech) speechRef.get()).speak(sequence.toString(), 1, headerParams);
                                speechItemCount++;
                                String note = verseNote;
                                // When a chapter preface follows, the silence after the book
                                // preface is a plain "Silence" so the row does not advance;
                                // otherwise it is "SilenceVerse".
                                if (note != null && !note.isEmpty()) {
                                    ((TextToSpeech) speechRef.get()).playSilence(1000L, 1, silenceParams);
                                } else {
                                    ((TextToSpeech) speechRef.get()).playSilence(1000L, 1, verseSilenceParams);
                                }
                                speechItemCount++;
                            }
                        }
                        String note = verseNote;
                        if (note != null && !note.isEmpty()) {
                            CharSequence sequence = Html.fromHtml(verseNote).toString().trim();
                            if (sequence.length() > 0) {
                                ((TextToSpeech) speechRef.get()).speak(sequence.toString(), 1, headerParams);
                                speechItemCount++;
                                ((TextToSpeech) speechRef.get()).playSilence(1000L, 1, verseSilenceParams);
                                speechItemCount++;
                            }
                        }
                    }
                }
                if (list != null) {
                    // Titles are keyed by verse number and read through the repository without an
                    // open realm.
                    Map titles = repository.getVerseTitles(testament, chapterNumber, null);
                    int size = list.size();
                    int index = 0;
                    while (index < size) {
                        Object item = list.get(index);
                        index++;
                        Verse verse = (Verse) item;
                        String title = (String) titles.get(verse.getNumber());
                        if (title != null && !title.isEmpty()) {
                            ((TextToSpeech) speechRef.get()).speak(title, 1, headerParams);
                            speechItemCount++;
                            ((TextToSpeech) speechRef.get()).playSilence(900L, 1, silenceParams);
                            speechItemCount++;
                        }
                        String text = verse.getExtraText();
                        // A verse with no text queues nothing, not even a silence, so it adds
                        // nothing to either counter.
                        if (text != null && !text.isEmpty()) {
                            ((TextToSpeech) speechRef.get()).speak(text.toLowerCase(), 1, chapterParams);
                            speechItemCount++;
                            // In this mode the verse's footnote is read after an 800 ms pause, and
                            // the advancing "SilenceVerse" is queued only after a non-empty
                            // footnote; continue skips the plain 800 ms silence below.
                            if (readComments && showComments) {
                                CharSequence comment = verse.getFootnote();
                                if (comment != null && comment.length() > 0) {
                                    ((TextToSpeech) speechRef.get()).playSilence(800L, 1, silenceParams);
                                    speechItemCount++;
                                    ((TextToSpeech) speechRef.get()).speak(comment.toString(), 1, headerParams);
                                    speechItemCount++;
                                    ((TextToSpeech) speechRef.get()).playSilence(900L, 1, verseSilenceParams);
                                    speechItemCount++;
                                }
                                continue;
                            }
                            ((TextToSpeech) speechRef.get()).playSilence(800L, 1, verseSilenceParams);
                            speechItemCount++;
                        }
                    }
                    // hasPreface is 1 when prefaces were queued, 0 otherwise.
                    int hasPreface;
                    if (readComments && showComments) {
                        String preface = commentaryHtml;
                        if (preface == null || preface.isEmpty()) {
                            String note = verseNote;
                            if (note == null || note.isEmpty()) {
                                hasPreface = 0;
                            } else {
                                hasPreface = 1;
                            }
                        } else {
                            hasPreface = 1;
                        }
                    } else {
                        hasPreface = 0;
                    }
                    // ttsPosition = 1 - hasPreface: with prefaces reading starts on the header row
                    // at index 0, without them on the first verse row at index 1.
                    ttsPosition = hasPreface ^ 1;
                    speaking = true;
                    // Runs after the queued layout pass; kept in pendingScroll so onPause and
                    // onDestroy can drop it.
                    listView.post(pendingScroll = new Runnable() {
                        @Override
                        public void run() {
                            LibradoReban reban = LibradoReban.this;
                            View child = reban.listView.getChildAt(LibradoReban.ttsPositionOf(reban));
                            // When prefaces are not being read, the preface headers of the
                            // starting row are hidden so the first spoken verse sits at the top.
                            if (child != null && (!readComments || !LibradoReban.showCommentsOf(LibradoReban.this))) {
                                View firstHeader = child.findViewById(R.id.row_header_first);
                                if (firstHeader != null) {
                                    firstHeader.setVisibility(View.GONE);
                                }
                                View secondHeader = child.findViewById(R.id.row_header_second);
                                if (secondHeader != null) {
                                    secondHeader.setVisibility(View.GONE);
                                }
                            }
                            LibradoReban current = LibradoReban.this;
                            current.listView.setSelectionFromTop(LibradoReban.ttsPositionOf(current), 0);
                        }
                    });
                }
            }
            return;
        }
        // speakChapter can be called from the engine's init callback, so the error message is
        // posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LibradoReban reban = LibradoReban.this;
                reban.uiHelper.showMessage(LibradoReban.activityOf(reban),
                        LibradoReban.this.getResources().getStringArray(R.array.tts_errors)[0], 1, 17);
            }
        });
    }

    static LinearLayout adLayoutOf(LibradoReban reban) {
        return reban.adLayout;
    }

    /**
     * Builds the adapter for a verse list. The three resource flags must read "1" for comments,
     * notes and side text to appear at all, and the four boolean parameters are the display flags
     * at the moment the adapter is made. The prefaces are converted from HTML once here and shared
     * by every row. getView decorates each row with extra text, prefaces, notes, numbers and
     * colours and attaches its click handlers.
     */
    private VerseAdapter createAdapter(boolean commentsOn, boolean notesOn, boolean numbersOn, boolean extrasOn, ArrayList list) {
        boolean commentsAvailable = context.getString(R.string.comments_enabled_flag).equals("1");
        boolean notesAvailable = context.getString(R.string.notes_enabled_flag).equals("1");
        boolean sideTextAvailable = context.getString(R.string.side_text_enabled_flag).equals("1");
        int iconColor = ContextCompat.getColor(context, R.color.color_icon);
        int secondaryColor = ContextCompat.getColor(context, R.color.color_secondary);
        int numberWidth = uiHelper.dpToPx(context, 10.0F);
        String removedMessage = String.valueOf(getResources().getText(R.string.highlight_removed));
        ResourceCache.getInstance().load(context);
        String preface = commentaryHtml;
        // Link text is wrapped in bold before conversion; e.g. "<a href=x>y</a>" becomes "<b><a
        // href=x>y</a></b>".
        CharSequence formattedPreface = preface != null
                ? Html.fromHtml(preface.replaceAll("<a ", "<b><a ").replaceAll("</a>", "</a></b>")) : null;
        String note = verseNote;
        CharSequence formattedNote = note != null
                ? Html.fromHtml(note.replaceAll("<a ", "<b><a ").replaceAll("</a>", "</a></b>")) : null;
        CharSequence bookPreface = formattedPreface;
        CharSequence chapterPreface = formattedNote;
        return new VerseAdapter(context, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The row and its holder go into the shared selectedView and viewHolder fields, so
                // after binding those fields describe the last row built, not the row the user
                // touched.
                LibradoReban.setSelectedView(LibradoReban.this, super.getView(position, convertView, parent));
                LibradoReban reban = LibradoReban.this;
                LibradoReban.setViewHolder(reban, (VerseAdapter.ViewHolder) LibradoReban.selectedViewOf(reban).getTag());
                final View rowView = LibradoReban.selectedViewOf(reban);
                // Without a holder tag the recycled view is returned as given.
                if (LibradoReban.viewHolderOf(LibradoReban.this) != null) {
                    TextView verseText = LibradoReban.viewHolderOf(LibradoReban.this).verseText;
                    TextView numberText = LibradoReban.viewHolderOf(LibradoReban.this).numberText;
                    TextView commentText = LibradoReban.viewHolderOf(LibradoReban.this).commentText;
                    TextView noteText = LibradoReban.viewHolderOf(LibradoReban.this).noteText;
                    TextView sideText = LibradoReban.viewHolderOf(LibradoReban.this).sideText;
                    TextView chapterPrefaceText = LibradoReban.viewHolderOf(LibradoReban.this).chapterPrefaceText;
                    TextView bookPrefaceText = LibradoReban.viewHolderOf(LibradoReban.this).bookPrefaceText;
                    TextView extraText = LibradoReban.viewHolderOf(LibradoReban.this).extraText;
                    ImageView menuIcon = LibradoReban.viewHolderOf(LibradoReban.this).menuIcon;
                    int chapter = LibradoReban.viewHolderOf(LibradoReban.this).chapter;
                    int book = LibradoReban.viewHolderOf(LibradoReban.this).book;
                    int verse = LibradoReban.viewHolderOf(LibradoReban.this).verse;
                    numberText.setText(String.valueOf(verse));
                    ArrayList extras = LibradoReban.commentariesOf(LibradoReban.this);
                    String extra = "";
                    int index;
                    // The extra verse for verse n is looked up at index n - 1; e.g. verse 3 reads
                    // element 2 and is shown only if that element's number is also 3.
                    if (extras != null && (index = verse - 1) < LibradoReban.commentariesOf(LibradoReban.this).size()) {
                        try {
                            Verse extraVerse = (Verse) LibradoReban.commentariesOf(LibradoReban.this).get(index);
                            if (extraVerse != null && extraVerse.getNumber() == verse && extraVerse.getExtraText() != null) {
                                extra = extraVerse.getExtraText();
                                extraText.setVisibility(View.VISIBLE);
                                extraText.setText(extra);
                            } else {
                                extraText.setVisibility(View.GONE);
                                extraText.setText("");
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } else {
                        extraText.setVisibility(View.GONE);
                        extraText.setText("");
                    }
                    boolean italic = LibradoReban.viewHolderOf(LibradoReban.this).italic;
                    LibradoReban current = LibradoReban.this;
                    LibradoReban.setHighlightedVerse(current, LibradoReban.viewHolderOf(current).highlight);
                    String noteValue = LibradoReban.viewHolderOf(LibradoReban.this).note;
                    menuIcon.setColorFilter(iconColor);
                    String verseString = extra;
                    // Typeface style 2 is Typeface.ITALIC and 0 is Typeface.NORMAL.
                    if (italic) {
                        verseText.setTypeface(null, 2);
                    } else {
                        verseText.setTypeface(null, 0);
                    }
                    if (sideTextAvailable) {
                        LibradoReban holderOwner = LibradoReban.this;
                        LibradoReban.setVerseCommentary(holderOwner, LibradoReban.viewHolderOf(holderOwner).sideNote);
                        if (LibradoReban.verseCommentaryOf(LibradoReban.this) != null
                                && !LibradoReban.verseCommentaryOf(LibradoReban.this).isEmpty()) {
                            sideText.setVisibility(View.VISIBLE);
                            sideText.setText(LibradoReban.verseCommentaryOf(LibradoReban.this));
                        } else {
                            sideText.setVisibility(View.GONE);
                        }
                    } else {
                        sideText.setVisibility(View.GONE);
                    }
                    // Comments need both the resource flag and the captured commentsOn; the
                    // comment text also checks the live showComments field.
                    if (commentsAvailable && commentsOn) {
                        CharSequence comment = LibradoReban.viewHolderOf(LibradoReban.this).comment;
                        if (comment != null && LibradoReban.showCommentsOf(LibradoReban.this)) {
                            commentText.setText(comment);
                            commentText.setVisibility(View.VISIBLE);
                        } else {
                            commentText.setVisibility(View.GONE);
                        }
                        CharSequence bookPrefaceValue = bookPreface;
                        // The book preface sits above chapter 1 verse 1 only; the chapter preface
                        // below sits above verse 1 of any chapter.
                        if (bookPrefaceValue != null && chapter == 1 && verse == 1) {
                            bookPrefaceText.setText(bookPrefaceValue);
                            bookPrefaceText.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    LibradoReban.setVerseLongPressed(LibradoReban.this, true);
                                    LibradoReban.this.openContextMenu(view);
                                    return true;
                                }
                            });
                            // While a chapter is read aloud the preface visibility is left as it
                            // is, so the headers hidden by speakChapter stay hidden on rebind.
                            if (!LibradoReban.speakingOf(LibradoReban.this)) {
                                bookPrefaceText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            bookPrefaceText.setVisibility(View.GONE);
                        }
                        CharSequence chapterPrefaceValue = chapterPreface;
                        if (chapterPrefaceValue != null && verse == 1) {
                            chapterPrefaceText.setText(chapterPrefaceValue);
                            chapterPrefaceText.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    LibradoReban.setCommentaryLongPressed(LibradoReban.this, true);
                                    LibradoReban.this.openContextMenu(view);
                                    return true;
                                }
                            });
                            if (!LibradoReban.speakingOf(LibradoReban.this)) {
                                chapterPrefaceText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            chapterPrefaceText.setVisibility(View.GONE);
                        }
                    } else {
                        commentText.setVisibility(View.GONE);
                        chapterPrefaceText.setVisibility(View.GONE);
                        bookPrefaceText.setVisibility(View.GONE);
                    }
                    // && binds tighter than ||, so a row is marked when it is the target verse and
                    // has no highlight, either in daily mode or when opened from "Search". The
                    // mark swaps the usual colours: icon colour as background, background colour
                    // for the text.
                    if (LibradoReban.dailyModeOf(LibradoReban.this) == 1 && verse == LibradoReban.verseNumberOf(LibradoReban.this)
                            && LibradoReban.highlightedVerseOf(LibradoReban.this) == 0 || LibradoReban.originOf(LibradoReban.this) != null
                            && LibradoReban.originOf(LibradoReban.this).equals("Search")
                            && verse == LibradoReban.verseNumberOf(LibradoReban.this)
                            && LibradoReban.highlightedVerseOf(LibradoReban.this) == 0) {
                        LibradoReban.selectedViewOf(LibradoReban.this).setBackgroundColor(LibradoReban.defaultColorOf(LibradoReban.this));
                        verseText.setTextColor(LibradoReban.accentColorOf(LibradoReban.this));
                        numberText.setTextColor(LibradoReban.highlightColorOf(LibradoReban.this));
                        menuIcon.setColorFilter(LibradoReban.highlightColorOf(LibradoReban.this));
                        sideText.setTextColor(LibradoReban.highlightColorOf(LibradoReban.this));
                        if (LibradoReban.commentariesOf(LibradoReban.this) != null) {
                            extraText.setTextColor(LibradoReban.accentColorOf(LibradoReban.this));
                        }
                    } else {
                        LibradoReban.selectedViewOf(LibradoReban.this).setBackgroundColor(LibradoReban.accentColorOf(LibradoReban.this));
                        verseText.setTextColor(LibradoReban.verseTextColorOf(LibradoReban.this));
                        numberText.setTextColor(LibradoReban.defaultColorOf(LibradoReban.this));
                        menuIcon.setColorFilter(LibradoReban.defaultColorOf(LibradoReban.this));
                        sideText.setTextColor(LibradoReban.altTextColorOf(LibradoReban.this));
                        if (LibradoReban.commentariesOf(LibradoReban.this) != null) {
                            extraText.setTextColor(LibradoReban.verseTextColorOf(LibradoReban.this));
                        }
                        // A highlighted row takes the colour stored for its highlight code; with
                        // modType 2 its number, side text and menu icon switch to the secondary
                        // colour.
                        if (LibradoReban.highlightedVerseOf(LibradoReban.this) != 0) {
                            View row = LibradoReban.selectedViewOf(LibradoReban.this);
                            LibradoReban owner = LibradoReban.this;
                            UiHelper config = owner.appConfig;
                            row.setBackgroundColor(config.colorForKey(owner.context,
                                    config.keyForCode(LibradoReban.highlightedVerseOf(owner))));
                            if (LibradoReban.modTypeOf(LibradoReban.this) == 2) {
                                sideText.setTextColor(secondaryColor);
                                menuIcon.setColorFilter(secondaryColor);
                                numberText.setTextColor(secondaryColor);
                            }
                        } else {
                            LibradoReban.selectedViewOf(LibradoReban.this).setBackgroundColor(LibradoReban.accentColorOf(LibradoReban.this));
                        }
                    }
                    if (notesAvailable && notesOn) {
                        if (noteValue != null && !noteValue.isEmpty() && LibradoReban.showNotesOf(LibradoReban.this)) {
                            noteText.setVisibility(View.VISIBLE);
                            noteText.setText(noteValue);
                        } else {
                            noteText.setVisibility(View.GONE);
                        }
                    } else {
                        noteText.setVisibility(View.GONE);
                    }
                    // Numbers are hidden only when both the live showNumbers field and the
                    // captured numbersOn are false; INVISIBLE with a 10 dp width keeps a small gap
                    // where the number was.
                    if (!LibradoReban.showNumbersOf(LibradoReban.this) && !numbersOn) {
                        numberText.setWidth(numberWidth);
                        numberText.setVisibility(View.INVISIBLE);
                    } else {
                        numberText.setVisibility(View.VISIBLE);
                    }
                    // This runs after the extra text was filled in, so with extras enabled and
                    // both compact flags off it hides the extra text again.
                    if (!LibradoReban.compactModeOf(LibradoReban.this) && !extrasOn && PrevalAltare.extrasEnabled) {
                        extraText.setVisibility(View.GONE);
                    }
                    // Notes are edited for this row's own book, chapter and verse; the result
                    // returns through onNoteSaved.
                    noteText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NotesDialog.pcompeRompie.show(LibradoReban.this.context, book, chapter, verse, "Vers");
                        }
                    });
                    // A tap on the extra text toggles the highlight of this row, the same way a
                    // row tap does in onVerseClick.
                    extraText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The shared selected row is the last one built; this row's own view
                            // takes its place.
                            LibradoReban.setSelectedView(LibradoReban.this, rowView);
                            // Every row background is set with setBackgroundColor above, so it is
                            // a ColorDrawable and its colour is the starting point of the
                            // animation.
                            int color = ((ColorDrawable) LibradoReban.selectedViewOf(LibradoReban.this).getBackground()).getColor();
                            if (LibradoReban.versesOf(LibradoReban.this) != null) {
                                int index = verse;
                                // Verse n maps to index n - 1; a verse number of 0 or one past the
                                // list leaves no selected verse.
                                if (index > 0) {
                                    index--;
                                    if (index < LibradoReban.versesOf(LibradoReban.this).size()) {
                                        LibradoReban owner = LibradoReban.this;
                                        LibradoReban.setSelectedVerse(owner, (Verse) LibradoReban.versesOf(owner).get(verse - 1));
                                    } else {
                                        LibradoReban.setSelectedVerse(LibradoReban.this, null);
                                    }
                                } else {
                                    LibradoReban.setSelectedVerse(LibradoReban.this, null);
                                }
                            } else {
                                LibradoReban.setSelectedVerse(LibradoReban.this, null);
                            }
                            if (LibradoReban.selectedVerseOf(LibradoReban.this) != null) {
                                LibradoReban owner = LibradoReban.this;
                                LibradoReban.setHighlightedVerse(owner, LibradoReban.selectedVerseOf(owner).getHighlight());
                            }
                            if (LibradoReban.highlightedVerseOf(LibradoReban.this) == 0) {
                                // position is the adapter position; adding 1 matches the ListView
                                // positions passed by onVerseClick, where the header view occupies
                                // position 0.
                                LibradoReban.showColorPicker(LibradoReban.this, book, chapter, position + 1, color, verse, verseString);
                            } else {
                                // Highlight code 0 removes the highlight in storage; the model
                                // verse is cleared too so rebinding shows the plain colour.
                                LibradoReban.this.repository.setHighlight(book, chapter, verse, 0, null);
                                if (LibradoReban.selectedVerseOf(LibradoReban.this) != null) {
                                    LibradoReban.selectedVerseOf(LibradoReban.this).setHighlight(0);
                                }
                                LibradoReban owner = LibradoReban.this;
                                owner.uiHelper.animateBackground(owner.context, LibradoReban.selectedViewOf(owner), color,
                                        LibradoReban.accentColorOf(LibradoReban.this), 300, LibradoReban.dailyModeOf(LibradoReban.this));
                                SnackHelper messages = LibradoReban.toasterOf(LibradoReban.this);
                                LibradoReban target = LibradoReban.this;
                                messages.show(target.context, LibradoReban.rootViewOf(target), removedMessage, "SHORT", 3);
                            }
                            if (LibradoReban.adapterOf(LibradoReban.this) != null) {
                                LibradoReban.adapterOf(LibradoReban.this).notifyDataSetChanged();
                            }
                        }
                    });
                    // A long press on the extra text opens the verse context menu aimed at the
                    // extra text instead of the verse text.
                    extraText.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            LibradoReban.setVerseNoteLongPressed(LibradoReban.this, true);
                            LibradoReban.this.openContextMenu(view);
                            return true;
                        }
                    });
                    menuIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LibradoReban.this.openContextMenu(view);
                        }
                    });
                    // The toast layout is hidden on each bind.
                    LibradoReban.toastLayoutOf(LibradoReban.this).setVisibility(View.INVISIBLE);
                    return LibradoReban.selectedViewOf(LibradoReban.this);
                }
                return convertView;
            }
        };
    }

    static String audioVoicesOf(LibradoReban reban) {
        return reban.audioVoices;
    }

    /**
     * Stores the verse the colour picker will act on in preferences and shows the bottom sheet;
     * sestorbTomaria reads these keys back when a sheet button is tapped. When the sheet is not
     * built yet this call only starts its inflation and returns, so that tap shows nothing.
     */
    private void showColorPicker(int book, int chapter, int position, int color, int verse, String text) {
        SharedPreferences prefs = preferences;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("ver_position_color", position);
            editor.putInt("ver_prior_color", color);
            editor.putInt("derramadAhimelechColores", book);
            editor.putInt("aquellCelebrColores", chapter);
            editor.putInt("opercibBestiasber", verse);
            editor.putString("ver_text", text);
            editor.apply();
        }
        if (bottomSheet == null) {
            prepareBottomSheet();
            return;
        }
        Activity host = this.activity;
        // A dialog must not be shown for a finishing activity.
        if (host != null && !host.isFinishing()) {
            bottomSheet.show();
        }
    }

    static String verseCommentaryOf(LibradoReban reban) {
        return reban.verseCommentary;
    }

    /**
     * Stops and shuts down the shared engine and resets the speaking state. The static reference
     * is cleared first, so other code sees no engine at once, while stop and shutdown run on a
     * separate thread. The speaker icon goes back to its idle colour in every case.
     */
    private void releaseSpeech() {
        SoftReference reference = speechRef;
        if (reference != null && reference.get() != null) {
            TextToSpeech speech = (TextToSpeech) speechRef.get();
            speechRef = null;
            speaking = false;
            speakingVerse = false;
            new Thread(() -> {
                speech.stop();
                speech.shutdown();
            }).start();
        }
        if (progressListener != null) {
            progressListener = null;
        }
        ImageView icon = this.speakerIcon;
        if (icon != null) {
            icon.setColorFilter(ContextCompat.getColor(context, R.color.color_icon));
        }
    }

    static ArrayList commentariesOf(LibradoReban reban) {
        return reban.commentaries;
    }

    /**
     * speak and playSilence take a HashMap of parameters; the "utteranceId" entry is the id handed
     * back to the UtteranceProgressListener callbacks.
     */
    private HashMap utteranceParams(String utteranceId) {
        HashMap map = new HashMap<>();
        map.put("utteranceId", utteranceId);
        return map;
    }

    static int bookNumberOf(LibradoReban reban) {
        return reban.bookNumber;
    }

    static VerseAdapter adapterOf(LibradoReban reban) {
        return reban.adapter;
    }

    /**
     * Wires the footer's previous, next and top buttons. Previous and next call stopSpeech(1),
     * which leaves speaking set, so a chapter being read aloud keeps being read after the new
     * chapter loads.
     */
    private void setupFooter(View footer) {
        prevVerseButton = (ImageView) footer.findViewById(R.id.footer_prev);
        nextVerseButton = (ImageView) footer.findViewById(R.id.footer_next);
        View topButton = (ImageView) footer.findViewById(R.id.footer_top);
        prevVerseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LibradoReban.this.stopSpeech(1);
                LibradoReban.changeChapter(LibradoReban.this, "prev");
            }
        });
        nextVerseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LibradoReban.this.stopSpeech(1);
                LibradoReban.changeChapter(LibradoReban.this, "next");
            }
        });
        // Scrolls back to the position captured in onCreate, then reveals the header layout 200 ms
        // later; the runnable is kept in pendingScroll so it can be cancelled.
        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LibradoReban reban = LibradoReban.this;
                reban.listView.setSelection(LibradoReban.firstVisiblePositionOf(reban));
                LibradoReban owner = LibradoReban.this;
                View list = owner.listView;
                Runnable reveal = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LibradoReban current = LibradoReban.this;
                            current.uiHelper.revealLayout(LibradoReban.adLayoutOf(current), 0);
                            return;
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            return;
                        }
                    }
                };
                LibradoReban.setPendingScroll(owner, reveal);
                list.postDelayed(reveal, 200L);
            }
        });
    }

    static double speechRateOf(LibradoReban reban) {
        return reban.speechRate;
    }

    /**
     * Decides whether a chapter move loads an ad into adContainer. With alwaysShowNative every
     * move loads one while ads are enabled and neither noBanner nor adFreeMode is set. Otherwise a
     * load happens when the shared page counter is a multiple of the interval, read from
     * "wsentarHabla" with the ad_interval resource and 5 as fallbacks, or when the checkValue test
     * on adFlags fails; e.g. counter 10 with interval 5 loads. When ads are disabled the container
     * is emptied instead.
     */
    private void showAdIfDue() {
        if (PrevalAltare.alwaysShowNative) {
            if (appConfig.adsEnabled(context) && !noBanner && !adFreeMode) {
                adLoader.load(context.getApplicationContext(), this.activity, true, adContainer, adManager, adSettings, adHelper);
                return;
            }
        } else if (PrevalAltare.pageCounter.get() % preferences.getInt("wsentarHabla",
                uiHelper.parseInt(context.getResources().getString(R.string.ad_interval), 5)) == 0
                || !uiHelper.checkValue(1, PrevalAltare.adFlags)) {
            if (appConfig.adsEnabled(context) && !noBanner && !adFreeMode) {
                adLoader.load(context.getApplicationContext(), this.activity, true, adContainer, adManager, adSettings, adHelper);
                return;
            }
            if (!appConfig.adsEnabled(context)) {
                Activity host = this.activity;
                if (host != null && !host.isFinishing() && !this.activity.isDestroyed()) {
                    ViewGroup container = adContainer;
                    if (container != null) {
                        container.removeAllViews();
                    }
                }
            }
        }
    }

    static View selectedViewOf(LibradoReban reban) {
        return reban.selectedView;
    }

    /**
     * Builds the dialog once from the asynchronously inflated view, skipping it when the activity
     * is already going away.
     */
    private void onBottomSheetInflated(View view, int resId, ViewGroup parent) {
        if (bottomSheet == null && !isFinishing() && !isDestroyed()) {
            (bottomSheet = new BottomSheetDialog(this)).setContentView(view);
        }
    }

    static String originOf(LibradoReban reban) {
        return reban.origin;
    }

    /**
     * The lookup runs off the UI thread and any failure leaves the cached values null, so the
     * search view simply gets no searchable info.
     */
    private void initSearch() {
        try {
            SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            searchManager = manager;
            if (manager != null) {
                searchableInfo = manager.getSearchableInfo(getComponentName());
            }
        } catch (Exception ignored) {}
    }

    static int chapterNumberOf(LibradoReban reban) {
        return reban.chapterNumber;
    }

    /**
     * Keeps the ad container above the navigation bar: bottom margin = bottom system bar inset + 2
     * dp (unit 1 is TypedValue.COMPLEX_UNIT_DIP). With a 48 px inset at density 2.0 that is 48 + 4
     * = 52 px.
     */
    private WindowInsetsCompat applyAdInsets(View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.bottomMargin = insets.bottom + (int) TypedValue.applyDimension(1, 2.0F, getResources().getDisplayMetrics());
        view.setLayoutParams(layoutParams);
        return windowInsets;
    }

    static SharedPreferences audioPrefsOf(LibradoReban reban) {
        return reban.audioPrefs;
    }

    /**
     * Places the bottom bar below the status bar and toolbar: top margin = status bar inset +
     * action bar height + 5 dp, or 10 dp in landscape (orientation 2). At density 1.0 with a 24 px
     * status bar and a 56 px action bar, portrait gives 24 + 56 + 5 = 85 px; the bottom margin is
     * the navigation bar inset.
     */
    private WindowInsetsCompat applyBottomBarInsets(View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets topInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        TypedValue value = new TypedValue();
        int offset = (getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)
                ? TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics()) : 0)
                + (int) TypedValue.applyDimension(1, getResources().getConfiguration().orientation == 2 ? 10 : 5,
                getResources().getDisplayMetrics());
        layoutParams.topMargin = topInsets.top + offset;
        layoutParams.bottomMargin = insets.bottom;
        view.setLayoutParams(layoutParams);
        return windowInsets;
    }

    static int chapterCountOf(LibradoReban reban) {
        return reban.chapterCount;
    }

    /**
     * A row tap toggles that verse's highlight: without a highlight it opens the colour picker,
     * with one it clears it in storage and in the model and animates the row back to the plain
     * colour. While the note long-press flag is set the tap only marks the row selected.
     */
    private void onVerseClick(AdapterView parent, View view, int position, long id) {
        if (verseNoteLongPressed) {
            view.setSelected(true);
            return;
        }
        VerseAdapter.ViewHolder tag = (VerseAdapter.ViewHolder) view.getTag();
        String text = tag.text;
        int book = tag.book;
        int chapter = tag.chapter;
        int verse = tag.verse;
        ArrayList list = verses;
        int index;
        // Verse n maps to index n - 1; an out-of-range verse leaves selectedVerse null and the
        // verse counts as not highlighted.
        if (list != null && verse > 0 && (index = verse - 1) < list.size()) {
            selectedVerse = (Verse) verses.get(index);
        } else {
            selectedVerse = null;
        }
        Verse current = selectedVerse;
        int highlight = current != null ? current.getHighlight() : 0;
        int color = ((ColorDrawable) view.getBackground()).getColor();
        if (highlight == 0) {
            showColorPicker(book, chapter, position, color, verse, text);
        } else {
            repository.setHighlight(book, chapter, verse, 0, null);
            uiHelper.animateBackground(context, view, color, accentColor, 300, dailyMode);
            toaster.show(context, rootView, String.valueOf(getResources().getText(R.string.highlight_removed)), "SHORT", 3);
            Verse target = selectedVerse;
            if (target != null) {
                target.setHighlight(0);
            }
            BaseAdapter currentAdapter = this.adapter;
            if (currentAdapter != null) {
                currentAdapter.notifyDataSetChanged();
            }
        }
        view.setSelected(true);
    }

    static int verseTextColorOf(LibradoReban reban) {
        return reban.verseTextColor;
    }

    /**
     * Runs posted from onCreate, after the views exist. It resolves the testament id of the book,
     * wires every button and the list, adds the header and footer, registers back handling and
     * starts the first load. The header and footer are added here, before onChapterLoaded sets the
     * first adapter. The bottom sheet inflation starts last so it is ready before the first colour
     * pick.
     */
    private void setupViews(ImageView booksButton) {
        BookInfo book = repository.getBook(context, bookNumber);
        if (book != null) {
            testament = book.getId();
        }
        // Any given verse number other than 0 makes the first load scroll to it.
        if (verseNumber != 0) {
            scrollOnLoad = true;
        }
        booksButton.setOnClickListener(new OpenLibraryClickListener(this));
        if (popupMenu == null) {
            popupMenu = buildPopupMenu();
        }
        menuButton.setOnClickListener(new PopupMenuClickListener(this));
        prevChapterButton.setOnClickListener(new PrevChapterClickListener(this));
        nextChapterButton.setOnClickListener(new NextChapterClickListener(this));
        speakerIcon.setOnClickListener(new SpeechToggleClickListener(this));
        registerForContextMenu(listView);
        listView.setOnItemClickListener(this::onVerseClick);
        View title = this.chapterTitle;
        if (title != null) {
            title.setOnClickListener(new ChapterPickerClickListener(this));
        }
        listView.setOnTouchListener(new SwipeGestureListener(this, context));
        TextView header = headerView = uiHelper.createHeaderView(context, "");
        listView.addHeaderView(header, null, false);
        View footer = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chapter_footer, null, false);
        setupFooter(footer);
        listView.addFooterView(footer);
        registerBackCallback();
        loadChapter();
        prepareBottomSheet();
    }

    static boolean showNotesOf(LibradoReban reban) {
        return reban.showNotes;
    }

    private void openMenu(View view) {
        openContextMenu(view);
    }

    static String audioLanguageOf(LibradoReban reban) {
        return reban.audioLanguage;
    }

    private void setupMoreButton(View view) {
        registerForContextMenu(view);
        view.setOnClickListener(v -> openMenu(v));
    }

    static CustomPowerMenu popupMenuOf(LibradoReban reban) {
        return reban.popupMenu;
    }

    /**
     * Shows search results with the current display flags; skipped when the activity is going
     * away, since the results arrive from a worker thread.
     */
    private void showSearchResults(ArrayList list) {
        if (!isFinishing() && !isDestroyed()) {
            listView.setAdapter(this.adapter = createAdapter(showComments, showNotes, showNumbers, compactMode, list));
            BaseAdapter currentAdapter = this.adapter;
            if (currentAdapter != null) {
                currentAdapter.notifyDataSetChanged();
            }
        }
    }

    static int altTextColorOf(LibradoReban reban) {
        return reban.altTextColor;
    }

    /**
     * Runs on a worker thread and searches only the current chapter; a null result is shown as an
     * empty list.
     */
    private void searchChapter(String query) {
        ArrayList results = repository.getVerses(context, testament, chapterNumber, query, null, null, null);
        ArrayList resultList = results == null ? new ArrayList<>() : results;
        runOnUiThread(() -> showSearchResults(resultList));
    }

    static ProgressDialog progressDialogOf(LibradoReban reban) {
        return reban.progressDialog;
    }

    /**
     * Loads a new native ad only when the container is attached, visible and the caller asked for
     * it; the pending flag is cleared first.
     */
    private void reloadAd(FrameLayout layout, boolean reload) {
        if (layout.getWindowToken() != null && layout.isShown() && reload) {
            PrevalAltare.nativeAdPending = false;
            adLoader.load(getApplicationContext(), this, false, layout, adManager, adSettings, adHelper);
        }
    }

    static int ttsPositionOf(LibradoReban reban) {
        return reban.ttsPosition;
    }

    /**
     * Decides after resume whether the ad container needs a fresh native ad. An empty container
     * always reloads; a container whose first child is a NativeAdView without a headline view also
     * reloads; any other content reloads only while PrevalAltare.nativeAdPending is set. The check
     * is delayed 1000 ms on slow devices and 500 ms otherwise.
     */
    private void checkAd(FrameLayout layout) {
        int childCount = layout.getChildCount();
        boolean reload = true;
        boolean isEmpty = childCount == 0;
        boolean pending = PrevalAltare.nativeAdPending || isEmpty;
        View child;
        if (isEmpty || layout.getChildCount() <= 0 || !((child = layout.getChildAt(0)) instanceof NativeAdView)
                || ((NativeAdView) child).getHeadlineView() != null) {
            reload = pending;
        }
        int delay = PrevalAltare.slowDevice ? 1000 : 500;
        boolean shouldReload = reload;
        layout.postDelayed(() -> reloadAd(layout, shouldReload), delay);
    }

    static boolean compactModeOf(LibradoReban reban) {
        return reban.compactMode;
    }

    /**
     * Failures while scrolling are recorded and the list is left where it is.
     */
    private void scrollToVerse(int position) {
        try {
            listView.smoothScrollToPosition(position);
            listView.setSelection(position);
            return;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }
    }

    static ArrayList versesOf(LibradoReban reban) {
        return reban.verses;
    }

    /**
     * Receives the worker thread's results on the UI thread and ignores them when the activity is
     * going away. It stores the chapter data, sets the titles, builds the adapter, scrolls once if
     * asked, resumes chapter reading when speaking is set, refreshes the navigation buttons and
     * handles ads. The order matters: the adapter and verses must be in place before speakChapter
     * and before updateNavigationButtons, which the reading advance relies on.
     */
    private void onChapterLoaded(ArrayList loadedVerses, String chapterPreface, String bookPreface, ArrayList extraVerses) {
        if (!isFinishing() && !isDestroyed()) {
            verses = loadedVerses;
            verseNote = chapterPreface;
            commentaryHtml = bookPreface;
            commentaries = extraVerses;
            TextView title = this.chapterTitle;
            if (title != null) {
                title.setText(MessageFormat.format("{0} {1}", bookName, Integer.valueOf(chapterNumber)));
            }
            headerView.setText(MessageFormat.format("{0} {1}", bookName, Integer.valueOf(chapterNumber)));
            ArrayList list = verses;
            if (list != null) {
                listView.setAdapter(adapter = createAdapter(showComments, showNotes, showNumbers, compactMode, list));
                if (scrollOnLoad) {
                    scrollOnLoad = false;
                    // List positions count the header as 0, so position n is verse n; verse 1 of a
                    // chapter with a preface scrolls to 0 so the preface in the header stays
                    // visible. E.g. verse 5 scrolls to position 5.
                    int target = verseNote != null && verseNumber == 1 ? 0 : verseNumber;
                    listView.post(() -> scrollToVerse(target));
                }
            }
            // Continuous reading: the old queue is stopped with mode 0 and the new chapter is
            // queued from its start.
            if (speaking) {
                stopSpeech(0);
                speakChapter(verses);
            } else {
                speakerIcon.setColorFilter(ContextCompat.getColor(context, R.color.color_icon));
            }
            updateNavigationButtons();
            adManager.loadBanner(context, activity, this.adFreeMode, adContainer);
            String source = origin;
            // The interstitial is skipped after a refresh, for the "After", "Daily" and "Remember"
            // origins, in ad-free mode and while reading aloud.
            if (source != null && !needsRefresh && !source.equals("After") && !origin.equals("Daily") && !origin.equals("Remember")) {
                boolean adFree = this.adFreeMode;
                if (!adFree && !speaking) {
                    adManager.showInterstitial(context, activity, adFree, adLoader, adSettings, adHelper);
                }
            }
        }
    }

    static boolean ttsAvailableOf(LibradoReban reban) {
        return reban.ttsAvailable;
    }

    /**
     * Runs on a worker thread started by loadChapter and opens its own Realm instances, since
     * Realm instances are confined to the thread that opened them. The book preface is read only
     * for chapter 1 (as preface 0) and is "" otherwise. Any failure is recorded and no result is
     * posted, so the previous rows stay on screen. The finally block closes all three realms.
     */
    private void loadChapterData(String realmName) {
        Realm bible = null;
        Realm extras = null;
        Realm user = null;
        try {
            if (repository == null) {
                repository = BibleRepository.pcompeRompie;
            }
            bible = PrevalAltare.openRealm(realmName);
            extras = PrevalAltare.openRealm("extras");
            user = PrevalAltare.openRealm("user");
            ArrayList loadedVerses = repository.getVerses(context, testament, chapterNumber, "LibradoReban", bible, extras, user);
            String chapterPreface = repository.getPreface(testament, chapterNumber, extras);
            String bookPreface = chapterNumber == 1 ? repository.getPreface(testament, 0, extras) : "";
            ArrayList extraVerses = PrevalAltare.extrasEnabled
                    ? repository.getExtraVerses(testament, chapterNumber,
                    context.getResources().getString(R.string.extra_verses_label), bible) : null;
            runOnUiThread(() -> onChapterLoaded(loadedVerses, chapterPreface, bookPreface, extraVerses));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (bible != null) {
                bible.close();
            }
            if (extras != null) {
                extras.close();
            }
            if (user != null) {
                user.close();
            }
        }
    }

    static void setPendingScroll(LibradoReban reban, Runnable runnable) {
        reban.pendingScroll = runnable;
    }

    /**
     * Disables previous at book 1 chapter 1 and next at the last chapter of the last book, in both
     * the toolbar and the footer; the automatic advance after reading checks nextChapterButton's
     * enabled state.
     */
    private void updateNavigationButtons() {
        if (bookNumber == 1 && chapterNumber == 1) {
            prevChapterButton.setColorFilter(ContextCompat.getColor(context, R.color.color_disabled));
            prevChapterButton.setEnabled(false);
            prevVerseButton.setColorFilter(ContextCompat.getColor(context, R.color.color_disabled));
            prevVerseButton.setEnabled(false);
        } else {
            prevChapterButton.setColorFilter(ContextCompat.getColor(context, R.color.color_icon));
            prevChapterButton.setEnabled(true);
            prevVerseButton.setColorFilter(ContextCompat.getColor(context, R.color.color_icon));
            prevVerseButton.setEnabled(true);
        }
        if (bookNumber == bookTotal && chapterNumber == chapterCount) {
            nextChapterButton.setColorFilter(ContextCompat.getColor(context, R.color.color_disabled));
            nextChapterButton.setEnabled(false);
            nextVerseButton.setColorFilter(ContextCompat.getColor(context, R.color.color_disabled));
            nextVerseButton.setEnabled(false);
            return;
        }
        nextChapterButton.setColorFilter(ContextCompat.getColor(context, R.color.color_icon));
        nextChapterButton.setEnabled(true);
        nextVerseButton.setColorFilter(ContextCompat.getColor(context, R.color.color_icon));
        nextVerseButton.setEnabled(true);
    }

    static void setViewHolder(LibradoReban reban, VerseAdapter.ViewHolder holder) {
        reban.viewHolder = holder;
    }

    /**
     * Creates a new engine and, once it is ready, starts reading: mode 1 reads the chapter, mode 2
     * the given verse, any other mode only closes the progress dialog. The rate and pitch come
     * from preference integers in tenths; e.g. a stored speed of 15 gives 1.5, and a stored 0
     * falls back to 1.1 for rate and 0.8 for pitch.
     */
    private void startSpeech(int mode, String text, String number) {
        progressDialog = new ProgressDialog(context);
        // A verse number selects the "listen verse" title; the chapter case passes an empty
        // number.
        if (number != null && !number.isEmpty()) {
            progressDialog.setTitle(getResources().getString(R.string.listen_verse));
        } else {
            progressDialog.setTitle(getResources().getString(R.string.listen_chapter));
        }
        progressDialog.setMessage(getResources().getString(R.string.loading_voice));
        progressDialog.setProgressStyle(0);
        progressDialog.setCancelable(true);
        Activity host = this.activity;
        if (host != null && !host.isFinishing()) {
            progressDialog.show();
        }
        audioLanguage = (audioPrefs = PreferenceManager.getDefaultSharedPreferences(this))
                .getString("pref_audio_lang", getString(R.string.default_tts_language));
        audioVoices = audioPrefs.getString("pref_audio_voices", null);
        speechRate = audioPrefs.getInt("pref_audio_speed", 0);
        double voicePitch = audioPrefs.getInt("pref_audio_voice", 0);
        pitch = voicePitch;
        double rate = speechRate;
        if (rate == 0.0) {
            speechRate = 1.1;
        } else {
            speechRate = (float) rate / 10.0F;
        }
        if (voicePitch == 0.0) {
            pitch = 0.8;
        } else {
            pitch = (float) voicePitch / 10.0F;
        }
        // A new engine is bound to the named engine package each time. It is held through a
        // SoftReference, so every use checks that get() still returns an engine. The progress
        // listener is attached only when the reference is still alive right after creation. An
        // engine left from before is shut down first.
        if (speechRef != null && speechRef.get() != null) {
            ((TextToSpeech) speechRef.get()).shutdown();
        }
        // The engine is bound to the package com.google.android.tts; onInit runs once it has
        // started or failed.
        if ((speechRef = new SoftReference<>(new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Status 0 is TextToSpeech.SUCCESS and -1 is TextToSpeech.ERROR.
                if (status == 0) {
                    try {
                        if (LibradoReban.speechReference() != null && LibradoReban.speechReference().get() != null) {
                            // Any availability result other than 0 (LANG_AVAILABLE) triggers a
                            // fallback: "tl" becomes "fil", "gu" becomes "gu_IN", and anything
                            // else becomes the default language resource.
                            if (((TextToSpeech) LibradoReban.speechReference().get())
                                    .isLanguageAvailable(new Locale(LibradoReban.audioLanguageOf(LibradoReban.this))) != 0) {
                                if (LibradoReban.audioLanguageOf(LibradoReban.this).equals("tl")) {
                                    LibradoReban.setAudioLanguage(LibradoReban.this, "fil");
                                } else if (LibradoReban.audioLanguageOf(LibradoReban.this).equals("gu")) {
                                    LibradoReban.setAudioLanguage(LibradoReban.this, "gu_IN");
                                } else {
                                    LibradoReban reban = LibradoReban.this;
                                    LibradoReban.setAudioLanguage(reban,
                                            reban.context.getResources().getString(R.string.default_tts_language));
                                }
                            }
                            // Underscores become hyphens to form a language tag, e.g. "gu_IN"
                            // becomes "gu-IN".
                            Locale locale = Locale.forLanguageTag(LibradoReban.audioLanguageOf(LibradoReban.this).replace('_', '-'));
                            ((TextToSpeech) LibradoReban.speechReference().get()).setLanguage(locale);
                            ((TextToSpeech) LibradoReban.speechReference().get())
                                    .setPitch((float) LibradoReban.pitchOf(LibradoReban.this));
                            ((TextToSpeech) LibradoReban.speechReference().get())
                                    .setSpeechRate((float) LibradoReban.speechRateOf(LibradoReban.this));
                            // Without a stored voice description, the engine's current voice is
                            // saved as name;locale;quality;latency;network;features. The
                            // audioVoices field is not changed here, so the parse below is skipped
                            // in this call.
                            if (LibradoReban.audioVoicesOf(LibradoReban.this) == null
                                    || !LibradoReban.audioVoicesOf(LibradoReban.this).contains(";")) {
                                Voice voice = ((TextToSpeech) LibradoReban.speechReference().get()).getVoice();
                                if (voice != null) {
                                    String voiceDescription = voice.getName() + ";" + voice.getLocale() + ";" + voice.getQuality()
                                            + ";" + voice.getLatency() + ";" + voice.isNetworkConnectionRequired() + ";"
                                            + voice.getFeatures();
                                    LibradoReban reban = LibradoReban.this;
                                    reban.uiHelper.savePreference(LibradoReban.audioPrefsOf(reban), voiceDescription,
                                            "pref_audio_voices");
                                }
                            }
                        }
                        if (LibradoReban.audioVoicesOf(LibradoReban.this) != null
                                && LibradoReban.audioVoicesOf(LibradoReban.this).contains(";")
                                && LibradoReban.audioVoicesOf(LibradoReban.this).length() > 1) {
                            // The stored description is split back into its six fields: part 1 is
                            // a locale such as "xx_YY" split into language and country, and part 5
                            // is a bracketed feature list whose first and last characters are
                            // dropped before splitting on commas, e.g. "[a,b]" gives {"a","b"}.
                            String[] parts = LibradoReban.audioVoicesOf(LibradoReban.this).split(";");
                            if (parts.length > 1) {
                                String[] localeParts = parts[1].split("_");
                                String features = parts[5];
                                String[] featureList = features.substring(1, features.length() - 1).split(",");
                                if (localeParts.length > 1 && featureList.length > 0) {
                                    Set featureSet = new HashSet<>(Arrays.asList(featureList));
                                    // "female" is tested first because it also contains "male".
                                    if (parts[0].contains("female")) {
                                        featureSet.add("female");
                                    } else if (parts[0].contains("male")) {
                                        featureSet.add("male");
                                    }
                                    Voice voice = new Voice(parts[0], new Locale(localeParts[0], localeParts[1]),
                                            Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
                                            Boolean.parseBoolean(parts[4]), featureSet);
                                    if (LibradoReban.speechReference() != null && LibradoReban.speechReference().get() != null) {
                                        ((TextToSpeech) LibradoReban.speechReference().get()).setVoice(voice);
                                    }
                                }
                            }
                        }
                        LibradoReban.setTtsAvailable(LibradoReban.this, true);
                        // Flag 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON; stopSpeech
                        // clears it.
                        LibradoReban.this.getWindow().addFlags(128);
                        int speechMode = mode;
                        if (speechMode == 1) {
                            LibradoReban reban = LibradoReban.this;
                            LibradoReban.speakChapter(reban, LibradoReban.versesOf(reban));
                            return;
                        }
                        if (speechMode == 2) {
                            LibradoReban.speakVerse(LibradoReban.this, text, number);
                            return;
                        }
                        if (LibradoReban.progressDialogOf(LibradoReban.this) != null
                                && LibradoReban.progressDialogOf(LibradoReban.this).isShowing()) {
                            LibradoReban.progressDialogOf(LibradoReban.this).dismiss();
                            return;
                        }
                    } catch (NullPointerException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        return;
                    }
                } else if (status == -1) {
                    LibradoReban.setTtsAvailable(LibradoReban.this, false);
                    if (LibradoReban.progressDialogOf(LibradoReban.this) != null
                            && LibradoReban.progressDialogOf(LibradoReban.this).isShowing()) {
                        LibradoReban.progressDialogOf(LibradoReban.this).dismiss();
                    }
                    LibradoReban reban = LibradoReban.this;
                    reban.uiHelper.showMessage(LibradoReban.activityOf(reban),
                            LibradoReban.this.getResources().getStringArray(R.array.tts_errors)[0], 1, 17);
                    LibradoReban.setSpeakingVerse(LibradoReban.this, false);
                    LibradoReban.speakerIconOf(LibradoReban.this)
                            .setColorFilter(ContextCompat.getColor(LibradoReban.this.context, R.color.color_icon));
                }
            }
        }, "com.google.android.tts"))).get() != null) {
            // The listener is attached only while the new engine is still reachable; speechOffset
            // 0 makes the next chapter reading start with the heading.
            speechOffset = 0;
            ((TextToSpeech) speechRef.get()).setOnUtteranceProgressListener(progressListener = new UtteranceProgressListener() {
                // Resets the speaking state after an utterance error; onError calls it through
                // runOnUiThread.
                private void handleError() {
                    LibradoReban.setSpeechOffset(LibradoReban.this, 0);
                    LibradoReban.setTtsAvailable(LibradoReban.this, false);
                    if (LibradoReban.progressDialogOf(LibradoReban.this) != null
                            && LibradoReban.progressDialogOf(LibradoReban.this).isShowing()) {
                        LibradoReban.progressDialogOf(LibradoReban.this).dismiss();
                    }
                    LibradoReban reban = LibradoReban.this;
                    reban.uiHelper.showMessage(LibradoReban.activityOf(reban),
                            LibradoReban.this.getResources().getStringArray(R.array.tts_errors)[0], 1, 17);
                    LibradoReban.setSpeakingVerse(LibradoReban.this, false);
                    LibradoReban.speakerIconOf(LibradoReban.this)
                            .setColorFilter(ContextCompat.getColor(LibradoReban.this.context, R.color.color_icon));
                }

                @Override
                public void onDone(String utteranceId) {
                    // Utterance callbacks arrive off the UI thread, so the icon change is posted
                    // to it.
                    if (utteranceId.equals("SilenceFinalVerse")) {
                        LibradoReban.setSpeakingVerse(LibradoReban.this, false);
                        LibradoReban.activityOf(LibradoReban.this).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LibradoReban.speakerIconOf(LibradoReban.this)
                                        .setColorFilter(ContextCompat.getColor(LibradoReban.this.context, R.color.color_icon));
                            }
                        });
                    }
                    LibradoReban reban = LibradoReban.this;
                    // Every finished utterance counts, including silences, matching how
                    // speechItemCount was built.
                    LibradoReban.setSpokenCount(reban, LibradoReban.spokenCountOf(reban) + 1);
                    // Each verse-ending silence moves reading one row on; the scroll runs 150 ms
                    // later on the list's thread.
                    if (utteranceId.equals("SilenceVerse")) {
                        LibradoReban current = LibradoReban.this;
                        LibradoReban.setTtsPosition(current, LibradoReban.ttsPositionOf(current) + 1);
                        LibradoReban owner = LibradoReban.this;
                        View list = owner.listView;
                        Runnable scroll = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    LibradoReban target = LibradoReban.this;
                                    target.listView.setSelectionFromTop(LibradoReban.ttsPositionOf(target), 0);
                                    return;
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    return;
                                }
                            }
                        };
                        LibradoReban.setPendingScroll(owner, scroll);
                        list.postDelayed(scroll, 150L);
                    }
                    if (LibradoReban.progressDialogOf(LibradoReban.this) != null
                            && LibradoReban.progressDialogOf(LibradoReban.this).isShowing()) {
                        LibradoReban.progressDialogOf(LibradoReban.this).dismiss();
                    }
                    // When every queued item is done, the next chapter is opened 3 seconds later
                    // with speaking set, so onChapterLoaded queues it; on the last chapter reading
                    // ends and the icon goes back to idle.
                    if (LibradoReban.spokenCountOf(LibradoReban.this) == LibradoReban.speechItemCountOf(LibradoReban.this)) {
                        LibradoReban owner = LibradoReban.this;
                        View list = owner.listView;
                        Runnable advance = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (LibradoReban.nextChapterButtonOf(LibradoReban.this).isEnabled()) {
                                        LibradoReban.setSpeaking(LibradoReban.this, true);
                                        LibradoReban.changeChapter(LibradoReban.this, "next");
                                        return;
                                    }
                                    LibradoReban.setSpeaking(LibradoReban.this, false);
                                    LibradoReban.speakerIconOf(LibradoReban.this)
                                            .setColorFilter(ContextCompat.getColor(LibradoReban.this.context, R.color.color_icon));
                                    return;
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    return;
                                }
                            }
                        };
                        LibradoReban.setPendingScroll(owner, advance);
                        list.postDelayed(advance, 3000L);
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    // Errors are handled only while the activity is alive.
                    if (LibradoReban.activityOf(LibradoReban.this) != null
                            && !LibradoReban.activityOf(LibradoReban.this).isFinishing()
                            && !LibradoReban.activityOf(LibradoReban.this).isDestroyed()) {
                        LibradoReban.activityOf(LibradoReban.this).runOnUiThread(() -> handleError());
                    }
                }

                @Override
                public void onRangeStart(String utteranceId, int start, int end, int frame) {
                    if (LibradoReban.progressDialogOf(LibradoReban.this) != null
                            && LibradoReban.progressDialogOf(LibradoReban.this).isShowing()) {
                        LibradoReban.progressDialogOf(LibradoReban.this).dismiss();
                    }
                }

                @Override
                public void onStart(String utteranceId) {
                    if (LibradoReban.progressDialogOf(LibradoReban.this) != null
                            && LibradoReban.progressDialogOf(LibradoReban.this).isShowing()) {
                        LibradoReban.progressDialogOf(LibradoReban.this).dismiss();
                    }
                }
            });
        }
    }

    static void setSpeakingVerse(LibradoReban reban, boolean value) {
        reban.speakingVerse = value;
    }

    /**
     * Inflates the sheet layout asynchronously once; the callback builds the dialog in
     * onBottomSheetInflated.
     */
    private void prepareBottomSheet() {
        if (bottomSheet != null) {
            return;
        }
        new AsyncLayoutInflater(this).inflate(R.layout.bottom_sheet_verse, null,
                (view, resId, parent) -> onBottomSheetInflated(view, resId, parent));
    }

    static void setSelectedVerse(LibradoReban reban, Verse verse) {
        reban.selectedVerse = verse;
    }

    /**
     * Builds the toolbar popup menu whose item order defines the positions handled by
     * menuCallback. Titles and icons mirror the current flags. The width follows the screen width:
     * widthPixels / 2.8 times 2.4 in portrait or 1.2 otherwise; e.g. 1080 px in portrait gives
     * (int)(385.7 × 2.4) = 925 px.
     */
    private CustomPowerMenu buildPopupMenu() {
        Drawable chaptersIcon = ContextCompat.getDrawable(context, R.drawable.ic_chapters);
        Drawable textSizeIcon = ContextCompat.getDrawable(context, R.drawable.ic_text_size);
        Drawable notesIcon = ContextCompat.getDrawable(context, R.drawable.ic_notes_on);
        Drawable numbersIcon = ContextCompat.getDrawable(context, R.drawable.ic_numbers_on);
        Drawable modTypeIcon;
        String modTypeTitle;
        if (modType == 2) {
            modTypeIcon = ContextCompat.getDrawable(context, R.drawable.ic_mod_type_alt);
            modTypeTitle = getString(R.string.mod_type_alt);
        } else {
            modTypeIcon = ContextCompat.getDrawable(context, R.drawable.ic_mod_type);
            modTypeTitle = getString(R.string.mod_type);
        }
        String notesTitle = getString(R.string.hide_notes);
        String numbersTitle = getString(R.string.hide_numbers);
        String extrasTitle = getString(R.string.hide_extras);
        if (!showNotes) {
            notesIcon = ContextCompat.getDrawable(context, R.drawable.ic_notes_off);
            notesTitle = getString(R.string.show_notes);
        }
        if (!showNumbers) {
            numbersIcon = ContextCompat.getDrawable(context, R.drawable.ic_numbers_off);
            numbersTitle = getString(R.string.show_numbers);
        }
        PopupItem chaptersItem = new PopupItem(chaptersIcon, getString(R.string.chapters));
        PopupItem textSizeItem = new PopupItem(textSizeIcon, getString(R.string.text_size));
        PopupItem notesItem = new PopupItem(notesIcon, notesTitle);
        PopupItem numbersItem = new PopupItem(numbersIcon, numbersTitle);
        PopupItem modTypeItem = new PopupItem(modTypeIcon, modTypeTitle);
        getWindowManager().getDefaultDisplay().getSize(new Point());
        int widthPixels = Resources.getSystem().getDisplayMetrics().widthPixels;
        double baseWidth;
        double factor;
        if (orientation == 1) {
            baseWidth = widthPixels / 2.8;
            factor = 2.4;
        } else {
            baseWidth = widthPixels / 2.8;
            factor = 1.2;
        }
        int popupWidth = (int) (baseWidth * factor);
        int radius = uiHelper.dpToPx(context, 4.0F);
        CustomPowerMenu.Builder<PopupItem, PopupMenuAdapter> builder = new CustomPowerMenu.Builder<>(context, new PopupMenuAdapter());
        builder.addItem(chaptersItem);
        builder.addItem(textSizeItem);
        builder.addItem(modTypeItem);
        builder.addItem(notesItem);
        builder.addItem(numbersItem);
        builder.setPadding(radius);
        builder.setOnMenuItemClickListener(menuCallback);
        builder.setAnimation(MenuAnimation.DROP_DOWN);
        builder.setMenuRadius(30.0F);
        builder.setMenuShadow(10.0F);
        builder.setAutoDismiss(true);
        builder.setWidth(popupWidth);
        builder.setBackgroundColor(R.color.color_background);
        // The comments item lands at position 5 only when both comment flags are set; otherwise
        // the extras item takes position 5, which menuCallback then treats as the compact toggle.
        if (PrevalAltare.commentsMenuEnabled && PrevalAltare.commentsEnabled) {
            Drawable commentsIcon = ContextCompat.getDrawable(context, R.drawable.ic_comments_on);
            String commentsTitle = getString(R.string.hide_comments);
            if (!showComments) {
                commentsIcon = ContextCompat.getDrawable(context, R.drawable.ic_comments_off);
                commentsTitle = getString(R.string.show_comments);
            }
            builder.addItem(new PopupItem(commentsIcon, commentsTitle));
        }
        if (PrevalAltare.extrasEnabled) {
            Drawable extrasIcon = ContextCompat.getDrawable(context, R.drawable.ic_extras_on);
            if (!compactMode) {
                extrasIcon = ContextCompat.getDrawable(context, R.drawable.ic_extras_off);
                extrasTitle = getString(R.string.show_extras);
            }
            builder.addItem(new PopupItem(extrasIcon, extrasTitle));
        }
        CustomPowerMenu menu = builder.build();
        menu.setBackgroundColor(Color.parseColor("#000000"));
        return menu;
    }

    /**
     * Called when a note is saved; the note is stored on the model verse at index verse - 1, so
     * the rebuilt row shows it.
     */
    @Override
    public void onNoteSaved(int verse, String note, String extra) {
        ArrayList list = verses;
        int index;
        if (list != null && verse > 0 && (index = verse - 1) < list.size()) {
            selectedVerse = (Verse) verses.get(index);
        } else {
            selectedVerse = null;
        }
        Verse current = selectedVerse;
        if (current != null) {
            current.setNote(note);
        }
        // The row shows the note at once, as the other marks do.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onSupportNavigateUp() {
        uiHelper.closeActivity(this);
        return true;
    }

    /**
     * Stops the engine's current queue when any reading is active. Mode 0 also clears speaking;
     * other modes keep it set, which makes onChapterLoaded start reading the next loaded chapter.
     * The keep-screen-on flag is cleared.
     */
    public void stopSpeech(int mode) {
        if (speakingVerse || speaking) {
            SoftReference reference = speechRef;
            // The speaker icon is reset whenever the reference exists, even when the engine itself
            // is gone.
            if (reference != null) {
                if (reference.get() != null) {
                    ((TextToSpeech) speechRef.get()).stop();
                    getWindow().clearFlags(128);
                    if (mode == 0) {
                        speaking = false;
                    }
                    speakingVerse = false;
                }
                speakerIcon.setColorFilter(ContextCompat.getColor(context, R.color.color_icon));
                speakerIcon.setEnabled(true);
            }
        }
    }

    /**
     * Applies a chapter and verse chosen in a dialog. The book name is always taken; a different
     * book or chapter shows an interstitial, updates the position and reloads. Scrolling follows
     * unless the verse is unchanged and forceScroll is off; e.g. staying in the same chapter and
     * going from verse 7 to 12 skips the reload and scrolls to position 12.
     */
    @Override
    public void onChapterSelected(String bookName, int chapterNumber, int bookNumber, int verseNumber, int chapterCount,
            int dailyMode, String origin) {
        this.bookName = bookName;
        if (this.bookNumber != bookNumber || this.chapterNumber != chapterNumber) {
            adManager.showInterstitial(context, activity, adFreeMode, adLoader, adSettings, adHelper);
            this.chapterNumber = chapterNumber;
            this.bookNumber = bookNumber;
            this.chapterCount = chapterCount;
            this.dailyMode = dailyMode;
            this.origin = origin;
            BookInfo book = repository.getBook(context, bookNumber);
            if (book != null) {
                testament = book.getId();
            }
            loadChapter();
            animateList();
        }
        if (this.verseNumber == verseNumber && !forceScroll) {
            return;
        }
        this.verseNumber = verseNumber;
        this.dailyMode = dailyMode;
        forceScroll = false;
        listView.smoothScrollToPosition(verseNumber);
        listView.setSelection(verseNumber);
    }

    /**
     * An empty query restores the full chapter and ends the search; any other query filters the
     * adapter, and from three characters on also starts a repository search whose results replace
     * the adapter. E.g. "ab" only filters, "abc" filters and searches.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        if (query != null && !query.isEmpty()) {
            uiHelper.animateVisibility(emptyView, View.VISIBLE, 300L);
        }
        searchActive = true;
        if (query != null && query.isEmpty()) {
            this.adapter.getFilter().filter("");
            listView.setAdapter(this.adapter = createAdapter(showComments, showNotes, showNumbers, compactMode, verses));
            BaseAdapter currentAdapter = this.adapter;
            if (currentAdapter != null) {
                currentAdapter.notifyDataSetChanged();
            }
            searchActive = false;
        } else {
            if (query == null) {
                query = "";
            }
            this.adapter.getFilter().filter(query);
            if (query.length() >= 3) {
                String text = query;
                new Thread(() -> searchChapter(text)).start();
            }
        }
        return true;
    }

    /**
     * A popup open during rotation is replaced by one built for the new orientation, since its
     * width depends on it; the ad is reloaded for the new layout.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        orientation = configuration.orientation;
        CustomPowerMenu menu = popupMenu;
        if (menu != null && menu.isShowing()) {
            popupMenu.dismiss();
            (popupMenu = buildPopupMenu()).showAsDropDown(menuButton, -370, 0);
        }
        adLoader.load(context.getApplicationContext(), activity, false, adContainer, adManager, adSettings, adHelper);
    }

    /**
     * Items in the four named groups come from the chapter options menu and are handled at the
     * bottom. All others come from the verse context menu and need the AdapterContextMenuInfo of
     * the pressed row; some ids, such as action_favorites, appear in both menus, so the group
     * decides which meaning applies.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        if (groupId != R.id.group_navigation && groupId != R.id.group_view && groupId != R.id.group_tools
                && groupId != R.id.group_settings) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (menuInfo != null) {
                int position = menuInfo.position;
                View targetView = (LinearLayout) menuInfo.targetView;
                VerseAdapter.ViewHolder tag = (VerseAdapter.ViewHolder) targetView.getTag();
                int book = tag.book;
                int chapter = tag.chapter;
                int verse = tag.verse;
                ArrayList list = verses;
                int index;
                // Verse n maps to index n - 1; the model verse is updated alongside storage so the
                // row shows the change after notifyDataSetChanged.
                if (list != null && verse > 0 && (index = verse - 1) < list.size()) {
                    selectedVerse = (Verse) verses.get(index);
                } else {
                    selectedVerse = null;
                }
                // After a long press on the extra text, the copy and share actions use the extra
                // text instead of the verse text.
                TextView verseView = this.verseNoteLongPressed ? tag.extraText : tag.verseText;
                TextView commentView = tag.commentText;
                TextView noteView = tag.noteText;
                TextView chapterPrefaceView = tag.chapterPrefaceText;
                TextView bookPrefaceView = tag.bookPrefaceText;
                String number = String.valueOf(tag.verse);
                String text = String.valueOf(verseView.getText());
                String comment = String.valueOf(commentView.getText());
                String note = String.valueOf(noteView.getText());
                if (itemId == R.id.action_favorites) {
                    Analytics tracker = analytics;
                    if (tracker != null) {
                        tracker.logEvent("Chapter", "Menu", "Favorites");
                    }
                    // The returned boolean tells whether the verse is now a favourite.
                    if (repository.toggleFavorite(book, chapter, verse, null)) {
                        toaster.show(context, rootView, String.valueOf(getResources().getText(R.string.added_to_favorites)), "SHORT", 1);
                        Verse current = selectedVerse;
                        if (current != null) {
                            current.setFavorite(true);
                        }
                    } else {
                        toaster.show(context, rootView, String.valueOf(getResources().getText(R.string.removed_from_favorites)), "SHORT", 1);
                        Verse current = selectedVerse;
                        if (current != null) {
                            current.setFavorite(false);
                        }
                    }
                    BaseAdapter currentAdapter = this.adapter;
                    if (currentAdapter != null) {
                        currentAdapter.notifyDataSetChanged();
                    }
                    return true;
                }
                if (itemId == R.id.action_highlight) {
                    Analytics tracker = analytics;
                    if (tracker != null) {
                        tracker.logEvent("Chapter", "Menu", "Mark");
                    }
                    int color = ((ColorDrawable) targetView.getBackground()).getColor();
                    Verse current = selectedVerse;
                    if ((current != null ? current.getHighlight() : 0) == 0) {
                        showColorPicker(book, chapter, position, color, verse, text);
                    } else {
                        repository.setHighlight(book, chapter, verse, 0, null);
                        uiHelper.animateBackground(context, targetView, color, accentColor, 300, dailyMode);
                        Verse target = selectedVerse;
                        if (target != null) {
                            target.setHighlight(0);
                        }
                        toaster.show(context, rootView, String.valueOf(getResources().getText(R.string.highlight_removed)), "SHORT", 3);
                    }
                    BaseAdapter currentAdapter = this.adapter;
                    if (currentAdapter != null) {
                        currentAdapter.notifyDataSetChanged();
                    }
                    return true;
                }
                if (itemId == R.id.action_listen) {
                    Analytics tracker = analytics;
                    if (tracker != null) {
                        tracker.logEvent("Chapter", "Menu", "Listen");
                    }
                    SoftReference reference = speechRef;
                    // Listen toggles: an engine that is speaking is stopped, a ready engine reads
                    // this verse, and without a ready engine startSpeech creates one in verse
                    // mode.
                    if (reference != null && reference.get() != null && ((TextToSpeech) speechRef.get()).isSpeaking()) {
                        ((TextToSpeech) speechRef.get()).stop();
                        this.speakingVerse = false;
                        this.speaking = false;
                        speakerIcon.setColorFilter(ContextCompat.getColor(context, R.color.color_icon));
                    } else if (ttsAvailable) {
                        speakVerse(text, number);
                    } else {
                        startSpeech(2, text, number);
                    }
                    return true;
                }
                if (itemId == R.id.action_note) {
                    Analytics tracker = analytics;
                    if (tracker != null) {
                        tracker.logEvent("Chapter", "Menu", "Notes");
                    }
                    NotesDialog.pcompeRompie.show(context, testament, chapterNumber, uiHelper.parseInt(number, 1), "Vers");
                    return true;
                }
                if (itemId == R.id.action_copy_note) {
                    ClipboardManager clipboard = (ClipboardManager) getApplicationContext()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.clip_label), note));
                        toaster.show(context, rootView, String.valueOf(getResources().getText(R.string.copied)), "SHORT", 0);
                    }
                    return true;
                }
                if (itemId == R.id.action_whatsapp) {
                    if (appConfig.isWhatsAppInstalled(context)) {
                        try {
                            Analytics tracker = analytics;
                            if (tracker != null) {
                                tracker.logEvent("Chapter", "Menu", "Whatsapp");
                            }
                            String shareText = uiHelper.buildShareText(context, "WA", bookName, String.valueOf(chapterNumber), number, text);
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setPackage("com.whatsapp");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            intent.setType("text/plain");
                            stopSpeech(0);
                            uiHelper.launch(this, intent);
                        } catch (ActivityNotFoundException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                    return true;
                }
                if (itemId == R.id.action_share) {
                    Analytics tracker = analytics;
                    if (tracker != null) {
                        tracker.logEvent("Chapter", "Menu", "Share");
                    }
                    String shareText = uiHelper.buildShareText(context, "Other", bookName, String.valueOf(chapterNumber), number, text);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    intent.setType("text/plain");
                    stopSpeech(0);
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_via)));
                    return true;
                }
                if (itemId == R.id.action_facebook) {
                    Analytics tracker = analytics;
                    if (tracker != null) {
                        tracker.logEvent("Chapter", "Menu", "Facebook");
                    }
                    String shareText = uiHelper.buildShareText(context, "FB", bookName, String.valueOf(chapterNumber), number, text);
                    // The Facebook share quotes the verse text and links to this package's store
                    // page.
                    try {
                        ShareLinkContent content = ((ShareLinkContent.Builder) new ShareLinkContent.Builder().setQuote(shareText)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()
                                + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))).build();
                        new ShareDialog(this).show(content);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    return true;
                }
                if (itemId == R.id.action_copy) {
                    Analytics tracker = analytics;
                    if (tracker != null) {
                        tracker.logEvent("Chapter", "Menu", "Copy");
                    }
                    ClipboardManager clipboard = (ClipboardManager) getApplicationContext()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    String shareText = uiHelper.buildShareText(context, "Other", bookName, String.valueOf(chapterNumber), number, text);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.clip_label), shareText));
                        toaster.show(context, rootView, String.valueOf(getResources().getText(R.string.copied)), "SHORT", 0);
                    }
                    return true;
                }
                if (itemId == R.id.action_copy_commentary) {
                    Analytics tracker = analytics;
                    if (tracker != null) {
                        tracker.logEvent("Chapter", "Menu", "Copy commentary");
                    }
                    // The commentary text depends on which header was long-pressed: the chapter
                    // preface, the book preface, or otherwise the verse comment; nothing is copied
                    // when it is empty.
                    if (this.commentaryLongPressed) {
                        comment = String.valueOf(chapterPrefaceView.getText());
                    } else if (verseLongPressed) {
                        comment = String.valueOf(bookPrefaceView.getText());
                    }
                    if (!comment.isEmpty()) {
                        ClipboardManager clipboard = (ClipboardManager) getApplicationContext()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.clip_label), comment));
                            toaster.show(context, rootView, String.valueOf(getResources().getText(R.string.copied)), "SHORT", 0);
                        }
                    }
                    return true;
                }
                if (itemId == R.id.action_share_image) {
                    Analytics tracker = analytics;
                    if (tracker != null) {
                        tracker.logEvent("Chapter", "Menu", "Share with img");
                    }
                    stopSpeech(0);
                    // The image style is fetched once and then reused.
                    if (shareImageStyle == 0) {
                        shareImageStyle = imageHelper.getImageStyle(context);
                    }
                    UiHelper helper = uiHelper;
                    helper.shareAsImage(context, "Verse", chapterCount, text, bookName, helper.parseInt(number, 1),
                            chapterNumber, bookNumber, shareImageStyle);
                    return true;
                }
            }
            return super.onContextItemSelected(item);
        }
        if (itemId == R.id.action_home) {
            Analytics tracker = analytics;
            if (tracker != null) {
                tracker.logEvent("Chapter", "Top Menu", "Home");
            }
            Intent intent = new Intent(this, LiberSinago.class);
            stopSpeech(0);
            uiHelper.launch(this, intent);
        } else if (itemId == R.id.action_favorites) {
            Analytics tracker = analytics;
            if (tracker != null) {
                tracker.logEvent("Chapter", "Top Menu", "Favorites");
            }
            Intent intent = new Intent(this, CieloCorrien.class);
            stopSpeech(0);
            uiHelper.launch(this, intent);
        } else if (itemId == R.id.action_notes) {
            Analytics tracker = analytics;
            if (tracker != null) {
                tracker.logEvent("Chapter", "Top Menu", "Notes");
            }
            Intent intent = new Intent(this, DelitGabao.class);
            stopSpeech(0);
            uiHelper.launch(this, intent);
        } else if (itemId == R.id.action_highlight) {
            Analytics tracker = analytics;
            if (tracker != null) {
                tracker.logEvent("Chapter", "Top Menu", "Highlighted");
            }
            Intent intent = new Intent(this, EfesoCuaren.class);
            stopSpeech(0);
            uiHelper.launch(this, intent);
        } else if (itemId == R.id.action_chapters) {
            Analytics tracker = analytics;
            if (tracker != null) {
                tracker.logEvent("Chapter", "Top Menu", "Chap modal");
            }
            ChaptersDialog.pcompeRompie.show(context, bookNumber, bookName);
        } else if (itemId == R.id.action_search_all) {
            Analytics tracker = analytics;
            if (tracker != null) {
                tracker.logEvent("Home menu", "Click", "Search");
            }
            Intent intent = new Intent(this, TreintaRaices.class);
            stopSpeech(0);
            PrevalAltare.packageSuffix = "";
            uiHelper.launch(this, intent);
        } else if (itemId == R.id.action_listen) {
            Analytics tracker = analytics;
            if (tracker != null) {
                tracker.logEvent("Chapter", "Top Menu", "Listen");
            }
            SoftReference reference = speechRef;
            if (reference != null && reference.get() != null && ((TextToSpeech) speechRef.get()).isSpeaking()) {
                ((TextToSpeech) speechRef.get()).stop();
                this.speaking = false;
                this.speakingVerse = false;
                speakerIcon.setColorFilter(ContextCompat.getColor(context, R.color.color_icon));
                item.setTitle(getResources().getString(R.string.stop_listening));
            } else {
                if (ttsAvailable) {
                    speakChapter(verses);
                } else {
                    startSpeech(1, "", "");
                }
                item.setTitle(getResources().getString(R.string.listen_chapter));
            }
        } else if (itemId == R.id.menu_show_comments) {
            Analytics tracker = analytics;
            if (tracker != null) {
                tracker.logEvent("Chapter", "Top Menu", "Show comments");
            }
            toggleOption(1);
        } else if (itemId == R.id.menu_show_notes) {
            Analytics tracker = analytics;
            if (tracker != null) {
                tracker.logEvent("Chapter", "Top Menu", "Show notes");
            }
            toggleOption(2);
        } else if (itemId == R.id.menu_show_numbers) {
            Analytics tracker = analytics;
            if (tracker != null) {
                tracker.logEvent("Chapter", "Top Menu", "Show numbers");
            }
            toggleOption(3);
        } else if (itemId == R.id.action_daily) {
            Analytics tracker = analytics;
            if (tracker != null) {
                tracker.logEvent("Chapter", "Top Menu", "Daily");
            }
            // The stored daily entry is expected to hold at least eight entries; indices 0, 2, 4,
            // 5 and 7 are numbers and 1 and 3 are the text and book name.
            ArrayList list = uiHelper.readList(context, "ienvieLejos");
            if (!list.isEmpty()) {
                int dailyChapterCount = uiHelper.parseInt((String) list.get(0), 1);
                int dailyBook = uiHelper.parseInt((String) list.get(2), 1);
                int dailyVerse = uiHelper.parseInt((String) list.get(4), 1);
                int dailyChapter = uiHelper.parseInt((String) list.get(5), 1);
                int style = uiHelper.parseInt((String) list.get(7), 0);
                String dailyText = (String) list.get(1);
                String dailyBookName = (String) list.get(3);
                stopSpeech(0);
                uiHelper.shareAsImage(context, "Verse", dailyChapterCount, dailyText, dailyBookName, dailyVerse, dailyChapter,
                        dailyBook, style);
            }
        } else if (itemId == R.id.action_random) {
            Analytics tracker = analytics;
            if (tracker != null) {
                tracker.logEvent("Chapter", "Top Menu", "Random");
            }
            Intent intent = new Intent(this, AbrieVienen.class);
            intent.putExtra("uvalenJuvqf", "Random");
            stopSpeech(0);
            uiHelper.launch(this, intent);
        } else if (itemId == R.id.action_text_size) {
            Analytics tracker = analytics;
            if (tracker != null) {
                tracker.logEvent("Chapter", "Top Menu", "Text size");
            }
            TextSizeDialog.pcompeRompie.show(context, verseNumber, bookNumber, chapterNumber, chapterCount, bookName, dailyMode,
                    activity.getClass().getSimpleName());
        } else if (itemId == R.id.action_remove_ads) {
            Analytics tracker = analytics;
            if (tracker != null) {
                tracker.logEvent("Chapter", "Top Menu", "Remove ads");
            }
            Intent intent = new Intent(this, XzjfdSephar.class);
            stopSpeech(0);
            uiHelper.launch(this, intent);
        } else if (itemId == R.id.action_settings) {
            Analytics tracker = analytics;
            if (tracker != null) {
                tracker.logEvent("Chapter", "Top Menu", "Settings");
            }
            Intent intent = new Intent(this, GentiAtemori.class);
            stopSpeech(0);
            uiHelper.launch(this, intent);
        } else {
            // Items not matched here fall through to the default handling.
            if (itemId != R.id.action_mod_type) {
                if (itemId == android.R.id.home) {
                    uiHelper.closeActivity(this);
                    return super.onContextItemSelected(item);
                }
                return super.onContextItemSelected(item);
            }
            uiHelper.switchModType(context, modType, "Verses");
        }
        return true;
    }

    /**
     * The long-press flags apply only to the menu they opened, so they are cleared when it closes.
     */
    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        verseNoteLongPressed = false;
        commentaryLongPressed = false;
        verseLongPressed = false;
    }

    /**
     * Sets up the screen in a fixed order: window and layout, an exit to AcostoCspwd when reading
     * mode is off, orientation tracking, ad singletons, views and toolbar, preferences, colours,
     * intent extras, the list and inset listeners. setupViews is posted rather than called, so it
     * runs after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        setContentView(R.layout.activity_chapter);
        orientation = getResources().getConfiguration().orientation;
        // Without reading mode the screen hands over to AcostoCspwd and closes before any other
        // setup.
        if (!PrevalAltare.readingMode) {
            Intent intent = new Intent(this, AcostoCspwd.class);
            uiHelper.launch(this, intent);
            uiHelper.closeActivity(this);
            return;
        }
        int lastOrientation = PrevalAltare.lastOrientation;
        // The last orientation is static; the first screen only records it, and a later change
        // sets needsRefresh so that load skips the interstitial.
        if (lastOrientation == 0) {
            PrevalAltare.lastOrientation = orientation;
        } else {
            int currentOrientation = orientation;
            if (lastOrientation != currentOrientation) {
                needsRefresh = true;
                PrevalAltare.lastOrientation = currentOrientation;
            }
        }
        this.activity = this;
        defaultRealmName = getResources().getString(R.string.default_realm);
        if (searchableInfo == null || searchManager == null) {
            new Thread(() -> initSearch()).start();
        }
        if (adManager == null) {
            adManager = AdManager.getInstance();
        }
        if (adLoader == null) {
            adLoader = BannerLoader.getInstance();
        }
        if (adSettings == null) {
            adSettings = AdSettings.getInstance();
        }
        if (adHelper == null) {
            adHelper = AdHelper.getInstance();
        }
        rootView = (ViewGroup) findViewById(android.R.id.content);
        adLayout = (LinearLayout) findViewById(R.id.header_layout);
        emptyView = (TextView) findViewById(android.R.id.empty);
        adContainer = (FrameLayout) findViewById(R.id.ad_container);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            chapterTitle = (TextView) findViewById(R.id.toolbar_title);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // All display flags default to on except noBanner and the ad-free flag.
        bookTotal = preferences.getInt("bookTotal", repository.getBookTotal(this));
        showComments = preferences.getBoolean("showComments", true);
        showNotes = preferences.getBoolean("showNotes", true);
        showNumbers = preferences.getBoolean("showNumbers", true);
        compactMode = preferences.getBoolean("aalabarSenalat", true);
        noBanner = preferences.getBoolean("noBanner", false);
        modType = preferences.getInt("modType", 1);
        boolean adFree = adFreeMode = preferences.getBoolean("jextiendMenospr", false);
        adManager.loadBanner(context, this.activity, adFree, adContainer);
        Analytics tracker = analytics;
        if (tracker != null) {
            tracker.logScreen(this, "Verses");
        }
        LinearLayout nativeLayout = (LinearLayout) findViewById(R.id.native_ad_layout);
        // The ad container is emptied when noBanner is set or ad-free mode is off.
        if (noBanner || !adFreeMode) {
            Activity host = this.activity;
            if (host != null && !host.isFinishing() && !this.activity.isDestroyed()) {
                ViewGroup container = adContainer;
                if (container != null) {
                    container.removeAllViews();
                }
            }
        }
        adManager.loadNative(context, nativeLayout, null, "LibradoReban");
        accentColor = ContextCompat.getColor(context, R.color.color_background);
        verseTextColor = ContextCompat.getColor(context, R.color.color_text);
        defaultColor = ContextCompat.getColor(context, R.color.color_icon);
        highlightColor = ContextCompat.getColor(context, R.color.color_secondary);
        altTextColor = ContextCompat.getColor(context, R.color.color_note);
        PrevalAltare.activityVisible = true;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bookNumber = extras.getInt("Book", 1);
            chapterNumber = extras.getInt("Chap", 1);
            dailyMode = extras.getInt("Daily", 0);
            chapterCount = extras.getInt("ChapQuant", 1);
            bookName = extras.getString("BookName", "");
            verseNumber = extras.getInt("Ver", 1);
            String source = extras.getString("uvalenJuvqf", "");
            origin = source;
            // Opening from "Daily" or "Remember" is recorded in a shared flag.
            if (source != null && (source.equals("Daily") || origin.equals("Remember"))) {
                PrevalAltare.openedFromReminder = true;
            }
            // In daily mode the chapter becomes the stored last position and notification 3010 is
            // cancelled.
            if (dailyMode == 1) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("last" + bookName, String.valueOf(chapterNumber));
                editor.putInt("lastBook", bookNumber);
                editor.apply();
                NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(3010);
                }
            }
        }
        this.listView = (ListView) findViewById(R.id.verse_list);
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        View bottomBar = findViewById(R.id.bottom_bar);
        if (coordinatorLayout != null) {
            // The content is padded left and right by the larger of the system bar and cutout
            // insets, keeping rows clear of notches in landscape.
            ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (view, windowInsets) -> {
                Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets cutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
                int left = Math.max(bars.left, cutout.left);
                int right = Math.max(bars.right, cutout.right);
                view.setPadding(left, view.getPaddingTop(), right, view.getPaddingBottom());
                return windowInsets;
            });
        }
        AbsListView list = this.listView;
        if (list != null) {
            // Text filtering backs adapter.getFilter() in onQueryTextChange; choice mode 1 is
            // CHOICE_MODE_SINGLE.
            list.setTextFilterEnabled(true);
            this.listView.setOnScrollListener(scrollListener);
            this.listView.setChoiceMode(1);
            this.listView.setSelector(R.color.color_selector);
            firstVisiblePosition = this.listView.getFirstVisiblePosition();
        }
        if (appBarLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (view, windowInsets) -> {
                Insets top = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                view.setPadding(view.getPaddingLeft(), top.top, view.getPaddingRight(), view.getPaddingBottom());
                return windowInsets;
            });
        }
        FrameLayout container = adContainer;
        if (container != null) {
            ViewCompat.setOnApplyWindowInsetsListener(container, (view, windowInsets) -> applyAdInsets(view, windowInsets));
        }
        if (bottomBar != null) {
            ViewCompat.setOnApplyWindowInsetsListener(bottomBar, (view, windowInsets) -> applyBottomBarInsets(view, windowInsets));
        }
        toastLayout = uiHelper.createToastLayout(context, this.activity, this.listView);
        Activity host = this.activity;
        if (host != null && !host.isFinishing() && !this.activity.isDestroyed()) {
            // The toast layout is added to the content root only while the activity is alive.
            rootView.addView(toastLayout);
        }
        ImageView booksButton = (ImageView) findViewById(R.id.books_button);
        menuButton = (ImageView) findViewById(R.id.menu_button);
        speakerIcon = (ImageView) findViewById(R.id.speaker_button);
        prevChapterButton = (ImageView) findViewById(R.id.prev_chapter_button);
        nextChapterButton = (ImageView) findViewById(R.id.next_chapter_button);
        new Handler(Looper.getMainLooper()).post(() -> setupViews(booksButton));
    }

    /**
     * The more_options button gets the chapter options menu with titles that match the current
     * flags. Any other view is a verse row, whose menu titles reflect the verse's favourite, note
     * and highlight state and whether reading is active. Failures while building either menu are
     * recorded and leave the menu partly filled.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater menuInflater = getMenuInflater();
        if (view.getId() != R.id.more_options) {
            try {
                MenuCompat.setGroupDividerEnabled(menu, true);
                menuInflater.inflate(R.menu.verse_context, menu);
                MenuItem favoriteItem = menu.findItem(R.id.action_favorites);
                MenuItem highlightItem = menu.findItem(R.id.action_highlight);
                MenuItem whatsappItem = menu.findItem(R.id.action_whatsapp);
                MenuItem noteItem = menu.findItem(R.id.action_note);
                MenuItem copyCommentaryItem = menu.findItem(R.id.action_copy_commentary);
                MenuItem listenItem = menu.findItem(R.id.action_listen);
                View targetView = (LinearLayout) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
                VerseAdapter.ViewHolder tag = (VerseAdapter.ViewHolder) targetView.getTag();
                ArrayList list = verses;
                int verse;
                if (list != null && (verse = tag.verse) > 0 && verse - 1 < list.size()) {
                    selectedVerse = (Verse) verses.get(tag.verse - 1);
                } else {
                    selectedVerse = null;
                }
                String comment = String.valueOf(tag.commentText.getText());
                String note = "";
                Verse current = selectedVerse;
                if (current != null) {
                    note = current.getNote();
                }
                // Copy commentary is hidden when comments are disabled, when the comment is empty,
                // or when it equals the "copied" text.
                if (getResources().getString(R.string.comments_enabled_flag).equals("0")) {
                    copyCommentaryItem.setVisible(false);
                }
                if (comment.isEmpty() || comment.contentEquals(context.getResources().getText(R.string.copied))) {
                    copyCommentaryItem.setVisible(false);
                }
                if (selectedVerse != null) {
                    if (context.getResources().getString(R.string.notes_enabled_flag).equals("1") && note != null && !note.isEmpty()
                            && !note.contentEquals(context.getResources().getText(R.string.note_placeholder))) {
                        noteItem.setTitle(getResources().getText(R.string.edit_note));
                    } else {
                        noteItem.setTitle(getResources().getText(R.string.add_note));
                    }
                }
                whatsappItem.setVisible(appConfig.isWhatsAppInstalled(context));
                Verse target = selectedVerse;
                if (target != null) {
                    if (target.isFavorite()) {
                        favoriteItem.setTitle(getResources().getText(R.string.remove_favorite));
                    } else {
                        favoriteItem.setTitle(getResources().getText(R.string.add_favorite));
                    }
                    BaseAdapter currentAdapter = this.adapter;
                    if (currentAdapter != null) {
                        currentAdapter.notifyDataSetChanged();
                    }
                }
                // A background other than the plain and marked colours means the row is
                // highlighted.
                int color = ((ColorDrawable) targetView.getBackground()).getColor();
                if (color != accentColor && color != defaultColor) {
                    highlightItem.setTitle(getResources().getText(R.string.remove_highlight));
                } else {
                    highlightItem.setTitle(getResources().getText(R.string.highlight));
                }
                if (!speaking && !speakingVerse) {
                    listenItem.setTitle(getResources().getText(R.string.listen_verse));
                    return;
                }
                listenItem.setTitle(getResources().getText(R.string.stop_listening));
                return;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return;
            }
        }
        try {
            MenuCompat.setGroupDividerEnabled(menu, true);
            menuInflater.inflate(R.menu.chapter_options, menu);
            MenuItem commentsItem = menu.findItem(R.id.menu_show_comments);
            MenuItem notesItem = menu.findItem(R.id.menu_show_notes);
            MenuItem numbersItem = menu.findItem(R.id.menu_show_numbers);
            MenuItem modTypeItem = menu.findItem(R.id.action_mod_type);
            if (showComments) {
                commentsItem.setTitle(getResources().getString(R.string.hide_comments));
            }
            if (showNotes) {
                notesItem.setTitle(getResources().getString(R.string.hide_notes));
            }
            if (showNumbers) {
                numbersItem.setTitle(getResources().getString(R.string.hide_numbers));
            }
            if (modType == 2) {
                modTypeItem.setTitle(getResources().getString(R.string.mod_type_alt));
                return;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Inflates the toolbar menu, styles the search field, and adds a "more" action with id 3 whose
     * view is wired on a posted runnable once it exists. Expanding the search hides the search
     * item and sets searchActive; collapsing restores both and rebuilds the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.chapter_toolbar, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            int searchTextId = androidx.appcompat.R.id.search_src_text;
            if (searchTextId != 0) {
                TextView searchText = (EditText) searchView.findViewById(searchTextId);
                if (searchText != null) {
                    int textColor = ContextCompat.getColor(this, R.color.color_search_text);
                    if (textColor != 0) {
                        searchText.setTextColor(textColor);
                        searchText.setHintTextColor(textColor);
                    }
                }
            }
            // The hint names the current book and chapter, e.g. "<search_in> Book 3...".
            searchView.setQueryHint(getResources().getString(R.string.search_in) + " " + bookName + " " + chapterNumber + "...");
            if (searchManager != null) {
                SearchableInfo info = searchableInfo;
                if (info != null) {
                    searchView.setSearchableInfo(info);
                }
            }
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnQueryTextListener(this);
        }
        MenuItem moreItem = menu.add(0, 3, 0, R.string.more_options);
        moreItem.setActionView(R.layout.menu_more_button);
        moreItem.setShowAsAction(2);
        View moreView = moreItem.getActionView();
        if (moreView != null) {
            new Handler(Looper.getMainLooper()).post(() -> setupMoreButton(moreView));
        }
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                LibradoReban.this.supportInvalidateOptionsMenu();
                LibradoReban.setSearchActive(LibradoReban.this, false);
                menuItem.setVisible(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                LibradoReban.this.analytics.logEvent("Chapter", "Click", "Search");
                LibradoReban.setSearchActive(LibradoReban.this, true);
                menuItem.setVisible(false);
                return true;
            }
        });
        this.optionsMenu = menu;
        return true;
    }

    /**
     * Releases what the screen holds: ads only when finishing, the three realms, the engine only
     * when finishing, the adapter and posted runnables, dialogs and the popup. The shared
     * visibility flag is cleared unless keepVisible was set, which is consumed here.
     */
    @Override
    public void onDestroy() {
        if (isFinishing()) {
            AdManager manager = this.adManager;
            if (manager != null) {
                manager.destroy(activity, adSettings, adHelper, manager);
            }
        }
        Realm bible = bibleRealm;
        if (bible != null && !bible.isClosed()) {
            bibleRealm.close();
        }
        Realm extras = extrasRealm;
        if (extras != null && !extras.isClosed()) {
            extrasRealm.close();
        }
        Realm user = userRealm;
        if (user != null && !user.isClosed()) {
            userRealm.close();
        }
        if (isFinishing()) {
            releaseSpeech();
        }
        // The adapter is detached before the latest posted runnable is removed from both the list
        // and the handler.
        ListView list = this.listView;
        if (list != null) {
            list.setAdapter(null);
        }
        View listRef = this.listView;
        if (listRef != null) {
            Runnable runnable = pendingScroll;
            if (runnable != null) {
                listRef.removeCallbacks(runnable);
            }
        }
        Handler currentHandler = handler;
        if (currentHandler != null) {
            Runnable runnable = pendingScroll;
            if (runnable != null) {
                currentHandler.removeCallbacks(runnable);
            }
        }
        if (adapter != null) {
            adapter = null;
        }
        Dialog dialog = progressDialog;
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog.cancel();
                }
            } catch (Exception ignored) {}
            progressDialog = null;
        }
        Dialog sheet = bottomSheet;
        if (sheet != null) {
            try {
                if (sheet.isShowing()) {
                    bottomSheet.dismiss();
                    bottomSheet.cancel();
                }
            } catch (Exception ignored) {}
            bottomSheet = null;
        }
        if (PrevalAltare.keepVisible) {
            PrevalAltare.keepVisible = false;
        } else {
            PrevalAltare.activityVisible = false;
        }
        CustomPowerMenu menu = popupMenu;
        if (menu != null) {
            try {
                if (menu.isShowing()) {
                    popupMenu.dismiss();
                }
            } catch (Exception ignored) {}
        }
        super.onDestroy();
    }

    /**
     * Keeps the new intent as current and marks the next load as a refresh.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        needsRefresh = true;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // "uvalenJuvqf" names the sender (a String): any sender shows the notice. The toast
            // is delayed 300 ms and kept in pendingScroll so onPause can cancel it.
            int notice = extras.getString("uvalenJuvqf", "").isEmpty() ? 0 : 1;
            if (notice != 0) {
                int messageId = notice == 1 ? R.string.intent_notice_primary : R.string.intent_notice_secondary;
                handler.postDelayed(pendingScroll = new Runnable() {
                    @Override
                    public void run() {
                        SnackHelper messages = LibradoReban.toasterOf(LibradoReban.this);
                        LibradoReban reban = LibradoReban.this;
                        messages.show(reban.context, LibradoReban.rootViewOf(reban),
                                String.valueOf(LibradoReban.this.getResources().getText(messageId)), "LONG", 2);
                    }
                }, 300L);
            }
        }
    }

    /**
     * Saves the list state, pauses ads, clears the shared visibility flag, drops the latest posted
     * runnable and closes the sheet and popup. The speaker icon stays in its speaking colour while
     * reading continues.
     */
    @Override
    public void onPause() {
        View list = this.listView;
        if (list != null) {
            list.clearAnimation();
            listState = this.listView.onSaveInstanceState();
        }
        sessionHelper.setActive(context, false);
        AdManager manager = this.adManager;
        if (manager != null) {
            manager.pause();
        }
        super.onPause();
        PrevalAltare.activityVisible = false;
        if (progressListener != null) {
            progressListener = null;
        }
        ImageView icon = this.speakerIcon;
        if (icon != null && !speaking && !speakingVerse) {
            icon.setColorFilter(ContextCompat.getColor(context, R.color.color_icon));
        }
        Handler currentHandler = handler;
        if (currentHandler != null) {
            Runnable runnable = pendingScroll;
            if (runnable != null) {
                currentHandler.removeCallbacks(runnable);
            }
        }
        Dialog sheet = bottomSheet;
        if (sheet != null) {
            try {
                if (sheet.isShowing()) {
                    bottomSheet.dismiss();
                }
            } catch (Exception ignored) {}
        }
        CustomPowerMenu menu = popupMenu;
        if (menu != null) {
            try {
                if (menu.isShowing()) {
                    popupMenu.dismiss();
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Resumes ads and restores the list position. When the "ybermeBrazos" preference is set, the
     * audio language, voice and compact flag are reread and ttsAvailable is cleared so the next
     * listen request builds a new engine; the preference is reset to false even if that reading
     * fails. The ad check is posted so it runs after layout.
     */
    @Override
    public void onResume() {
        super.onResume();
        AdManager manager = this.adManager;
        if (manager != null) {
            manager.resume(this);
        }
        if (speaking || speakingVerse) {
            speakerIcon.setColorFilter(ContextCompat.getColor(context, R.color.color_text));
        }
        try {
            if (preferences.getBoolean("ybermeBrazos", false)) {
                audioLanguage = (audioPrefs = PreferenceManager.getDefaultSharedPreferences(this))
                        .getString("pref_audio_lang", getString(R.string.default_tts_language));
                audioVoices = audioPrefs.getString("pref_audio_voices", null);
                compactMode = preferences.getBoolean("aalabarSenalat", true);
                ttsAvailable = false;
            }
        } finally {
            preferences.edit().putBoolean("ybermeBrazos", false).apply();
        }
        PrevalAltare.activityVisible = true;
        Dialog sheet = bottomSheet;
        if (sheet != null && sheet.isShowing()) {
            bottomSheet.dismiss();
        }
        Parcelable state = listState;
        if (state != null) {
            listView.onRestoreInstanceState(state);
        }
        if (adContainer == null) {
            adContainer = (FrameLayout) findViewById(R.id.ad_container);
        }
        FrameLayout container = adContainer;
        if (container != null) {
            container.post(() -> checkAd(container));
        }
    }

    /**
     * Opens the three realms used on the UI thread unless they are already open; each failure is
     * recorded on its own so one missing file does not stop the others.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            Realm realm = bibleRealm;
            if (realm == null || realm.isClosed()) {
                bibleRealm = PrevalAltare.openRealm(preferences.getString("pproponIepfo", defaultRealmName));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        try {
            Realm realm = extrasRealm;
            if (realm == null || realm.isClosed()) {
                extrasRealm = PrevalAltare.openRealm("extras");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        try {
            Realm realm = userRealm;
            if (realm == null || realm.isClosed()) {
                userRealm = PrevalAltare.openRealm("user");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Closes the UI-thread realms that onStart opened and releases the engine only when finishing;
     * the icon returns to idle.
     */
    @Override
    protected void onStop() {
        Realm bible = bibleRealm;
        if (bible != null && !bible.isClosed()) {
            bibleRealm.close();
        }
        Realm extras = extrasRealm;
        if (extras != null && !extras.isClosed()) {
            extrasRealm.close();
        }
        Realm user = userRealm;
        if (user != null && !user.isClosed()) {
            userRealm.close();
        }
        if (isFinishing()) {
            releaseSpeech();
        }
        if (!PrevalAltare.keepVisible) {
            PrevalAltare.activityVisible = false;
        }
        if (progressListener != null) {
            progressListener = null;
        }
        ImageView icon = this.speakerIcon;
        if (icon != null) {
            icon.setColorFilter(ContextCompat.getColor(context, R.color.color_icon));
        }
        super.onStop();
        CustomPowerMenu menu = popupMenu;
        if (menu != null && menu.isShowing()) {
            popupMenu.dismiss();
        }
    }

    // Click handler for the verse bottom sheet buttons, referenced from the layout.
    public void sestorbTomaria(View view) {
        // Acts on the verse stored by showColorPicker. Colour buttons apply one of ten highlight
        // keys: when setHighlight returns true the row animates to that colour and the model verse
        // gets its code, otherwise it animates back and the code is cleared. The other buttons
        // favourite, annotate, copy, share or share as image the stored verse. Nothing happens
        // without preferences and a repository.
        if (preferences != null && repository != null) {
            Dialog sheet = bottomSheet;
            if (sheet != null && sheet.isShowing()) {
                bottomSheet.dismiss();
            }
            int savedVerse = preferences.getInt("opercibBestiasber", 1);
            int savedBook = preferences.getInt("derramadAhimelechColores", 1);
            int savedChapter = preferences.getInt("aquellCelebrColores", 1);
            ArrayList list = verses;
            int index;
            if (list != null && savedVerse > 0 && (index = savedVerse - 1) < list.size()) {
                selectedVerse = (Verse) verses.get(index);
            } else {
                selectedVerse = null;
            }
            String favoriteVerseText = preferences.getString("ver_text", "");
            int position = preferences.getInt("ver_position_color", 0);
            // The prior colour defaults to the plain background, and the row view is found by the
            // stored list position.
            int priorColor = preferences.getInt("ver_prior_color", accentColor);
            View favoriteView = uiHelper.getViewAt(position, listView);
            String shareContent = uiHelper.buildShareText(this.context, "Other", bookName, String.valueOf(chapterNumber),
                    String.valueOf(savedVerse), favoriteVerseText);
            int id = view.getId();
            String colorKey = null;
            if (id == R.id.highlight_color_1) {
                colorKey = "npretextProjim";
            } else if (id == R.id.highlight_color_2) {
                colorKey = "pvamosFuele";
            } else if (id == R.id.highlight_color_3) {
                colorKey = "hmaridosLlenose";
            } else if (id == R.id.highlight_color_4) {
                colorKey = "tzustWge";
            } else if (id == R.id.highlight_color_5) {
                colorKey = "gtetasCasta";
            } else if (id == R.id.highlight_color_6) {
                colorKey = "mpeleeBmo";
            } else if (id == R.id.highlight_color_7) {
                colorKey = "pgrandFructi";
            } else if (id == R.id.highlight_color_8) {
                colorKey = "rdescanReque";
            } else if (id == R.id.highlight_color_9) {
                colorKey = "pendurAmones";
            } else if (id == R.id.highlight_color_10) {
                colorKey = "apoderPerdier";
            }
            // Only the ten colour buttons set a key; any other id falls through to the action
            // buttons.
            if (colorKey != null) {
                if (repository.setHighlight(savedBook, savedChapter, savedVerse, appConfig.codeForKey(colorKey), null)) {
                    UiHelper helper = uiHelper;
                    Context ctx = this.context;
                    helper.animateBackground(ctx, favoriteView, priorColor, appConfig.colorForKey(ctx, colorKey), 300, dailyMode);
                    Verse current = selectedVerse;
                    if (current != null) {
                        current.setHighlight(appConfig.codeForKey(colorKey));
                    }
                    toaster.show(this.context, rootView, String.valueOf(getResources().getText(R.string.highlight_added)),
                            "SHORT", 3);
                } else {
                    UiHelper helper = uiHelper;
                    Context ctx = this.context;
                    helper.animateBackground(ctx, favoriteView, appConfig.colorForKey(ctx, colorKey), priorColor, 300, dailyMode);
                    Verse current = selectedVerse;
                    if (current != null) {
                        current.setHighlight(0);
                    }
                }
                BaseAdapter currentAdapter = this.adapter;
                if (currentAdapter != null) {
                    currentAdapter.notifyDataSetChanged();
                }
            } else if (id != R.id.sheet_favorite && id != R.id.sheet_favorite_icon) {
                if (id != R.id.sheet_note && id != R.id.sheet_note_icon) {
                    if (id != R.id.sheet_copy && id != R.id.sheet_copy_icon) {
                        if (id != R.id.sheet_share && id != R.id.sheet_share_icon) {
                            if (id == R.id.sheet_share_image || id == R.id.sheet_share_image_icon) {
                                Analytics tracker = analytics;
                                if (tracker != null) {
                                    tracker.logEvent("Chapter", "Menu", "Share as img");
                                }
                                stopSpeech(0);
                                if (shareImageStyle == 0) {
                                    shareImageStyle = imageHelper.getImageStyle(this.context);
                                }
                                uiHelper.shareAsImage(this.context, "Verse", chapterCount, favoriteVerseText, bookName, savedVerse,
                                        chapterNumber, bookNumber, shareImageStyle);
                            }
                        } else {
                            Analytics tracker = analytics;
                            if (tracker != null) {
                                tracker.logEvent("Chapter", "Menu", "Share");
                            }
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
                            intent.putExtra(Intent.EXTRA_TEXT, shareContent);
                            intent.setType("text/plain");
                            stopSpeech(0);
                            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_via)));
                        }
                    } else {
                        Analytics tracker = analytics;
                        if (tracker != null) {
                            tracker.logEvent("Chapter", "Menu", "Copy");
                        }
                        ClipboardManager clipboard = (ClipboardManager) getApplicationContext()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.clip_label),
                                    favoriteVerseText));
                            toaster.show(this.context, rootView, String.valueOf(getResources().getText(R.string.copied)),
                                    "SHORT", 0);
                        }
                    }
                } else {
                    Analytics tracker = analytics;
                    if (tracker != null) {
                        tracker.logEvent("Chapter", "Bottom menu", "Notes");
                    }
                    NotesDialog.pcompeRompie.show(this.context, testament, chapterNumber, savedVerse, "Vers");
                }
            } else {
                Analytics tracker = analytics;
                if (tracker != null) {
                    tracker.logEvent("Chapter", "Bottom menu", "Favorites");
                }
                if (repository.toggleFavorite(savedBook, savedChapter, savedVerse, null)) {
                    toaster.show(this.context, rootView, String.valueOf(getResources().getText(R.string.added_to_favorites)),
                            "SHORT", 1);
                    Verse current = selectedVerse;
                    if (current != null) {
                        current.setFavorite(true);
                    }
                } else {
                    toaster.show(this.context, rootView, String.valueOf(getResources().getText(R.string.removed_from_favorites)),
                            "SHORT", 1);
                    Verse current = selectedVerse;
                    if (current != null) {
                        current.setFavorite(false);
                    }
                }
                BaseAdapter currentAdapter = this.adapter;
                if (currentAdapter != null) {
                    currentAdapter.notifyDataSetChanged();
                }
            }
            view.setSelected(true);
        }
    }

    /**
     * Returning false leaves submission to the SearchView's default handling; results already come
     * from onQueryTextChange.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Switches to another chapter of the same book; stopSpeech(1) keeps a running chapter reading
     * going on the new chapter, and chapterCount is left unchanged.
     */
    @Override
    public void onChapterPicked(int chapter) {
        stopSpeech(1);
        this.chapterNumber = chapter;
        animateList();
        loadChapter();
    }

    /**
     * Handler built with the no-argument constructor, so it uses the looper of the thread that
     * creates the activity.
     */
    private static class ChapterHandler extends Handler {
        public ChapterHandler(LibradoReban reban) {
            new WeakReference<>(reban);
        }
    }
}
