/*
 * Shows one chapter of verses in a RecyclerView and lets the user move between chapters and books,
 * search inside the chapter, highlight, favorite, annotate, copy and share verses, and hear the
 * chapter or a single verse read aloud with TextToSpeech. The list is a ConcatAdapter made of a
 * title header, the verse rows and a footer navigation bar. Loading runs off the main thread:
 * loadChapterAsyncSetup starts loadChapter, which reads verses and headers from Realm and posts
 * them to updateChapter, which rebuilds the adapter, scrolls and restarts speech. The navigation
 * fields (bookIndex, chapterNumber, chapterCount, bookName, bookId) are shared by navigation,
 * menus and speech, and the position reached is written to SharedPreferences. Native ads are
 * rendered into adContainer and refreshed by a main-thread timer that resetAdTimer restarts.
 */
package biblia.de.estudio.reina.valera.kqidjoab;

import adapters.PopupMenuAdapter;
import adapters.SingleViewAdapter;
import adapters.VerseAdapter;

import ads.AdLoader;
import ads.ConsentHelper;
import ads.InterstitialAdManager;
import ads.NativeAdRenderer;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.RAnim;
import app.RArray;
import app.RColor;
import app.RDimen;
import app.RDrawable;
import app.RId;
import app.RLayout;
import app.RMenu;
import app.RString;
import app.RStyle;

import biblia.de.estudio.reina.valera.PosaroJerimot;
import biblia.de.estudio.reina.valera.PrevalAltare;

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

import helpers.TextDialogHelper;

import io.realm.Realm;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import model.BookInfo;

import models.UserItem;
import models.Verse;

import util.BibleRepository;
import util.Clock;
import util.NoteCache;
import util.PopupItem;
import util.SnackHelper;

/**
 * Implements the search, chapter-picker, chapter-settings, note, ad and app-state callbacks, so
 * dialogs, the ad manager and PrevalAltare can call back into this screen.
 */
public class FornicaMiser extends BaseActivity implements SearchView.OnQueryTextListener, ChapterPickListener,
		ChapterSettingsListener, NoteListener, InterstitialAdManager.Listener, PrevalAltare.AppStateListener {

	/**
	 * Static, so it outlives a recreated activity. As a SoftReference it can be cleared under
	 * memory pressure, which is why every use checks get() for null first.
	 */
	private static SoftReference speechRef;
	/**
	 * Both are cached statically by loadSearchInfo on a background thread; onCreate starts that
	 * lookup only while either one is still null.
	 */
	private static SearchableInfo searchableInfo;
	private static SearchManager searchManager;
	/**
	 * Realm name passed to loadChapter when the "wazitSvdjo" preference is absent.
	 */
	private static String appTitle;
	// Book and chapter
	private String bookName, launchSource, fontName;
	// Chapter headers
	private String verseHeader, bookHeader;
	/**
	 * HTML-rendered forms of bookHeader and verseHeader, handed to the adapter; the raw strings
	 * are kept for speech and for the context menu.
	 */
	private CharSequence bookHeaderText, verseHeaderText;
	/**
	 * Latest search text; searchVerses compares against it to drop results that arrive for an
	 * older query.
	 */
	private String searchQuery;
	// Read aloud
	private String audioLang, audioVoices;
	/**
	 * Read from integer preferences divided by 10, so a stored 12 gives 1.2; a stored 0 yields the
	 * defaults 1.1 for rate and 0.8 for pitch.
	 */
	private double speechRate, pitch;
	// Global counts
	private int bookIndex, chapterNumber, chapterCount, bookId, verseNumber, dailyFlag, bookTotal, modType, shareTarget;
	/**
	 * accentColor comes from the theme, and onResume recreates the activity when the theme value
	 * changes. disabledColor tints navigation arrows that cannot be used.
	 */
	private int accentColor, defaultColor, highlightColor, disabledColor;
	/**
	 * spokenCount and speechTotal count finished and queued utterances for end-of-chapter
	 * detection. verseIndex is the list position followed during reading. adRefreshDelay is in
	 * milliseconds.
	 */
	private int orientation, spokenCount, speechTotal, verseIndex, ttsStatus, adRefreshDelay;
	// Global booleans
	private boolean showComments, showNotes, showNumbers, showEarnings, speakingEnabled, filtering, speakingActive;
	/**
	 * stateRestored suppresses the interstitial on the next chapter load. fromLongPress and
	 * selectingFromMenu shape the next context menu and are cleared in onContextMenuClosed.
	 */
	private boolean speakingStarting, isPremium, stateRestored, noBanner, fromLongPress, selectingFromMenu;
	/**
	 * The two header flags mark that a header row opened the context menu. restoreScroll and
	 * scrollOnLoad choose how updateChapter scrolls. needsReload is set by vertical swipes.
	 */
	private boolean verseHeaderSelected, bookHeaderSelected, restoreScroll, needsReload, scrollOnLoad;
	// Views
	private TextView titleView, subtitleView, emptyView;
	private ImageView prevChapterIcon, nextChapterIcon, prevVerseIcon, nextVerseIcon, speakIcon, floatingButton;
	private RecyclerView recyclerView;
	private RelativeLayout adView;
	private LinearLayout loadingLayout;
	private FrameLayout adContainer;
	private ViewGroup rootView;
	private Toolbar toolbar;
	private SearchView searchView;
	private MenuItem searchMenuItem;
	private Typeface typeface;
	// Objects
	private AppCompatActivity activity;
	private Menu optionsMenu;
	private AlertDialog contextDialog, progressDialog;
	private BottomSheetDialog bottomSheet;
	/**
	 * The code treats index n-1 of verses as verse number n; every lookup checks the range and
	 * falls back to null.
	 */
	private ArrayList verses, notesList;
	private VerseAdapter adapter;
	/**
	 * Set before openContextMenu so that onCreateContextMenu and onContextItemSelected know which
	 * row they act on.
	 */
	private VerseAdapter.VerseHolder selectedHolder;
	/**
	 * Ad singletons fetched in onCreate and passed together to each render call.
	 */
	private ConsentHelper adLoader;
	private NativeAdRenderer interstitialHelper;
	private InterstitialAdManager adManager;
	private AdLoader nativeAdHelper;
	/**
	 * Re-resolved from verses at the start of every verse action rather than kept between actions.
	 */
	private Verse selectedVerse;
	/**
	 * Single-view adapters that wrap the title view and the footer navigation; refreshAdapter does
	 * nothing until both exist.
	 */
	private SingleViewAdapter headerAdapter, footerAdapter;
	private CustomPowerMenu menuPopup;
	/**
	 * While true, showPopup rebuilds the popup so its icons and labels match the current toggles.
	 */
	private boolean menuDirty = true;
	/**
	 * Keyed by drawable resource id and filled from a background thread by preloadIcons, so
	 * loadDrawable is synchronized.
	 */
	private final SparseArray drawableCache = new SparseArray<>();
	private final SnackHelper toastHelper = SnackHelper.wderraMisera;
	private final TextDialogHelper dialogHelper = TextDialogHelper.wderraMisera;
	/**
	 * Main-looper handler that runs the ad refresh timer and the delayed notice toast.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Single background thread for the comment-map fetch and hideAd. onDestroy shuts it down, so
	 * callers check isShutdown before submitting.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Holds only the most recent delayed task, which onPause and onDestroy remove; earlier tasks
	 * are no longer referenced here.
	 */
	private Runnable pendingRunnable;
	private UtteranceProgressListener utteranceListener;

	/**
	 * Positions follow the order in which buildMenuPopup adds items: chapters, text size, mode,
	 * notes, numbers, then comments when both comment switches are on, then extras. Any position
	 * not matched earlier toggles extras.
	 */
	private final OnMenuItemClickListener<PopupItem> popupListener = new OnMenuItemClickListener<PopupItem>() {
		@Override
		public void onItemClick(int position, PopupItem item) {
			if (menuPopup != null && menuPopup.isShowing()) {
				menuPopup.dismiss();
			}
			if (position == 0) {
				ChaptersDialog.wderraMisera.show(context, bookIndex, bookName);
			} else if (position == 1) {
				TextSizeDialog.wderraMisera.show(context, verseNumber, bookIndex, chapterNumber, chapterCount, bookName, dailyFlag, "FornicaMiser");
			} else if (position == 2) {
				utils.switchMode(context, modType, "Verses");
			} else if (position == 3) {
				onMenuToggle(2);
			} else if (position == 4) {
				onMenuToggle(3);
			} else if (position == 5 && PrevalAltare.commentsEnabled && PrevalAltare.commentsMenuEnabled) {
				onMenuToggle(1);
			} else {
				onMenuToggle(4);
			}
		}
	};

	public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
	};

	/**
	 * Re-renders the ad and posts itself again every adRefreshDelay ms while the activity is alive
	 * and ads are allowed. Once a check fails it stops rescheduling until resetAdTimer posts it
	 * again.
	 */
	private final Runnable adTimerRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing() && !isDestroyed() && adContainer != null && !noBanner && !isPremium
					&& interstitialHelper != null) {
				interstitialHelper.render(context.getApplicationContext(), activity, true, adContainer, adLoader, adManager, nativeAdHelper);
				handler.postDelayed(this, adRefreshDelay);
			}
		}
	};

	private void openHome(View v) {
		Intent intentHomeActivity = new Intent(this, PosaroJerimot.class);
		// Passing 0 also clears speakingActive, so reading does not resume in this screen.
		stopSpeaking(0);
		utils.launch(this, intentHomeActivity);
	}

	private void onPrevClicked(View v) {
		// Passing 1 stops the engine but keeps speakingActive, so updateChapter sees it and starts
		// reading the newly loaded chapter.
		stopSpeaking(1);
		navigateVerse("prev");
	}

	private void onNextClicked(View v) {
		stopSpeaking(1);
		navigateVerse("next");
	}

	/**
	 * Toggles reading. A running engine is stopped; a ready engine reads the chapter; otherwise
	 * the engine is created first and reads the chapter once initialisation succeeds.
	 */
	private void onSpeakClicked(View v) {
		if (speechRef != null && speechRef.get() != null && ((TextToSpeech) speechRef.get()).isSpeaking()) {
			((TextToSpeech) speechRef.get()).stop();
			speakingActive = false;
			speakingStarting = false;
			speakIcon.setColorFilter(accentColor);
			if (adapter != null) {
				adapter.setSpeaking(false);
				// The header row is redrawn to reflect that speaking stopped.
				adapter.notifyItemChanged(0);
			}
		} else if (speakingEnabled) {
			speakChapter(verses);
		} else {
			startSpeechSetup(1, "", "");
		}
	}

	private void onChapterClicked(View v) {
		ChaptersDialog.wderraMisera.show(context, bookIndex, bookName);
	}

	/**
	 * Runs from a posted runnable after onCreateOptionsMenu has returned. It adds the search item
	 * and, when a SearchView exists, the "more" item whose action view opens the top context menu.
	 */
	private void buildOptionsMenu(Menu menu) {
		if (isFinishing() || isDestroyed()) return;
		MenuCompat.setGroupDividerEnabled(menu, true);
		searchMenuItem = menu.add(0, RId.searchItem, 0, RString.search);
		searchMenuItem.setIcon(RDrawable.icSearch);
		searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		// Use the Toolbar as context so the SearchView inherits its theme
		if (toolbar != null) {
			// A SearchView created from the toolbar context takes the toolbar theme.
			searchView = new SearchView(toolbar.getContext());
			searchMenuItem.setActionView(searchView);
		}

		if (searchView != null) {

			// The hint is built from the book and chapter shown at the moment the menu is built.
			searchView.setQueryHint(getString(RString.searchIn) + " " + bookName + " " + chapterNumber + "...");
			if (searchManager != null && searchableInfo != null) {
				searchView.setSearchableInfo(searchableInfo);
			}

			searchView.setSubmitButtonEnabled(true);
			searchView.setOnQueryTextListener(this);

			//Add more button
			MenuItem moreMenuItem = menu.add(0, 3, 0, RString.more);
			moreMenuItem.setActionView(RLayout.moreAction);
			moreMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			// Access the custom view and set up the context menu
			View moreMenuActionView = moreMenuItem.getActionView();
			if (moreMenuActionView != null) {
				registerForContextMenu(moreMenuActionView);
				// Tapping the action view opens the context menu registered on it;
				// onCreateContextMenu fills it.
				moreMenuActionView.setOnClickListener(this::openContextMenu);
			}

			searchMenuItem.setOnActionExpandListener(new SearchExpandListener(this));
		}
	}

	private void showToast(int resId) {
		// Shows a long snackbar-style message through SnackHelper with the resource text.
		toastHelper.show(context, rootView, String.valueOf(getResources().getText(resId)), "LONG", 2);
	}

	private void hideAd() {
		// Runs on the executor from onPause.
		adHelper.setEnabled(context, false);
	}

	/**
	 * Used for search results. An empty list hides the RecyclerView and shows the empty view; the
	 * adapter is rebuilt with the results either way.
	 */
	private void showVerseList(ArrayList results) {
		if (isFinishing() || isDestroyed()) return;
		if (results.isEmpty()) {
			// Show empty message & hide list
			utils.setVisibility(recyclerView, View.GONE, 0L);
			utils.setVisibility(emptyView, View.VISIBLE, 0L);
		} else {
			// Show list & hide empty message
			utils.setVisibility(recyclerView, View.VISIBLE, 0L);
			utils.setVisibility(emptyView, View.GONE, 0L);
		}
		adapter = buildAdapter(showComments, showNotes, showNumbers, showEarnings, results);
		refreshAdapter();
	}

	/**
	 * Runs on a new thread per query with no Realm instances passed in. A null result becomes an
	 * empty list, so the empty view is shown.
	 */
	private void searchVerses(String query) {
		ArrayList searchResults = database.queryVerses(context, bookId, chapterNumber, query, null, null, null);
		if (searchResults == null) searchResults = new ArrayList();
		ArrayList finalResults = searchResults;
		// Views may only be touched on the main thread, so the result is handed back there; a
		// result for a query the field no longer holds is dropped.
		runOnUiThread(() -> {
			if (query.equals(searchQuery)) showVerseList(finalResults);
		});
	}

	/**
	 * Renders only when the container is attached to a window, on screen and asked to render. It
	 * clears the pending flag and restarts the refresh timer first.
	 */
	private void loadAdInto(FrameLayout container, boolean shouldShow) {
		if (container.getWindowToken() != null && container.isShown() && shouldShow) {
			PrevalAltare.nativeAdPending = false;
			resetAdTimer();
			interstitialHelper.render(getApplicationContext(), this, false, container, adLoader, adManager, nativeAdHelper);
		}
	}

	/**
	 * Renders when a native ad is pending or the container is empty, and also when the first child
	 * is a NativeAdView without a headline view. The check waits 2000 ms on slow devices and 500
	 * ms otherwise, for example 500 ms on a normal device with an empty container.
	 */
	private void scheduleAdLoad(FrameLayout adContainer) {
		boolean isEmpty = adContainer.getChildCount() == 0;
		boolean render = PrevalAltare.nativeAdPending || isEmpty;
		// A native ad without a headline is loaded again
		if (!isEmpty && adContainer.getChildCount() > 0) {
			View child = adContainer.getChildAt(0);
			if (child instanceof NativeAdView && ((NativeAdView) child).getHeadlineView() == null) {
				render = true;
			}
		}

		final boolean finalRender = render;
		int delayMillis = PrevalAltare.slowDevice ? 2000 : 500;
		adContainer.postDelayed(() -> loadAdInto(adContainer, finalRender), delayMillis);
	}

	private void onPrevIconClicked(View v) {
		stopSpeaking(1);
		navigateVerse("prev");
	}

	private void onNextIconClicked(View v) {
		stopSpeaking(1);
		navigateVerse("next");
	}

	/**
	 * Posted 200 ms after scroll-to-top; any exception from the visibility call is reported to
	 * Crashlytics instead of propagating.
	 */
	private void hideLoading() {
		try {
			utils.applyVisibility(loadingLayout, View.VISIBLE);
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	private void onScrollTopClicked(View v) {
		recyclerView.scrollToPosition(0);
		recyclerView.postDelayed(pendingRunnable = () -> hideLoading(), 200L);
	}

	/**
	 * Builds the popup only when none exists and the activity is alive, then marks it current.
	 */
	private void initMenuPopup() {
		if (menuPopup == null && !isFinishing() && !isDestroyed()) {
			menuPopup = buildMenuPopup();
			menuDirty = false;
		}
	}

	/**
	 * Called on a background thread to warm drawableCache with every popup icon, then builds the
	 * popup on the UI thread from the cached drawables.
	 */
	private void preloadIcons() {
		loadDrawable(RDrawable.icChapters);
		loadDrawable(RDrawable.icTextSize);
		loadDrawable(RDrawable.icNotesOn);
		loadDrawable(RDrawable.icNotesOff);
		loadDrawable(RDrawable.icNumbersOn);
		loadDrawable(RDrawable.icNumbersOff);
		loadDrawable(RDrawable.icModeAlt);
		loadDrawable(RDrawable.icMode);
		loadDrawable(RDrawable.icCommentsOn);
		loadDrawable(RDrawable.icCommentsOff);
		loadDrawable(RDrawable.icExtrasOn);
		loadDrawable(RDrawable.icExtrasOff);
		runOnUiThread(this::initMenuPopup);
	}

	/**
	 * A tap toggles the highlight. An unhighlighted verse opens the color picker, with the row
	 * background as its prior color; a highlighted verse is cleared in the database and in memory.
	 */
	private void onVerseClicked(int position, View holder, VerseAdapter.VerseHolder viewHolder) {
		// A tap that follows a long-press menu is swallowed once and the flag reset.
		if (selectingFromMenu) {
			this.selectingFromMenu = false;
			return;
		}
		// The holder's book, chapter and verse fields are passed on in that order to the picker
		// and to setHighlight.
		String verseText = viewHolder.text;
		int currentChapter = viewHolder.book;
		int currentVerse = viewHolder.chapter;
		int currentVerseNumber = viewHolder.verse;

		// Verse numbers are 1-based, so verse 5 reads verses.get(4); verse 0 or one past the end
		// yields null.
		if (verses != null && currentVerseNumber > 0 && (currentVerseNumber - 1) < verses.size()) {
			selectedVerse = (Verse) verses.get(currentVerseNumber - 1);
		} else {
			selectedVerse = null;
		}
		// A highlight value of 0 means the verse has no highlight.
		int existingColor = selectedVerse != null ? selectedVerse.getHighlight() : 0;
		int defaultColor = FornicaMiser.this.defaultColor;
		// When the row background is a plain color, that color is stored as the prior color for
		// the picker.
		Drawable background = holder.getBackground();
		if (background instanceof ColorDrawable) {
			defaultColor = ((ColorDrawable) background).getColor();
		}
		if (existingColor == 0) {
			// The adapter position is stored plus one.
			showVerseColorPicker(currentChapter, currentVerse, position + 1,
					defaultColor, currentVerseNumber, verseText);
			return;
		}
		database.setHighlight(currentChapter, currentVerse, currentVerseNumber, 0);
		if (selectedVerse != null) {
			selectedVerse.setHighlight(0);
			if (adapter != null) {
				adapter.notifyItemChanged(position);
				adapter.updateVerse(currentVerseNumber, selectedVerse);
			}
		}
		toastHelper.show(context, rootView, String.valueOf(getResources().getText(RString.highlightRemoved)), "SHORT", 3);
	}

	/**
	 * Keeps the pressed holder so the context menu can act on it; returning true consumes the long
	 * press.
	 */
	private boolean onVerseLongClicked(int position, View view, VerseAdapter.VerseHolder viewHolder) {
		selectedHolder = viewHolder;
		openContextMenu(view);
		return true;
	}

	private void onVerseMenuRequested(View view, VerseAdapter.VerseHolder viewHolder) {
		selectedHolder = viewHolder;
		openContextMenu(view);
	}

	private void onNotesRequested(int bookId, int chapter, int verse) {
		NotesDialog.wderraMisera.show(context, bookId, chapter, verse, "Vers");
	}

	/**
	 * Long-press on a header row; the flag it sets makes "view text" and "copy comment" use that
	 * header.
	 */
	private boolean onVerseMarkRequested(View view, boolean isBookHeader, VerseAdapter.VerseHolder viewHolder) {
		selectedHolder = viewHolder;
		if (isBookHeader) {
			bookHeaderSelected = true;
		} else {
			verseHeaderSelected = true;
		}
		openContextMenu(view);
		return true;
	}

	/**
	 * Long-press on the verse text; fromLongPress makes "view text" prefer the comment text when
	 * there is one.
	 */
	private boolean onVerseSpeakRequested(View view, VerseAdapter.VerseHolder viewHolder) {
		selectedHolder = viewHolder;
		fromLongPress = true;
		openContextMenu(view);
		return true;
	}

	/**
	 * Jumps to the position, then aligns one row earlier to the top: position 5 puts item 4 at the
	 * top, and position 0 stays at 0. Failures are reported rather than thrown.
	 */
	private void scrollToVerse(int position) {
		recyclerView.scrollToPosition(position);
		try {
			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			if (layoutManager != null) {
				layoutManager.scrollToPositionWithOffset(Math.max(0, position - 1), 0);
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Same offset rule as scrollToVerse, without the scrollToPosition call; it is used for the position saved in
	 * onPause.
	 */
	private void scrollToVerseDelayed(int position) {
		LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
		if (layoutManager != null) {
			layoutManager.scrollToPositionWithOffset(Math.max(0, position - 1), 0);
		}
	}

	/**
	 * Runs on the main thread with the data loaded by loadChapter. It stores the data, rebuilds
	 * the adapter, scrolls, restarts speech if it was active, refreshes the arrows and banner, and
	 * may show an interstitial.
	 */
	private void updateChapter(ArrayList generatedVerses, String generatedHeader, String generatedSubheader, CharSequence bookHeader1, CharSequence verseHeader1, ArrayList generatedComments) {
		if (isFinishing() || isDestroyed()) return;
		verses = generatedVerses;
		verseHeader = generatedHeader;
		bookHeader = generatedSubheader;
		bookHeaderText = bookHeader1;
		verseHeaderText = verseHeader1;
		notesList = generatedComments;
		// Toolbar title and list header both show the book and chapter, for example "Genesis 3".
		String chapterLabel = bookName + " " + chapterNumber;
		if (subtitleView != null) subtitleView.setText(chapterLabel);
		if (titleView != null) titleView.setText(chapterLabel);
		if (verses != null) {
			adapter = buildAdapter(showComments, showNotes, showNumbers, showEarnings, verses);
			refreshAdapter();
			if (scrollOnLoad) {
				scrollOnLoad = false;
				// When a verse header exists and verse 1 was asked for, scroll to 0 so the header
				// stays in view; verse 7 scrolls to 7.
				int targetVerse = (verseHeader != null && verseNumber == 1) ? 0 : verseNumber;
				if (recyclerView != null) {
					recyclerView.postDelayed(() -> scrollToVerse(targetVerse), 200L);
				}
			} else if (restoreScroll || "acometerIrrem".equals(launchSource)) {
				restoreScroll = false;
				int savedPos = prefs.getInt("iterradoAsient", 0);
				if (savedPos > 0) {
					if (recyclerView != null) {
						recyclerView.post(() -> scrollToVerseDelayed(savedPos));
					}
				}
			}
		}

		// Navigation calls stopSpeaking(1), which keeps speakingActive, so reading continues on
		// the new chapter from the beginning.
		if (speakingActive) {
			stopSpeaking(0);
			speakChapter(verses);
		} else {
			speakIcon.setColorFilter(accentColor);
		}

		updateNavButtons();

		adLoader.setupBanner(context, activity, isPremium, adContainer);

		// The interstitial is skipped for restored state, for "After", "Daily" and "Remember"
		// launches, for premium users and while reading aloud.
		if (launchSource != null && !stateRestored && !launchSource.equals("After") && !launchSource.equals("Daily") && !launchSource.equals("Remember") && !isPremium && !speakingActive) {
			adLoader.showInterstitial(context, activity, isPremium, interstitialHelper, adManager, nativeAdHelper);
		}
	}

	/**
	 * Runs on a worker thread. It opens three Realm instances on that thread and closes them in
	 * finally on the same thread, which Realm's thread confinement requires.
	 */
	private void loadChapter(String appTitle) {
		Realm textRealm = null;
		Realm resourcesRealm = null;
		Realm userRealm = null;
		try {
			if (database == null) database = BibleRepository.wderraMisera;
			textRealm = PrevalAltare.openRealm(appTitle);
			resourcesRealm = PrevalAltare.openRealm("extras");
			userRealm = PrevalAltare.openRealm("user");
			ArrayList localVerses = database.queryVerses(context, this.bookId, this.chapterNumber, "FornicaMiser", textRealm, resourcesRealm, userRealm);
			String localVerseHeader = database.getChapterHeader(bookId, chapterNumber, resourcesRealm);
			// Only chapter 1 carries a book header, stored under chapter 0.
			String localBookHeader = chapterNumber == 1 ? database.getChapterHeader(bookId, 0, resourcesRealm) : "";
			CharSequence currentVerseHeader = null;
			// A verse header identical to the book header is dropped so it is not shown twice;
			// links are wrapped in bold before HTML rendering.
			if (localVerseHeader != null && !localVerseHeader.isEmpty() && !localVerseHeader.equals(localBookHeader)) {
				currentVerseHeader = Html.fromHtml(localVerseHeader.replaceAll("<a ", "<b><a ").replaceAll("</a>", "</a></b>"));
			}
			CharSequence currentBookHeader = null;
			if (localBookHeader != null && !localBookHeader.isEmpty()) {
				currentBookHeader = Html.fromHtml(localBookHeader.replaceAll("<a ", "<b><a ").replaceAll("</a>", "</a></b>"));
			}
			ArrayList commentaryVerses = null;
			// With extras on, notes are loaded, and overrides keyed by verse number replace each
			// matching verse's alt text.
			if (PrevalAltare.extrasEnabled) {
				commentaryVerses = database.getNotesList(context, bookId, chapterNumber, context.getResources().getString(RString.notesSource), textRealm);
				if (PrevalAltare.extrasOverridesEnabled) {
					Map commentMap = database.getNotesOverrides(bookId, chapterNumber);
					for (Object obj : commentaryVerses) {
						Verse v = (Verse) obj;
						String altText = (String) commentMap.get(v.getVerse());
						if (altText != null) {
							v.setAltText(altText);
						}
					}
				}
			}
			// Effectively final copies are needed for the lambda that hands the data to the main
			// thread.
			ArrayList finalVerses = localVerses;
			ArrayList finalCommentaryVerses = commentaryVerses;
			final String header = localVerseHeader;
			final String summary = localBookHeader;
			CharSequence verseHead = currentVerseHeader;
			CharSequence bookHead = currentBookHeader;
			runOnUiThread(() -> updateChapter(finalVerses, header, summary, bookHead, verseHead, finalCommentaryVerses));
		} catch (Exception e) {
			// On failure nothing is posted, so the previous chapter stays on screen, and the
			// realms are still closed.
			FirebaseCrashlytics.getInstance().recordException(e);
		} finally {
			if (textRealm != null) textRealm.close();
			if (resourcesRealm != null) resourcesRealm.close();
			if (userRealm != null) userRealm.close();
		}
	}

	/**
	 * Clears the static reference before stopping the engine so other code sees no engine. stop
	 * and shutdown run on a separate thread.
	 */
	private void stopSpeech() {
		if (speechRef != null && speechRef.get() != null) {
			TextToSpeech speech = (TextToSpeech) speechRef.get();
			speechRef = null;
			speakingActive = false;
			speakingStarting = false;
			new Thread(() -> {
				speech.stop();
				speech.shutdown();
			}).start();
		}
		if (utteranceListener != null) {
			utteranceListener = null;
		}
		if (speakIcon != null) {
			speakIcon.setColorFilter(accentColor);
		}
	}

	/**
	 * With alwaysShowNative on, renders on every call while ads are allowed. Otherwise it renders
	 * when the page counter is a multiple of the interval or flag bit 1 is missing; with an
	 * interval of 5, counter 10 renders and 11 does not. When ads are not allowed, the container
	 * is emptied.
	 */
	private void preloadAds() {
		if (PrevalAltare.alwaysShowNative) {
			if (appHelper.canShowAds(context) && !noBanner && !isPremium) {
				resetAdTimer();
				interstitialHelper.render(context.getApplicationContext(), activity, true, adContainer, adLoader, adManager, nativeAdHelper);
			}
		} else if (PrevalAltare.pageCounter.get() % prefs.getInt("ncampinFalto", utils.parseInt(context.getResources().getString(RString.adInterval), 5)) == 0
				|| !utils.hasFlag(1, PrevalAltare.adFlags)) {
			if (appHelper.canShowAds(context) && !noBanner && !isPremium) {
				resetAdTimer();
				interstitialHelper.render(context.getApplicationContext(), activity, true, adContainer, adLoader, adManager, nativeAdHelper);
				return;
			}
			if (!appHelper.canShowAds(context)) {
				if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && adContainer != null) {
					adContainer.removeAllViews();
				}
			}
		}
	}

	/**
	 * The previous arrows are disabled only on chapter 1 of book 1, and the next arrows only on
	 * the last chapter of the last book. Swipes and automatic continuation read these enabled
	 * states.
	 */
	private void updateNavButtons() {
		if (bookIndex == 1 && chapterNumber == 1) {
			prevChapterIcon.setColorFilter(disabledColor);
			prevChapterIcon.setEnabled(false);
			prevVerseIcon.setColorFilter(disabledColor);
			prevVerseIcon.setEnabled(false);
		} else {
			prevChapterIcon.setColorFilter(accentColor);
			prevChapterIcon.setEnabled(true);
			prevVerseIcon.setColorFilter(accentColor);
			prevVerseIcon.setEnabled(true);
		}
		if (bookIndex == bookTotal && chapterNumber == chapterCount) {
			nextChapterIcon.setColorFilter(disabledColor);
			nextChapterIcon.setEnabled(false);
			nextVerseIcon.setColorFilter(disabledColor);
			nextVerseIcon.setEnabled(false);
		} else {
			nextChapterIcon.setColorFilter(accentColor);
			nextChapterIcon.setEnabled(true);
			nextVerseIcon.setColorFilter(accentColor);
			nextVerseIcon.setEnabled(true);
		}
	}

	/**
	 * type 1 reads the chapter after initialisation and type 2 reads the given verse. It shows a
	 * cancelable progress dialog, reads the audio preferences, creates the engine and attaches a
	 * listener.
	 */
	private void startSpeechSetup(final int type, final String verse, final String verseNumber) {
		LinearLayout dialogContent = new LinearLayout(context);
		dialogContent.setOrientation(LinearLayout.VERTICAL);
		dialogContent.setPadding(50, 50, 50, 50);

		ProgressBar progress = new ProgressBar(context);
		progress.setPadding(0, 50, 0, 50);
		progress.setIndeterminateTintList(ColorStateList.valueOf(accentColor));
		dialogContent.addView(progress);

		if (appHelper.showSpeechHint(context)) {
			TextView tapToStop = new TextView(context);
			tapToStop.setPadding(0, 30, 0, 0);
			tapToStop.setGravity(Gravity.CENTER);
			tapToStop.setText(getResources().getString(RString.tapToStop));
			tapToStop.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(RDimen.hintTextSize));
			tapToStop.setTypeface(tapToStop.getTypeface(), Typeface.BOLD);
			dialogContent.addView(tapToStop);
		}

		String dialogTitle;
		// A verse number means a single verse, which selects the shorter dialog title.
		if (verseNumber != null && !verseNumber.isEmpty()) {
			dialogTitle = getResources().getString(RString.listen);
		} else {
			dialogTitle = getResources().getString(RString.listenChapter);
		}

		progressDialog = new AlertDialog.Builder(context, RStyle.dialogTheme)
		.setTitle(dialogTitle)
		.setMessage(getResources().getString(RString.pleaseWait))
		.setView(dialogContent)
		.setCancelable(true)
		.create();

		// Show if activity is still valid
		if (activity != null && !activity.isFinishing()) {
			progressDialog.show();
		}

		if (defaultPrefs == null) defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		audioLang = defaultPrefs.getString("pref_audio_lang", getString(RString.defaultTtsLanguage));
		audioVoices = defaultPrefs.getString("pref_audio_voices", null);
		speechRate = defaultPrefs.getInt("pref_audio_speed", 0);
		pitch = defaultPrefs.getInt("pref_audio_voice", 0);
		speechRate = (speechRate == 0) ? 1.1 : (float) speechRate / 10;
		pitch = (pitch == 0) ? 0.8 : (float) pitch / 10;
		// Use the Google speech engine; an engine left from before is shut down first
		if (speechRef != null && speechRef.get() != null) ((TextToSpeech) speechRef.get()).shutdown();
		// The init callback carries type, verse and verseNumber so onTtsInit can start the
		// requested reading.
		speechRef = new SoftReference(new TextToSpeech(getApplicationContext(), status -> onTtsInit(type, verse, verseNumber, status), "com.google.android.tts"));

		if (speechRef.get() != null) {
			// Set as soon as the engine object exists, before initialisation has reported a
			// result.
			ttsStatus = TextToSpeech.SUCCESS;
			utteranceListener = new UtteranceProgressListener() {

				private void resetSpeakIcon() {
					speakIcon.setColorFilter(accentColor);
				}

				// Aligns verseIndex-1 to the top, the same rule as scrollToVerse.
				private void scrollToCurrentVerse() {
					try {
						LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
						if (layoutManager != null) {
							layoutManager.scrollToPositionWithOffset(Math.max(0, verseIndex - 1), 0);
						}
					} catch (Exception e) {
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				}

				// When a next chapter exists, navigation with speakingActive true makes
				// updateChapter read it; at the end of the Bible reading stops.
				private void continueAfterSilence() {
					try {
						if (nextChapterIcon.isEnabled()) {
							speakingActive = true;
							navigateVerse("next");
						} else {
							speakingActive = false;
							speakIcon.setColorFilter(accentColor);
						}
					} catch (Exception e) {
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				}

				// Runs on the UI thread. It clears ttsStatus and speakingEnabled, so the next
				// listen request creates a new engine.
				private void stopAfterError() {
					ttsStatus = 0;
					speakingEnabled = false;
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					utils.showToast(activity, getResources().getStringArray(RArray.ttsErrors)[0], 1, Gravity.CENTER);
					speakingStarting = false;
					speakIcon.setColorFilter(accentColor);
				}

				@Override
				public void onDone(String utteranceId) {
					if (utteranceId.equals("SilenceFinalVerse")) {
						speakingStarting = false;
						activity.runOnUiThread(this::resetSpeakIcon);
					}

					spokenCount++;

					if (utteranceId.equals("SilenceVerse")) {
						verseIndex++;
						View listView = recyclerView;
						Runnable scrollTask = () -> scrollToCurrentVerse();
						pendingRunnable = scrollTask;
						listView.postDelayed(scrollTask, 150L);
					}

					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					// Whole chapter spoken: continue with the next one
					if (spokenCount == speechTotal) {
						View listView = recyclerView;
						Runnable scrollTask = () -> continueAfterSilence();
						pendingRunnable = scrollTask;
						listView.postDelayed(scrollTask, 3000L);
					}
				}

				@Override
				public void onError(String utteranceId) {
					// The error handling touches views, so it is posted to the UI thread and
					// skipped once the activity is finishing or destroyed.
					if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
						activity.runOnUiThread(this::stopAfterError);
					}
				}

				@Override
				public void onRangeStart(String utteranceId, int start, int end, int frame) {
					// The dialog closes as soon as audio actually starts.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}

				@Override
				public void onStart(String utteranceId) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			};
			((TextToSpeech) speechRef.get()).setOnUtteranceProgressListener(utteranceListener);
		}
	}

	/**
	 * The footer arrows share the chapter navigation path with the toolbar arrows; scroll-to-top
	 * jumps to position 0.
	 */
	private void bindNavViews(View navBar) {
		prevVerseIcon = navBar.findViewById(RId.footerPrev);
		nextVerseIcon = navBar.findViewById(RId.footerNext);
		ImageView scrollTopIcon = navBar.findViewById(RId.footerTop);
		if (prevVerseIcon != null) {
			prevVerseIcon.setColorFilter(accentColor);
			prevVerseIcon.setOnClickListener(v -> onPrevIconClicked(v));
		}
		if (nextVerseIcon != null) {
			nextVerseIcon.setColorFilter(accentColor);
			nextVerseIcon.setOnClickListener(v -> onNextIconClicked(v));
		}
		if (scrollTopIcon != null) {
			scrollTopIcon.setColorFilter(accentColor);
			scrollTopIcon.setOnClickListener(v -> onScrollTopClicked(v));
		}
	}

	/**
	 * Inflates the sheet asynchronously, only once; setupBottomSheet assigns the field when
	 * inflation completes.
	 */
	private void showBottomSheet() {
		if (bottomSheet != null) return;
		new AsyncLayoutInflater(this).inflate(RLayout.bottomSheet, null, (view, resId, parent) -> setupBottomSheet(view, resId, parent));
	}

	/**
	 * Option 1 toggles comments, 2 notes (only when the database has notes), 3 verse numbers and 4
	 * extras. Each change is saved to preferences, the list is rebuilt and animated, and the popup
	 * is marked for rebuild.
	 */
	private void onMenuToggle(int option) {
		if (menuPopup != null && menuPopup.isShowing()) {
			menuPopup.dismiss();
		}
		utils.setVisibility(emptyView, View.GONE, 300L);
		MenuItem commentsItem = null;
		MenuItem notesItem = null;
		MenuItem numbersItem = null;
		if (optionsMenu != null) {
			commentsItem = optionsMenu.findItem(RId.menuShowComments);
			notesItem = optionsMenu.findItem(RId.menuShowNotes);
			numbersItem = optionsMenu.findItem(RId.menuShowNumbers);
		}
		if (option == 1) {
			if (showComments) {
				showComments = false;
				if (commentsItem != null) {
					commentsItem.setTitle(getResources().getString(RString.showComments));
				}
			} else {
				showComments = true;
				if (commentsItem != null) {
					commentsItem.setTitle(getResources().getString(RString.hideComments));
				}
			}
			prefs.edit().putBoolean("showComments", showComments).apply();
		} else if (option == 2) {
			// Without notes in the database the toggle is refused with a message, and notes stay
			// as they were.
			if (!database.hasNotes()) {
				toastHelper.show(context, rootView, String.valueOf(getResources().getText(RString.notesUnavailable)), "LONG", 2);
			} else {
				if (showNotes) {
					showNotes = false;
					if (notesItem != null) {
						notesItem.setTitle(getResources().getString(RString.showNotes));
					}
				} else {
					showNotes = true;
					if (notesItem != null) {
						notesItem.setTitle(getResources().getString(RString.hideNotes));
					}
				}
				prefs.edit().putBoolean("showNotes", showNotes).apply();
			}
		} else if (option == 3) {
			if (showNumbers) {
				showNumbers = false;
				if (numbersItem != null) {
					numbersItem.setTitle(getResources().getString(RString.showNumbers));
				}
			} else {
				showNumbers = true;
				if (numbersItem != null) {
					numbersItem.setTitle(getResources().getString(RString.hideNumbers));
				}
			}
			prefs.edit().putBoolean("showNumbers", showNumbers).apply();
		} else if (option == 4) {
			// XOR with true flips the flag.
			showEarnings ^= true;
			prefs.edit().putBoolean("btirsaGananci", showEarnings).apply();
		}
		adapter = buildAdapter(showComments, showNotes, showNumbers, showEarnings, verses);
		refreshAdapter();
		utils.animateIn(recyclerView, 650);
		menuDirty = true;
	}

	/**
	 * Returns the cached drawable when one exists; otherwise it loads and caches it.
	 */
	private synchronized Drawable loadDrawable(int resId) {
		Drawable cached = (Drawable) drawableCache.get(resId);
		if (cached != null) return cached;
		Drawable drawable = ContextCompat.getDrawable(context, resId);
		drawableCache.put(resId, drawable);
		return drawable;
	}

	/**
	 * Moves one chapter, crossing book boundaries, saves "last"+book and "lastBook", then reloads
	 * and animates the list. A move past either end of the Bible leaves the position unchanged but
	 * still reloads.
	 */
	private void navigateVerse(String direction) {
		PrevalAltare.activityVisible = true;
		preloadAds();
		if (dailyFlag == 1) dailyFlag = 0;
		if (bottomSheet != null && bottomSheet.isShowing()) {
			bottomSheet.dismiss();
		}
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			switch (direction) {
				case "next":
					stateRestored = false;
					// Inside a book, chapter 3 of 5 becomes 4; from the last chapter of book k,
					// with k below bookTotal, it becomes chapter 1 of book k+1 with that book's
					// chapter count.
					if (chapterNumber != chapterCount) {
						editor.putString("last" + bookName, String.valueOf(chapterNumber + 1));
						++chapterNumber;
						launchSource = "Verse";
					} else {
						// After the last chapter comes chapter 1 of the next book
						int nextIndex = bookIndex + 1;
						if (nextIndex <= bookTotal) {
							BookInfo nextInfo = database.getBook(context, nextIndex);
							String name = "";
							if (nextInfo != null) {
								name = nextInfo.getName();
								bookId = nextInfo.getId();
							}
							int nextChapterCount = database.getChapterCount(context, nextIndex);
							editor.putInt("lastBook", nextIndex);
							editor.putString("last" + name, String.valueOf(1));
							bookIndex = nextIndex;
							chapterNumber = 1;
							chapterCount = nextChapterCount;
							bookName = name;
							launchSource = "Verse";
						}
					}
					break;
				case "prev":
					stateRestored = false;
					if (chapterNumber != 1) {
						editor.putString("last" + bookName, String.valueOf(chapterNumber - 1));
						--chapterNumber;
						launchSource = "Verse";
					} else {
						//The previous chapter will be the last chapter of the previous book
						int prevIndex = bookIndex - 1;
						// Going back from chapter 1 of book k opens the last chapter of book k-1,
						// whose chapter number also equals its chapter count; from book 1 nothing
						// changes.
						if (prevIndex != 0) {
							BookInfo prevInfo = database.getBook(context, prevIndex);
							String name = "";
							if (prevInfo != null) {
								name = prevInfo.getName();
								bookId = prevInfo.getId();
							}
							//The last chapter of the book
							int lastChapter = database.getChapterCount(context, prevIndex);
							editor.putInt("lastBook", prevIndex);
							editor.putString("last" + name, String.valueOf(lastChapter));
							bookIndex = prevIndex;
							chapterNumber = lastChapter;
							chapterCount = lastChapter;
							bookName = name;
							launchSource = "Verse";
						}
					}
					break;
			}
			editor.apply();
		}
		loadChapterAsyncSetup();
		animateList();
	}

	/**
	 * Queues the whole chapter on the engine and counts every utterance in speechTotal for onDone.
	 * Missing comments are filled from a map fetched on the executor. Headers and footnotes are
	 * read only when both the audio-comments preference and showComments are on.
	 */
	private void speakChapter(ArrayList chapterVerses) {
		if (analytics != null) {
			analytics.event("Chapter", "TTS", bookName);
		}
		if (!speakingEnabled) {
			activity.runOnUiThread(this::showTtsError);
			return;
		}
		boolean readAloudComments = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_audio_comments", false);
		if (speechRef == null || speechRef.get() == null) return;
		// One verse without a comment is enough to fetch the stored comment map.
		boolean missingLiveComments = false;
		if (chapterVerses != null) {
			for (Object obj : chapterVerses) {
				Verse item = (Verse) obj;
				String text = item.getComment();
				if (text == null || text.isEmpty()) {
					missingLiveComments = true;
					break;
				}
			}
		}
		// Load the stored comments only when a verse has none
		Future commentMapFuture = (missingLiveComments && !executor.isShutdown())
			? executor.submit(() -> fetchCommentMap())
			: null;
		if (appHelper.showSpeechHint(context)) {
			toastHelper.show(context, rootView, String.valueOf(getResources().getText(RString.tapToStop)), "SHORT", 4);
		}
		// The icon stays in the highlight color while reading.
		speakIcon.setColorFilter(highlightColor);
		spokenCount = 0;
		speechTotal = 0;
		// ttsStatus is set on engine creation and cleared by stopAfterError, which gates the title
		// and header part of the queue.
		if (ttsStatus == TextToSpeech.SUCCESS) {
			((TextToSpeech) speechRef.get()).speak(bookName + " " + chapterNumber, TextToSpeech.QUEUE_ADD, null, "Titulo");
			speechTotal++;
			((TextToSpeech) speechRef.get()).playSilentUtterance(1000L, TextToSpeech.QUEUE_ADD, "Silence");
			speechTotal++;
			verseIndex = 0;
			if (readAloudComments && showComments) {
				// Read book header
				if (bookHeader != null && !bookHeader.isEmpty()
						&& Html.fromHtml(bookHeader).toString().trim().length() > 0) {
					((TextToSpeech) speechRef.get()).speak(Html.fromHtml(bookHeader).toString().trim(), TextToSpeech.QUEUE_ADD, null, "Header");
					speechTotal++;
					// After the book header, "SilenceVerse" is used only when no verse header
					// follows, so verseIndex advances once per header row.
					if (verseHeader != null && !verseHeader.isEmpty()) {
						((TextToSpeech) speechRef.get()).playSilentUtterance(1000L, TextToSpeech.QUEUE_ADD, "Silence");
					} else {
						((TextToSpeech) speechRef.get()).playSilentUtterance(1000L, TextToSpeech.QUEUE_ADD, "SilenceVerse");
					}
					speechTotal++;
				}

				// Read verse header
				if (verseHeader != null && !verseHeader.isEmpty()
						&& Html.fromHtml(verseHeader).toString().trim().length() > 0) {
					((TextToSpeech) speechRef.get()).speak(Html.fromHtml(verseHeader).toString().trim(), TextToSpeech.QUEUE_ADD, null, "Header");
					speechTotal++;
					((TextToSpeech) speechRef.get()).playSilentUtterance(1000L, TextToSpeech.QUEUE_ADD, "SilenceVerse");
					speechTotal++;
				}
			}
		}

		if (chapterVerses != null) {
			Map commentMap = null;
			// Waits at most 500 ms; on timeout or failure the map stays null and those verses are
			// read without comments.
			if (missingLiveComments && commentMapFuture != null) {
				try {
					// Do not block TTS startup for long
					commentMap = (Map) commentMapFuture.get(500L, TimeUnit.MILLISECONDS);
				} catch (Exception ignored) {
					commentMap = null;
				}
			}
			for (Object obj : chapterVerses) {
				Verse verse = (Verse) obj;
				String commentText = verse.getComment();
				if ((commentText == null || commentText.isEmpty()) && commentMap != null) {
					commentText = (String) commentMap.get(verse.getVerse());
				}
				if (commentText != null && !commentText.isEmpty()) {
					((TextToSpeech) speechRef.get()).speak(commentText, TextToSpeech.QUEUE_ADD, null, "Header");
					speechTotal++;
					((TextToSpeech) speechRef.get()).playSilentUtterance(900L, TextToSpeech.QUEUE_ADD, "Silence");
					speechTotal++;
				}
				String verseText = verse.getText();
				if (verseText != null && !verseText.isEmpty()) {
					((TextToSpeech) speechRef.get()).speak(verseText.toLowerCase(), TextToSpeech.QUEUE_ADD, null, "Chapter");
					speechTotal++;
					if (readAloudComments && showComments) {
						CharSequence footnote = verse.getFootnote();
						if (footnote != null && footnote.length() > 0) {
							((TextToSpeech) speechRef.get()).playSilentUtterance(800L, TextToSpeech.QUEUE_ADD, "Silence");
							speechTotal++;
							((TextToSpeech) speechRef.get()).speak(footnote.toString(), TextToSpeech.QUEUE_ADD, null, "Header");
							speechTotal++;
							((TextToSpeech) speechRef.get()).playSilentUtterance(900L, TextToSpeech.QUEUE_ADD, "SilenceVerse");
							speechTotal++;
						}
					} else {
						((TextToSpeech) speechRef.get()).playSilentUtterance(800L, TextToSpeech.QUEUE_ADD, "SilenceVerse");
						speechTotal++;
					}
				}
			}
			// Reading starts at list index 0 when a header is read and at 1 otherwise.
			boolean hasHeader = readAloudComments && showComments && (
				(bookHeader != null && !bookHeader.isEmpty()) || (verseHeader != null && !verseHeader.isEmpty())
			);
			verseIndex = hasHeader ? 0 : 1;
			speakingActive = true;
			// Scrolls to the first row being read after layout.
			recyclerView.post(pendingRunnable = () -> scrollToSelected(readAloudComments));
		}
	}

	private void preloadIconsAsync(Context ctx) {
		// preloadIcons posts the popup build back to the UI thread itself.
		new Thread(this::preloadIcons).start();
	}

	/**
	 * Back first closes an open popup. Otherwise, for "Remember" and "acometerIrrem" launches it
	 * opens DerribSenta for the current book before closing this screen.
	 */
	private void registerBackHandler() {
		OnBackPressedCallback callback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				if (menuPopup != null && menuPopup.isShowing()) {
					menuPopup.dismiss();
					return;
				}
				// Speech is shut down here only when the activity is already finishing.
				if (isFinishing()) {
					stopSpeech();
				}
				if (launchSource != null && (launchSource.equals("Remember") || launchSource.equals("acometerIrrem"))) {
					Intent intentAvailableBooksActivity = new Intent(FornicaMiser.this, DerribSenta.class);
					intentAvailableBooksActivity.putExtra("Book", bookIndex);
					intentAvailableBooksActivity.putExtra("BookName", bookName);
					intentAvailableBooksActivity.putExtra("cndgTrasp", "Remember");
					utils.launch(FornicaMiser.this, intentAvailableBooksActivity);
				}
				utils.close(FornicaMiser.this);
			}
		};
		getOnBackPressedDispatcher().addCallback(this, callback);
	}

	/**
	 * A new ConcatAdapter is set each time; before setupViews has made the header and footer
	 * adapters, it returns without setting any adapter.
	 */
	private void refreshAdapter() {
		if (headerAdapter == null || footerAdapter == null || adapter == null) return;
		ConcatAdapter concatAdapter = new ConcatAdapter(headerAdapter, adapter.getRows(), footerAdapter);
		if (recyclerView != null) {
			recyclerView.setAdapter(concatAdapter);
		}
	}

	/**
	 * Queues book, chapter and verse number, then the verse comment (from the list, or else from
	 * the database), then the verse and a final silence. It refuses while filtering or without a
	 * ready engine.
	 */
	private void speakVerse(String verse, String verseNumber) {
		if (analytics != null) {
			analytics.event("Chapter", "TTS", bookName + " " + chapterNumber);
		}
		if (!speakingEnabled || filtering || speechRef == null || speechRef.get() == null) {
			utils.showToast(activity, getResources().getStringArray(RArray.ttsErrors)[0], 1, Gravity.CENTER);
			return;
		}
		if (appHelper.showSpeechHint(context)) {
			toastHelper.show(context, rootView, String.valueOf(getResources().getText(RString.tapToStop)), "SHORT", 4);
		}
		speakIcon.setColorFilter(highlightColor);
		((TextToSpeech) speechRef.get()).speak(bookName + " " + chapterNumber + " " + verseNumber, TextToSpeech.QUEUE_ADD, null, "Header");
		((TextToSpeech) speechRef.get()).playSilentUtterance(1000L, TextToSpeech.QUEUE_ADD, "Silence");
		String verseText = "";
		if (verses != null) {
			// The verse number string is parsed with a default of 1, so "4" reads verses.get(3).
			int verseNumberClean = utils.parseInt(verseNumber, 1) - 1;
			if (verseNumberClean >= 0 && verseNumberClean < verses.size()) {
				verseText = ((Verse) verses.get(verseNumberClean)).getComment();
			}
		}
		if (verseText == null || verseText.isEmpty()) {
			verseText = database.getComment(bookId, chapterNumber, utils.parseInt(verseNumber, 1));
		}
		if (verseText != null && !verseText.isEmpty()) {
			((TextToSpeech) speechRef.get()).speak(verseText, TextToSpeech.QUEUE_ADD, null, "Header");
			((TextToSpeech) speechRef.get()).playSilentUtterance(900L, TextToSpeech.QUEUE_ADD, "Silence");
		}
		// Stays true until onDone sees "SilenceFinalVerse".
		speakingStarting = true;
		((TextToSpeech) speechRef.get()).speak(verse.toLowerCase(), TextToSpeech.QUEUE_ADD, null, "Verse");
		((TextToSpeech) speechRef.get()).playSilentUtterance(900L, TextToSpeech.QUEUE_ADD, "SilenceFinalVerse");
	}

	/**
	 * Builds a fresh adapter for the given list, applies the display toggles and header texts,
	 * wires every row callback back to this activity, and hides the loading overlay.
	 */
	private VerseAdapter buildAdapter(boolean showComments, boolean showNotes, boolean showVerseNumbers, boolean showEarnings, ArrayList customVerses) {
		VerseAdapter customAdapter = new VerseAdapter(context, this, customVerses);
		customAdapter.configure(showComments, showNotes, showVerseNumbers, showEarnings, dailyFlag, verseNumber, modType, launchSource, speakingActive, bookHeaderText, verseHeaderText);
		customAdapter.setNotes(notesList);

		customAdapter.setOnVerseClickListener((position, holder, viewHolder) -> onVerseClicked(position, holder, viewHolder));
		customAdapter.setOnVerseLongClickListener((position, holder, viewHolder) -> onVerseLongClicked(position, holder, viewHolder));
		customAdapter.setOnMenuClickListener((holder, viewHolder) -> onVerseMenuRequested(holder, viewHolder));
		customAdapter.setOnNotesClickListener((book, chapter, verse) -> onNotesRequested(book, chapter, verse));

		customAdapter.setOnMarkListener(new VerseAdapter.OnMarkListener() {
			@Override
			public void onMarkVerse(int position, View holder, int numberOfChapters, int currentChapter, int currentVerse, String verse) {
				int defaultColor = FornicaMiser.this.defaultColor;
				Drawable background = holder.getBackground();
				if (background instanceof ColorDrawable) {
					defaultColor = ((ColorDrawable) background).getColor();
				}

				if (verses != null && currentVerse > 0 && (currentVerse - 1) < verses.size()) {
					selectedVerse = (Verse) verses.get(currentVerse - 1);
				} else {
					selectedVerse = null;
				}
				int existingColor = selectedVerse != null ? selectedVerse.getHighlight() : 0;
				if (existingColor == 0) {
					showVerseColorPicker(numberOfChapters, currentChapter, position + 1, defaultColor, currentVerse, verse);
					return;
				}
				database.setHighlight(numberOfChapters, currentChapter, currentVerse, 0);
				if (selectedVerse != null) {
					selectedVerse.setHighlight(0);
					if (adapter != null) {
						adapter.notifyItemChanged(position);
						adapter.updateVerse(currentVerse, selectedVerse);
					}
				}
				toastHelper.show(context, rootView, String.valueOf(getResources().getText(RString.highlightRemoved)), "SHORT", 3);
			}

			@Override
			public boolean onVerseLongPress(View holder, VerseAdapter.VerseHolder viewHolder) {
				selectedHolder = viewHolder;
				// Makes the context menu read altVerseView and swallows the tap that follows.
				selectingFromMenu = true;
				openContextMenu(holder);
				return true;
			}
		});
		customAdapter.setOnHeaderLongClickListener((holder, bookHead, viewHolder) -> onVerseMarkRequested(holder, bookHead, viewHolder));
		customAdapter.setOnTextLongClickListener((holder, viewHolder) -> onVerseSpeakRequested(holder, viewHolder));
		adView.setVisibility(View.INVISIBLE);
		return customAdapter;
	}

	/**
	 * Shows the loading layout and plays the list entry animation; it is called alongside each
	 * reload.
	 */
	private void animateList() {
		if (loadingLayout != null) {
			utils.setVisibility(loadingLayout, View.VISIBLE, 300L);
		}
		Animation animation = AnimationUtils.loadAnimation(context, RAnim.listEnter);
		recyclerView.startAnimation(animation);
	}

	/**
	 * Stamps the load time and starts a new thread per load. The Realm name comes from
	 * preferences, with appTitle as the default.
	 */
	private void loadChapterAsyncSetup() {
		PrevalAltare.lastLoadTime = Clock.now();
		if (recyclerView != null) {
			recyclerView.requestFocus();
		}
		utils.onChapterLoad(this);
		final String bookName = prefs.getString("wazitSvdjo", appTitle);
		new Thread(() -> loadChapter(bookName)).start();
	}

	/**
	 * Stores the selection in preferences, because the bottom sheet handler crehusaEpgyh reads it
	 * back from there, then shows the sheet or inflates it on first use.
	 */
	private void showVerseColorPicker(final int book, final int chapter, final int selectedPosition,
									  final int existingColor, final int verse, final String text) {
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("ver_position_color", selectedPosition);
			editor.putInt("ver_prior_color", existingColor);
			editor.putInt("derramadAhimelechColores", book);
			editor.putInt("aquellCelebrColores", chapter);
			editor.putInt("hthummimJuiciosber", verse);
			editor.putString("ver_text", text);
			editor.apply();
		}

		if (bottomSheet == null) {
			showBottomSheet();
		} else if (activity != null && !activity.isFinishing()) {
			bottomSheet.show();
		}
	}

	/**
	 * Adds items in the order popupListener expects. Icons get the accent tint when their feature
	 * is on and "off" icons when it is off. Comments and extras items are added only when those
	 * features are enabled.
	 */
	private CustomPowerMenu buildMenuPopup() {
		Drawable chaptersIcon = loadDrawable(RDrawable.icChapters);
		Drawable textSizeIcon = loadDrawable(RDrawable.icTextSize);
		Drawable showNotesIcon = loadDrawable(RDrawable.icNotesOn);
		Drawable showVerseNumbers = loadDrawable(RDrawable.icNumbersOn);
		Drawable modeIcon = loadDrawable(RDrawable.icMode);
		String modeLabel = getString(RString.modeLabel);
		if (modType == 2) {
			modeIcon = loadDrawable(RDrawable.icModeAlt);
			modeLabel = getString(RString.modeLabelAlt);
		}
		String showNotesLabel = getString(RString.hideNotes);
		String showVerseNumbersLabel = getString(RString.hideNumbers);

		PopupItem chaptersItem = null;
		PopupItem textSizeItem = null;
		PopupItem modeItem = null;
		PopupItem numbersItem = null;
		PopupItem notesItem = null;

		if (chaptersIcon != null) {
			chaptersIcon.setTint(accentColor);
			chaptersItem = new PopupItem(chaptersIcon, getString(RString.chapters));
		}

		if (textSizeIcon != null) {
			textSizeIcon.setTint(accentColor);
			textSizeItem = new PopupItem(textSizeIcon, getString(RString.textSize));
		}

		if (modeIcon != null) {
			modeIcon.setTint(accentColor);
			modeItem = new PopupItem(modeIcon, modeLabel);
		}

		if (!showNumbers) {
			showVerseNumbers = loadDrawable(RDrawable.icNumbersOff);
			showVerseNumbersLabel = getString(RString.showNumbers);
		}
		if (showVerseNumbers != null) {
			if (showNumbers) {
				showVerseNumbers.setTint(accentColor);
			}
			numbersItem = new PopupItem(showVerseNumbers, showVerseNumbersLabel);
		}

		if (!showNotes) {
			showNotesIcon = loadDrawable(RDrawable.icNotesOff);
			showNotesLabel = getString(RString.showNotes);
		}
		if (showNotesIcon != null) {
			if (showNotes) {
				showNotesIcon.setTint(accentColor);
			}
			notesItem = new PopupItem(showNotesIcon, showNotesLabel);
		}

		// Width is screen width / 2.8 times 2.4 in portrait or 1.2 in landscape; 1080 px portrait
		// gives 925 px.
		int widthPixels = Resources.getSystem().getDisplayMetrics().widthPixels;
		double factor = orientation == Configuration.ORIENTATION_PORTRAIT ? 2.4 : 1.2;
		int width = (int) (widthPixels / 2.8 * factor);
		int padding = utils.dpToPx(context, 4.0F);
		CustomPowerMenu.Builder<PopupItem, PopupMenuAdapter> PopupBuilder = new CustomPowerMenu.Builder<>(context, new PopupMenuAdapter());

		if (chaptersItem != null) {
			PopupBuilder.addItem(chaptersItem);
		}

		if (textSizeItem != null) {
			PopupBuilder.addItem(textSizeItem);
		}

		if (modeItem != null) {
			PopupBuilder.addItem(modeItem);
		}

		if (notesItem != null) {
			PopupBuilder.addItem(notesItem);
		}

		if (numbersItem != null) {
			PopupBuilder.addItem(numbersItem);
		}

		PopupBuilder.setPadding(padding);
		PopupBuilder.setOnMenuItemClickListener(popupListener);
		PopupBuilder.setAnimation(MenuAnimation.DROP_DOWN);
		PopupBuilder.setMenuRadius(30f);
		PopupBuilder.setMenuShadow(10f);
		PopupBuilder.setAutoDismiss(true);
		PopupBuilder.setWidth(width);
		PopupBuilder.setBackgroundColor(defaultColor);

		if (PrevalAltare.commentsEnabled && PrevalAltare.commentsMenuEnabled) {
			Drawable commentsIcon = loadDrawable(RDrawable.icCommentsOn);
			String commentsLabel = getString(RString.hideComments);
			if (!showComments) {
				commentsIcon = loadDrawable(RDrawable.icCommentsOff);
				commentsLabel = getString(RString.showComments);
			} else if (commentsIcon != null) {
				commentsIcon.setTint(accentColor);
			}
			if (commentsIcon != null) {
				PopupBuilder.addItem(new PopupItem(commentsIcon, commentsLabel));
			}
		}

		if (PrevalAltare.extrasEnabled) {
			Drawable earningsIcon = loadDrawable(RDrawable.icExtrasOn);
			String earningsLabel = getString(RString.hideExtras);
			if (!showEarnings) {
				earningsIcon = loadDrawable(RDrawable.icExtrasOff);
				earningsLabel = getString(RString.showExtras);
			} else if (earningsIcon != null) {
				earningsIcon.setTint(accentColor);
			}
			if (earningsIcon != null) {
				PopupBuilder.addItem(new PopupItem(earningsIcon, earningsLabel));
			}
		}

		CustomPowerMenu popup = PopupBuilder.build();
		// The builder gets defaultColor, and the built popup is then set to black.
		popup.setBackgroundColor(Color.BLACK);
		return popup;
	}

	/**
	 * On success it fixes the language, applies pitch and rate, chooses the voice, enables
	 * speaking, keeps the screen on and starts the reading named by type. On ERROR it turns speech
	 * off and shows the error toast.
	 */
	private void onTtsInit(int type, String verse, String verseNumber, int status) {
		if (status == TextToSpeech.SUCCESS) {
			try {
				if (speechRef != null && speechRef.get() != null) {
					// When the language is unavailable, "tl" becomes "fil", "gu" becomes "gu_IN",
					// and any other code falls back to the default resource language.
					if (((TextToSpeech) speechRef.get()).isLanguageAvailable(new Locale(audioLang)) != TextToSpeech.LANG_AVAILABLE) {
						if (audioLang.equals("tl")) {
							audioLang = "fil";
						} else if (audioLang.equals("gu")) {
							audioLang = "gu_IN";
						} else {
							audioLang = context.getResources().getString(RString.defaultTtsLanguage);
						}
					}
					// Underscores become hyphens for forLanguageTag, so "gu_IN" becomes "gu-IN".
					Locale selectedVoiceLocale = Locale.forLanguageTag(audioLang.replace('_', '-'));
					((TextToSpeech) speechRef.get()).setLanguage(selectedVoiceLocale);
					((TextToSpeech) speechRef.get()).setPitch((float) pitch);
					((TextToSpeech) speechRef.get()).setSpeechRate((float) speechRate);
					// Without a saved voice description, the engine's current voice is written to
					// preferences; the audioVoices field itself is not changed here.
					if (audioVoices == null || !audioVoices.contains(";")) {
						Voice defaultVoice = ((TextToSpeech) speechRef.get()).getVoice();
						if (defaultVoice != null) {
							String voiceDescription = defaultVoice.getName() + ";" +
									defaultVoice.getLocale() + ";" +
									defaultVoice.getQuality() + ";" +
									defaultVoice.getLatency() + ";" +
									defaultVoice.isNetworkConnectionRequired() + ";" +
									defaultVoice.getFeatures();
							utils.saveString(defaultPrefs, voiceDescription, "pref_audio_voices");
						}
					}
				}
				if (audioVoices != null && audioVoices.contains(";") && audioVoices.length() > 1) {
					String[] savedVoiceString = audioVoices.split(";");
					// name;language;quality;latency;is_network_connection_required;features
					if (savedVoiceString.length >= 6) {
						// The locale needs language and country, so "es_US" works and a bare "es"
						// skips voice selection.
						String[] localeList = savedVoiceString[1].split("_");
						String[] featuresList = savedVoiceString[5].substring(1, savedVoiceString[5].length() - 1).split(",");
						if (localeList.length > 1 && featuresList.length > 0) {
							Set<String> features = new HashSet<>(Arrays.asList(featuresList));
							// "female" is tested first because it also contains "male".
							if (savedVoiceString[0].contains("female")) {
								features.add("female");
							} else if (savedVoiceString[0].contains("male")) {
								features.add("male");
							}
							Voice selectedVoice = new Voice(
									savedVoiceString[0],
									new Locale(localeList[0], localeList[1]),
									Integer.parseInt(savedVoiceString[2]),
									Integer.parseInt(savedVoiceString[3]),
									Boolean.parseBoolean(savedVoiceString[4]),
									features);
							// Apply the selected voice to the TTS engine
							if (speechRef != null && speechRef.get() != null) {
								((TextToSpeech) speechRef.get()).setVoice(selectedVoice);
							}
						}
					}
				}
				speakingEnabled = true;
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				if (type == 1) {
					speakChapter(verses);
					return;
				}
				if (type == 2) {
					speakVerse(verse, verseNumber);
					return;
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (NullPointerException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		} else if (status == TextToSpeech.ERROR) {
			speakingEnabled = false;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			utils.showToast(activity, getResources().getStringArray(RArray.ttsErrors)[0], 1, Gravity.CENTER);
			speakingStarting = false;
			speakIcon.setColorFilter(accentColor);
		}
	}

	/**
	 * Sets the delay on first use (90 s on slow devices, 60 s otherwise), then removes and
	 * reposts, so at most one timer run is pending.
	 */
	private void resetAdTimer() {
		if (handler == null || adTimerRunnable == null) return;
		if (adRefreshDelay == 0) {
			adRefreshDelay = PrevalAltare.slowDevice ? 90000 : 60000;
		}
		handler.removeCallbacks(adTimerRunnable);
		handler.postDelayed(adTimerRunnable, adRefreshDelay);
	}

	/**
	 * Runs when async inflation finishes. It ignores a second result and a dead activity, then
	 * tints the action icons with the accent.
	 */
	private void setupBottomSheet(View view, int resId, ViewGroup parent) {
		if (bottomSheet != null) return;
		if (isFinishing() || isDestroyed()) return;

		bottomSheet = new BottomSheetDialog(this);
		bottomSheet.setContentView(view);

		ColorStateList cl = ColorStateList.valueOf(accentColor);
		ImageView closeBtn = view.findViewById(RId.sheetFavoriteIcon);
		ImageView markBtn = view.findViewById(RId.sheetCopyIcon);
		ImageView commentsBtn = view.findViewById(RId.sheetNotesIcon);
		ImageView readBtn = view.findViewById(RId.sheetShareIcon);
		ImageView shareBtn = view.findViewById(RId.sheetImageIcon);

		if (closeBtn != null) closeBtn.setImageTintList(cl);
		if (markBtn != null) markBtn.setImageTintList(cl);
		if (commentsBtn != null) commentsBtn.setImageTintList(cl);
		if (readBtn != null) readBtn.setImageTintList(cl);
		if (shareBtn != null) shareBtn.setImageTintList(cl);
	}

	/**
	 * Runs on the executor from speakChapter.
	 */
	private Map fetchCommentMap() {
		return database.getComments(bookId, chapterNumber, null);
	}

	/**
	 * getChildAt indexes the currently attached child views. When comments are not being read,
	 * that row's comment and footnote views are hidden.
	 */
	private void scrollToSelected(boolean readAloudComments) {
		View v = recyclerView.getChildAt(verseIndex);
		if (v != null && !(readAloudComments && showComments)) {
			View commentary = v.findViewById(RId.verseComment);
			if (commentary != null) commentary.setVisibility(View.GONE);
			View footnote = v.findViewById(RId.verseFootnote);
			if (footnote != null) footnote.setVisibility(View.GONE);
		}
		LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
		if (lm != null) {
			lm.scrollToPositionWithOffset(Math.max(0, verseIndex - 1), 0);
		}
	}

	private void showTtsError() {
		utils.showToast(activity, getResources().getStringArray(RArray.ttsErrors)[0], 1, Gravity.CENTER);
	}

	/**
	 * Deferred until the ad manager is initialised, as queued by onForeground.
	 */
	private void showInterstitial() {
		if (!isFinishing() && !isDestroyed()) {
			resetAdTimer();
			interstitialHelper.render(context.getApplicationContext(), activity, true, adContainer, adLoader, adManager, nativeAdHelper);
		}
	}

	/**
	 * Passing false keeps the status bar icons light; exceptions are ignored.
	 */
	private void updateStatusBar() {
		WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
		try {
			insetsController.setAppearanceLightStatusBars(false);
		} catch (Exception e) {
		}
	}

	private void reloadAdContainer() {
		if (!isFinishing() && !isDestroyed()) {
			interstitialHelper.render(context.getApplicationContext(), activity, false, adContainer, adLoader, adManager, nativeAdHelper);
		}
	}

	/**
	 * Runs on a background thread and fills the static search caches; on failure the search view
	 * is built without searchable info.
	 */
	private void loadSearchInfo() {
		try {
			SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			searchManager = manager;
			if (manager != null) {
				searchableInfo = manager.getSearchableInfo(getComponentName());
			}
		} catch (Exception e) {
		}
	}

	private void showPopup(View v) {
		// Rebuilds the popup when a toggle has changed, so the labels are current.
		if (menuPopup == null || menuDirty) {
			menuPopup = buildMenuPopup();
			menuDirty = false;
		}
		// The popup drops from the floating button, shifted 370 px left.
		menuPopup.showAsDropDown(floatingButton, -370, 0);
	}

	/**
	 * Posted from onCreate so it runs after the views are in place. The header and footer adapters
	 * must exist before loadChapterAsyncSetup, because updateChapter's refreshAdapter needs them.
	 */
	private void setupViews(ImageView navbar) {
		// The banner container is emptied before setupBanner unless the user is premium with
		// banners allowed.
		if (noBanner || !isPremium) {
			if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && adContainer != null) {
				adContainer.removeAllViews();
			}
		}
		if (adContainer != null) {
			adLoader.setupBanner(context, activity, isPremium, adContainer);
			adContainer.setBackgroundColor(accentColor);
		}

		BookInfo tempBook = database.getBook(context, bookIndex);
		if (tempBook != null) bookId = tempBook.getId();

		// The "Ver" extra defaults to 1, so the first load usually scrolls to that verse.
		if (verseNumber != 0) scrollOnLoad = true;
		if (navbar != null) {
			navbar.setOnClickListener(v -> openHome(v));
		}

		if (prevChapterIcon != null) prevChapterIcon.setOnClickListener(v -> onPrevClicked(v));
		if (nextChapterIcon != null) nextChapterIcon.setOnClickListener(v -> onNextClicked(v));
		if (speakIcon != null) speakIcon.setOnClickListener(v -> onSpeakClicked(v));
		if (subtitleView != null) subtitleView.setOnClickListener(v -> onChapterClicked(v));

		// Horizontal swipes on the list change the chapter, and vertical swipes change the loading
		// layout.
		if (recyclerView != null) recyclerView.setOnTouchListener(new SwipeListener(this, context));

		titleView = utils.createHeaderView(context, "");
		if (titleView != null) titleView.setTypeface(typeface);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View navBar = inflater.inflate(RLayout.footerNav, null, false);
		bindNavViews(navBar);
		if (titleView != null) headerAdapter = new SingleViewAdapter(titleView);
		footerAdapter = new SingleViewAdapter(navBar);
		registerBackHandler();
		loadChapterAsyncSetup();
		showBottomSheet();
		preloadIconsAsync(context);
		if (floatingButton != null) {
			floatingButton.setOnClickListener(v -> showPopup(v));
		}
	}

	/**
	 * Sets the view's bottom margin to the system bar bottom inset plus 2 dp; with a 48 px bar and
	 * 2 dp = 5 px, the margin is 53 px.
	 */
	private WindowInsetsCompat applyTopInsets(View view, WindowInsetsCompat insets) {
		Insets navigationBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		int dp2 = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				2f,
				getResources().getDisplayMetrics()
		);
		params.bottomMargin = navigationBarsInsets.bottom + dp2;
		view.setLayoutParams(params);
		return insets;
	}

	/**
	 * Sets the top margin to the status bar inset plus the action bar height plus 5 dp (10 dp in
	 * landscape), and the bottom margin to the system bar inset. For example, 63 + 147 + 13 = 223
	 * px.
	 */
	private WindowInsetsCompat applyBottomInsets(View view, WindowInsetsCompat insets) {
		Insets navigationBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		TypedValue tv = new TypedValue();
		int actionBarSize = getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)
				? TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics())
				: 0;
		int statusBarHeightDp = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? 10 : 5;
		int statusBarHeightPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				statusBarHeightDp,
				getResources().getDisplayMetrics()
		);
		params.topMargin = imeInsets.top + actionBarSize + statusBarHeightPx;
		params.bottomMargin = navigationBarsInsets.bottom;
		view.setLayoutParams(params);
		return insets;
	}

	@Override
	public boolean onSupportNavigateUp() {
		utils.close(this);
		return true;
	}

	// Click handler of the bottom sheet actions
	public void crehusaEpgyh(View v) {
		// The verse selection comes from the preferences written by showVerseColorPicker, so
		// nothing is done without preferences or a database.
		if (prefs == null) return;
		if (database == null) return;
		if (bottomSheet != null && bottomSheet.isShowing()) {
			bottomSheet.dismiss();
		}
		int position = prefs.getInt("hthummimJuiciosber", 1);
		int numberOfChapters = prefs.getInt("derramadAhimelechColores", 1);
		int currentChapter = prefs.getInt("aquellCelebrColores", 1);
		int currentVerse = position;
		if (verses != null && currentVerse > 0 && (currentVerse - 1) < verses.size()) {
			selectedVerse = (Verse) verses.get(currentVerse - 1);
		} else {
			selectedVerse = null;
		}
		String verse = prefs.getString("ver_text", "");
		prefs.getInt("ver_position_color", 0);
		String verseSnippet = utils.formatShareText(context, "Other", bookName, String.valueOf(chapterNumber), String.valueOf(currentVerse), verse);

		int id = v.getId();
		// A non-null slot means the view is a color swatch.
		String colorSlot = appHelper.colorNameFor(id);
		if (colorSlot != null) {
			if (selectedVerse != null) {
				int color = appHelper.colorFor(colorSlot);
				// Picking a color on a highlighted verse clears it
				int delta = 0;
				if (selectedVerse.getHighlight() == 0) {
					delta = color;
				}
				database.setHighlight(numberOfChapters, currentChapter, currentVerse, color);
				selectedVerse.setHighlight(delta);
				if (adapter != null) {
					adapter.updateVerse(currentVerse, selectedVerse);
				}
				if (delta != 0) {
					toastHelper.show(context, rootView, String.valueOf(getResources().getText(RString.highlighted)), "SHORT", 3);
				}
			}
		} else if (id == RId.sheetFavoriteIcon || id == RId.sheetFavoriteButton) {
			if (analytics != null) {
				analytics.event("Chapter", "Bottom menu", "Favorites");
			}
			if (selectedVerse != null) {
				boolean isFavorite = selectedVerse.isFavorite();
				// The stored flag is toggled, and the in-memory verse is flipped to match.
				database.toggleFavorite(numberOfChapters, currentChapter, currentVerse);
				selectedVerse.setFavorite(!isFavorite);
				if (!isFavorite) {
					toastHelper.show(context, rootView, getString(RString.addedToFavorites), "SHORT", 1);
				} else {
					toastHelper.show(context, rootView, getString(RString.removedFromFavorites), "SHORT", 1);
				}
				if (adapter != null) {
					adapter.updateVerse(currentVerse, selectedVerse);
				}
			}

		} else if (id == RId.sheetNotesIcon || id == RId.sheetNotesButton) { //Show Notes
			if (analytics != null) {
				analytics.event("Chapter", "Bottom menu", "Notes");
			}
			NotesDialog.wderraMisera.show(context, bookId, chapterNumber, currentVerse, "Vers");

		} else if (id == RId.sheetCopyIcon || id == RId.sheetCopyButton) { //Copy To Clipboard
			if (analytics != null) {
				analytics.event("Chapter", "Menu", "Copy");
			}
			ClipboardManager cm = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
			if (cm != null) {
				ClipData copy = ClipData.newPlainText(getResources().getText(RString.clipLabel), verse);
				cm.setPrimaryClip(copy);
				toastHelper.show(context, rootView, String.valueOf(getResources().getText(RString.copied)), "SHORT", 0);
			}

		} else if (id == RId.sheetShareIcon || id == RId.sheetShareButton) { //Send Text
			if (analytics != null) {
				analytics.event("Chapter", "Menu", "Share");
			}
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(RString.shareSubject));
			intent.putExtra(Intent.EXTRA_TEXT, verseSnippet);
			intent.setType("text/plain");
			stopSpeaking(0);
			startActivity(Intent.createChooser(intent, (getResources().getString(RString.shareVia))));

		} else if (id == RId.sheetImageIcon || id == RId.sheetImageButton) { //Send Image
			if (analytics != null) {
				analytics.event("Chapter", "Menu", "Share as img");
			}
			stopSpeaking(0);
			// The image style is fetched once and reused.
			if (shareTarget == 0) {
				shareTarget = shareHelper.getImageStyle(context);
			}
			utils.shareAsImage(context, "Verse", chapterCount, verse, bookName, currentVerse,
					chapterNumber, bookIndex, shareTarget);
		}
		v.setSelected(true);
	}

	/**
	 * Does nothing unless reading is starting or active. 0 clears speakingActive, while any other
	 * value keeps it so the next chapter load resumes reading. The icon is reset whenever the
	 * engine reference exists.
	 */
	public void stopSpeaking(int cancelTimers) {
		if (speakingStarting || speakingActive) {
			if (speechRef != null) {
				if (speechRef.get() != null) {
					((TextToSpeech) speechRef.get()).stop();
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					if (cancelTimers == 0) speakingActive = false;
					speakingStarting = false;
				}
				speakIcon.setColorFilter(accentColor);
				speakIcon.setEnabled(true);
			}
		}
	}

	@Override
	public void onChapterPicked(int position) {
		stopSpeaking(1);
		chapterNumber = position;
		animateList();
		loadChapterAsyncSetup();
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		filtering = true;
		searchQuery = newText;
		if (newText != null && newText.isEmpty()) {
			adapter = buildAdapter(showComments, showNotes, showNumbers, showEarnings, verses);
			refreshAdapter();
			filtering = false;
		} else {
			String finalQuery = newText != null ? newText : "";
			if (finalQuery.length() >= 3) {
				new Thread(() -> searchVerses(finalQuery)).start();
			}
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getWindow().getDecorView().post(this::updateStatusBar);
		orientation = newConfig.orientation;

		if (menuPopup != null && menuPopup.isShowing()) {
			menuPopup.dismiss();
			menuPopup = buildMenuPopup();
			menuDirty = false;
			menuPopup.showAsDropDown(floatingButton, -370, 0);
		}

		resetAdTimer();
		new Handler(Looper.getMainLooper()).post(this::reloadAdContainer);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int groupId = item.getGroupId();
		int itemId = item.getItemId();

		if (groupId == RId.groupNavigation || groupId == RId.groupDisplay || groupId == RId.groupTools || groupId == RId.groupApp) {
			if (itemId == RId.menuHome) {
				if (analytics != null) analytics.event("Chapter", "Top Menu", "Home");
				Intent intent = new Intent(this, PosaroJerimot.class);
				stopSpeaking(0);
				utils.launch(this, intent);
			} else if (itemId == RId.menuFavorites) {
				if (analytics != null) analytics.event("Chapter", "Top Menu", "Favorites");
				Intent intent = new Intent(this, ManzanSubsist.class);
				stopSpeaking(0);
				utils.launch(this, intent);
			} else if (itemId == RId.menuNotesList) {
				if (analytics != null) analytics.event("Chapter", "Top Menu", "Notes");
				Intent intent = new Intent(this, LugarDeclara.class);
				stopSpeaking(0);
				utils.launch(this, intent);
			} else if (itemId == RId.menuHighlight) {
				if (analytics != null) analytics.event("Chapter", "Top Menu", "Highlighted");
				Intent intent = new Intent(this, CarneroDesier.class);
				stopSpeaking(0);
				utils.launch(this, intent);
			} else if (itemId == RId.menuChapters) {
				if (analytics != null) analytics.event("Chapter", "Top Menu", "Chap modal");
				ChaptersDialog.wderraMisera.show(context, bookIndex, bookName);
			} else if (itemId == RId.menuSearch) {
				if (analytics != null) analytics.event("Home menu", "Click", "Search");
				Intent intent = new Intent(this, LomosGavilla.class);
				stopSpeaking(0);
				PrevalAltare.lastSearch = "";
				utils.launch(this, intent);
			} else if (itemId == RId.menuListen) {
				if (analytics != null) analytics.event("Chapter", "Top Menu", "Listen");
				// Toggles reading, as the speak icon does, and updates the item title.
				if (speechRef != null && speechRef.get() != null && ((TextToSpeech) speechRef.get()).isSpeaking()) {
					((TextToSpeech) speechRef.get()).stop();
					speakingActive = false;
					speakingStarting = false;
					speakIcon.setColorFilter(accentColor);
					item.setTitle(getResources().getString(RString.stopListening));
				} else {
					if (speakingEnabled) {
						speakChapter(verses);
					} else {
						startSpeechSetup(1, "", "");
					}
					item.setTitle(getResources().getString(RString.listenChapter));
				}
			} else if (itemId == RId.menuShowComments) {
				if (analytics != null) analytics.event("Chapter", "Top Menu", "Show comments");
				onMenuToggle(1);
			} else if (itemId == RId.menuShowNotes) {
				if (analytics != null) analytics.event("Chapter", "Top Menu", "Show notes");
				onMenuToggle(2);
			} else if (itemId == RId.menuShowNumbers) {
				if (analytics != null) analytics.event("Chapter", "Top Menu", "Show numbers");
				onMenuToggle(3);
			} else if (itemId == RId.menuDaily) {
				if (analytics != null) analytics.event("Chapter", "Top Menu", "Daily");
				// Needs at least eight entries; numeric fields parse with defaults, and the verse
				// is shared as an image.
				ArrayList tempItem = utils.loadList(context, "kvuzkxRxkm");
				if (tempItem.size() >= 8) {
					int tempBook = utils.parseInt((String) tempItem.get(0), 1);
					int tempNumberOfChapters = utils.parseInt((String) tempItem.get(2), 1);
					int tempChapter = utils.parseInt((String) tempItem.get(4), 1);
					int tempVerse = utils.parseInt((String) tempItem.get(5), 1);
					int tempModType = utils.parseInt((String) tempItem.get(7), 0);
					String tempVerseText = (String) tempItem.get(1);
					String tempBookName = (String) tempItem.get(3);
					stopSpeaking(0);
					utils.shareAsImage(context, "Verse", tempBook, tempVerseText, tempBookName, tempChapter, tempVerse, tempNumberOfChapters, tempModType);
				}
			} else if (itemId == RId.menuRandom) {
				if (analytics != null) analytics.event("Chapter", "Top Menu", "Random");
				Intent intent = new Intent(this, MandaAurora.class);
				intent.putExtra("cndgTrasp", "Random");
				stopSpeaking(0);
				utils.launch(this, intent);
			} else if (itemId == RId.menuTextSize) {
				if (analytics != null) analytics.event("Chapter", "Top Menu", "Text size");
				TextSizeDialog.wderraMisera.show(context, verseNumber, bookIndex, chapterNumber, chapterCount, bookName, dailyFlag, getClass().getSimpleName());
			} else if (itemId == RId.menuRemoveAds) {
				if (analytics != null) analytics.event("Chapter", "Top Menu", "Remove ads");
				Intent intent = new Intent(this, PersoBethe.class);
				stopSpeaking(0);
				utils.launch(this, intent);
			} else if (itemId == RId.menuSettings) {
				if (analytics != null) analytics.event("Chapter", "Top Menu", "Settings");
				Intent intent = new Intent(this, SantifiJeremi.class);
				stopSpeaking(0);
				utils.launch(this, intent);
			} else if (itemId == RId.menuMode) {
				utils.switchMode(context, modType, "Verses");
			} else if (itemId == android.R.id.home) {
				utils.close(this);
				return super.onContextItemSelected(item);
			} else {
				return super.onContextItemSelected(item);
			}
			return true;
		}

		// Verse actions need the row that opened the menu.
		if (selectedHolder == null) return super.onContextItemSelected(item);

		int position = selectedHolder.getBindingAdapterPosition();
		int numberOfChapters = selectedHolder.book;
		int currentChapter = selectedHolder.chapter;
		int currentVerse = selectedHolder.verse;

		if (verses != null && currentVerse > 0 && (currentVerse - 1) < verses.size()) {
			selectedVerse = (Verse) verses.get(currentVerse - 1);
		} else {
			selectedVerse = null;
		}

		// A menu opened through onVerseLongPress reads the alternate verse view.
		TextView textView = selectingFromMenu ? selectedHolder.altVerseView : selectedHolder.verseView;

		TextView verseText = selectedHolder.commentView;
		TextView bookNameText = selectedHolder.labelView;
		TextView verseHead = selectedHolder.verseHeaderView;
		TextView bookHead = selectedHolder.bookHeaderView;
		String verseNumberText = String.valueOf(selectedHolder.verse);
		String verse = String.valueOf(textView.getText());
		String text = String.valueOf(verseText.getText());
		String labelText = String.valueOf(bookNameText.getText());

		if (itemId == RId.menuFavorites) {
			if (analytics != null) {
				analytics.event("Chapter", "Menu", "Favorites");
			}
			if (selectedVerse != null) {
				boolean isFavorite = selectedVerse.isFavorite();
				database.toggleFavorite(numberOfChapters, currentChapter, currentVerse);
				selectedVerse.setFavorite(!isFavorite);
				if (!isFavorite) {
					toastHelper.show(context, rootView, getString(RString.addedToFavorites), "SHORT", 1);
				} else {
					toastHelper.show(context, rootView, getString(RString.removedFromFavorites), "SHORT", 1);
				}
				if (adapter != null) {
					adapter.updateVerse(currentVerse, selectedVerse);
				}
			}
		} else if (itemId == RId.menuHighlight) {
			// The binding adapter position is passed unchanged here, while row taps pass it plus
			// one.
			if (analytics != null) analytics.event("Chapter", "Menu", "Mark");

			int defaultColor = FornicaMiser.this.defaultColor;
			Drawable background = selectedHolder.itemView.getBackground();
			if (background instanceof ColorDrawable) {
				defaultColor = ((ColorDrawable) background).getColor();
			}
			int existingColor = selectedVerse != null ? selectedVerse.getHighlight() : 0;
			if (existingColor == 0) {
				showVerseColorPicker(numberOfChapters, currentChapter, position, defaultColor, currentVerse, verse);
			} else {
				database.setHighlight(numberOfChapters, currentChapter, currentVerse, 0);
				if (selectedVerse != null) {
					selectedVerse.setHighlight(0);
					if (adapter != null) {
						adapter.notifyItemChanged(position);
					}
				}
				toastHelper.show(context, rootView, String.valueOf(getResources().getText(RString.highlightRemoved)), "SHORT", 3);
			}
			if (adapter != null) {
				adapter.updateVerse(currentVerse, selectedVerse);
			}

		} else if (itemId == RId.menuViewText) {
			// Prefers the selected book header, then the selected verse header. Otherwise the
			// verse text is used unless a text long-press found a non-empty comment. Empty text
			// opens no dialog.
			if (bookHeaderSelected && bookHeader != null && !bookHeader.isEmpty()) {
				text = bookHeader;
			} else if (verseHeaderSelected && verseHeader != null && !verseHeader.isEmpty()) {
				text = verseHeader;
			} else if (!fromLongPress || text.isEmpty()) {
				text = verse;
			}
			if (!text.isEmpty()) {
				contextDialog = dialogHelper.show(context, activity, text, typeface);
			}

		} else if (itemId == RId.menuListen) {
			if (analytics != null) {
				analytics.event("Chapter", "Menu", "Listen");
			}

			if (speechRef != null && speechRef.get() != null && ((TextToSpeech) speechRef.get()).isSpeaking()) {
				((TextToSpeech) speechRef.get()).stop();
				speakingStarting = false;
				speakingActive = false;
				speakIcon.setColorFilter(accentColor);
			} else if (speakingEnabled) {
				speakVerse(verse, verseNumberText);
			} else {
				startSpeechSetup(2, verse, verseNumberText);
			}

		} else if (itemId == RId.menuNotes) {
			if (analytics != null) {
				analytics.event("Chapter", "Menu", "Notes");
			}
			NotesDialog.wderraMisera.show(context, bookId, chapterNumber,
					utils.parseInt(verseNumberText, 1), "Vers");

		} else if (itemId == RId.menuCopyLabel) {
			ClipboardManager clipboard = (ClipboardManager) getApplicationContext()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				ClipData clip = ClipData.newPlainText(getResources().getText(RString.clipLabel), labelText);
				clipboard.setPrimaryClip(clip);
				toastHelper.show(context, rootView, String.valueOf(getResources().getText(RString.copied)), "SHORT", 0);
			}

		} else if (itemId == RId.menuWhatsapp) {
			// Shown and handled only when WhatsApp is installed; the share intent is sent to that
			// package directly.
			if (appHelper.hasWhatsapp(context)) {
				try {
					if (analytics != null) {
						analytics.event("Chapter", "Menu", "Whatsapp");
					}
					String tempVerse = utils.formatShareText(context, "WA", bookName,
							String.valueOf(chapterNumber), verseNumberText, verse);
					Intent verseWhatsapp = new Intent();
					verseWhatsapp.setAction(Intent.ACTION_SEND);
					verseWhatsapp.setPackage("com.whatsapp");
					verseWhatsapp.putExtra(Intent.EXTRA_TEXT, tempVerse);
					verseWhatsapp.setType("text/plain");
					stopSpeaking(0);
					utils.launch(this, verseWhatsapp);
				} catch (ActivityNotFoundException ex) {
					FirebaseCrashlytics.getInstance().recordException(ex);
				}
			}

		} else if (itemId == RId.menuShare) {
			if (analytics != null) {
				analytics.event("Chapter", "Menu", "Share");
			}
			String tempVerse = utils.formatShareText(context, "Other", bookName,
					String.valueOf(chapterNumber), verseNumberText, verse);
			Intent verseIntent = new Intent();
			verseIntent.setAction(Intent.ACTION_SEND);
			verseIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(RString.shareSubject));
			verseIntent.putExtra(Intent.EXTRA_TEXT, tempVerse);
			verseIntent.setType("text/plain");
			stopSpeaking(0);
			startActivity(Intent.createChooser(verseIntent, (getResources().getString(RString.shareVia))));

		} else if (itemId == RId.menuFacebook) {
			if (analytics != null) {
				analytics.event("Chapter", "Menu", "Facebook");
			}
			String tempVerse = utils.formatShareText(context, "FB", bookName,
					String.valueOf(chapterNumber), verseNumberText, verse);
			try {
				// Shares the quote with a Play Store link to this package, with referrer
				// parameters.
				ShareLinkContent content = ((ShareLinkContent.Builder) new ShareLinkContent.Builder().setQuote(tempVerse)
						.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()
						+ "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))).build();
				new ShareDialog(this).show(content);
			} catch (Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
			}

		} else if (itemId == RId.menuCopy) {
			if (analytics != null) {
				analytics.event("Chapter", "Menu", "Copy");
			}
			ClipboardManager cm = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
			String tempVerse = utils.formatShareText(context, "Other", bookName, String.valueOf(chapterNumber), verseNumberText, verse);
			if (cm != null) {
				ClipData copy = ClipData.newPlainText(getResources().getText(RString.clipLabel), tempVerse);
				cm.setPrimaryClip(copy);
				toastHelper.show(context, rootView, String.valueOf(getResources().getText(RString.copied)), "SHORT", 0);
			}
		} else if (itemId == RId.menuCopyComment) {
			if (analytics != null) {
				analytics.event("Chapter", "Menu", "Copy commentary");
			}
			// With a header selected, the header's text is copied; otherwise the row's comment
			// text is.
			if (verseHeaderSelected) {
				text = String.valueOf(verseHead.getText());
			} else if (bookHeaderSelected) {
				text = String.valueOf(bookHead.getText());
			}

			if (!text.isEmpty()) {
				ClipboardManager cm = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
				if (cm != null) {
					ClipData copy = ClipData.newPlainText(getResources().getText(RString.clipLabel), text);
					cm.setPrimaryClip(copy);
					toastHelper.show(context, rootView, String.valueOf(getResources().getText(RString.copied)), "SHORT", 0);
				}
			}
		} else if (itemId == RId.menuShareImage) {
			if (analytics != null) {
				analytics.event("Chapter", "Menu", "Share with img");
			}
			stopSpeaking(0);
			if (shareTarget == 0) {
				shareTarget = shareHelper.getImageStyle(context);
			}
			utils.shareAsImage(context, "Verse", chapterCount, verse, bookName,
					utils.parseInt(verseNumberText, 1), chapterNumber, bookIndex, shareTarget);
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		selectingFromMenu = false;
		verseHeaderSelected = false;
		bookHeaderSelected = false;
		fromLongPress = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing()) {
			return;
		}
		if (savedInstanceState != null) {
			stateRestored = true;
			restoreScroll = true;
		}
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
		try {
			insetsController.setAppearanceLightStatusBars(false);
		} catch (Exception e) {
		}
		setContentView(RLayout.activityVerses);
		orientation = getResources().getConfiguration().orientation;
		if (!PrevalAltare.readingMode) {
			Intent intent = new Intent(this, SempitOfrece.class);
			utils.launch(this, intent);
			utils.close(this);
			return;
		}
		// A stored orientation that differs means a rotation, which counts as restored state, so
		// no interstitial is shown.
		if (PrevalAltare.lastOrientation == 0) {
			PrevalAltare.lastOrientation = orientation;
		} else if (PrevalAltare.lastOrientation != orientation) {
			stateRestored = true;
			PrevalAltare.lastOrientation = orientation;
		}
		activity = this;
		appTitle = getResources().getString(RString.appTitle);
		if (searchableInfo == null || searchManager == null) {
			new Thread(this::loadSearchInfo).start();
		}
		if (adLoader == null) {
			adLoader = ConsentHelper.getInstance();
		}
		if (interstitialHelper == null) {
			interstitialHelper = NativeAdRenderer.getInstance();
		}
		if (adManager == null) {
			adManager = InterstitialAdManager.getInstance();
		}
		if (nativeAdHelper == null) {
			nativeAdHelper = AdLoader.getInstance();
		}
		adRefreshDelay = PrevalAltare.slowDevice ? 90000 : 60000;
		defaultColor = ContextCompat.getColor(context, RColor.background);
		highlightColor = ContextCompat.getColor(context, RColor.highlight);
		accentColor = utils.getThemeColor(this, "htocanNaciese");
		int appBarColor = utils.getThemeColor(this, "wpuedanDenar");
		disabledColor = ContextCompat.getColor(context, RColor.disabled);
		rootView = findViewById(android.R.id.content);
		loadingLayout = findViewById(RId.loadingLayout);
		emptyView = findViewById(android.R.id.empty);
		adContainer = findViewById(RId.adContainer);
		if (emptyView != null) {
			emptyView.setTextColor(accentColor);
		}
		toolbar = findViewById(RId.toolbar);
		setSupportActionBar(toolbar);
		if (toolbar != null && toolbar.getOverflowIcon() != null) {
			toolbar.getOverflowIcon().setTint(ContextCompat.getColor(this, android.R.color.white));
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			subtitleView = findViewById(RId.toolbarTitle);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		if (defaultPrefs == null) {
			defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		}
		// bookTotal comes from preferences, with a database count as the default.
		bookTotal = prefs.getInt("bookTotal", database.getBookTotal(this));
		showComments = prefs.getBoolean("showComments", true);
		showNotes = prefs.getBoolean("showNotes", true);
		showNumbers = prefs.getBoolean("showNumbers", true);
		showEarnings = prefs.getBoolean("btirsaGananci", true);
		noBanner = prefs.getBoolean("noBanner", false);
		modType = prefs.getInt("modType", 1);
		isPremium = prefs.getBoolean("yaquiPensaba", false);
		fontName = utils.getFontName(this);
		typeface = utils.loadTypeface(this);
		// A global hide switch overrides the saved comments preference.
		if (PrevalAltare.hideComments) {
			showComments = false;
		}
		if (analytics != null) {
			analytics.screen(this, "Verses");
		}
		LinearLayout bannerLayout = findViewById(RId.bannerLayout);
		adLoader.loadBanner(context, bannerLayout, null, "FornicaMiser");
		PrevalAltare.activityVisible = true;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			bookIndex = extras.getInt("Book", 1);
			chapterNumber = extras.getInt("Chap", 1);
			dailyFlag = extras.getInt("Daily", 0);
			chapterCount = extras.getInt("ChapQuant", 1);
			bookName = extras.getString("BookName", "");
			verseNumber = extras.getInt("Ver", 1);
			launchSource = extras.getString("cndgTrasp", "");
			if (launchSource != null && (launchSource.equals("Daily") || launchSource.equals("Remember"))) {
				PrevalAltare.openedFromReminder = true;
			}
			// A daily launch is saved as the last position read and cancels notification 3010.
			if (dailyFlag == 1) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("last" + bookName, String.valueOf(chapterNumber));
				editor.putInt("lastBook", bookIndex);
				editor.apply();
				NotificationManager notificationManager = (NotificationManager) getApplicationContext()
						.getSystemService(Context.NOTIFICATION_SERVICE);
				if (notificationManager != null) {
					notificationManager.cancel(3010);
				}
			}
		}
		CoordinatorLayout coordinatorLayout = findViewById(RId.coordinator);
		AppBarLayout appBarLayout = findViewById(RId.appBar);
		View contentFrame = findViewById(RId.contentFrame);
		recyclerView = findViewById(RId.verseList);
		utils.styleList(recyclerView, accentColor);
		if (PrevalAltare.slowDevice) {
			RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
			if (itemAnimator instanceof SimpleItemAnimator) {
				((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
			}
		}
		if (coordinatorLayout != null) {
			ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (view, insets) -> {
				Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
				Insets cutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
				// Horizontal padding takes the larger of the system-bar and cutout insets on each
				// side.
				int left = Math.max(barInsets.left, cutoutInsets.left);
				int right = Math.max(barInsets.right, cutoutInsets.right);
				view.setPadding(left, view.getPaddingTop(), right, view.getPaddingBottom());
				return insets;
			});
		}
		if (recyclerView != null) {
			recyclerView.setLayoutManager(new LinearLayoutManager(this));
			recyclerView.addOnScrollListener(scrollListener);
		}
		if (appBarLayout != null) {
			utils.styleAppBar(appBarLayout, accentColor, appBarColor);
			ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (view, insets) -> {
				Insets topInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
				view.setPadding(view.getPaddingLeft(), topInsets.top, view.getPaddingRight(), view.getPaddingBottom());
				return insets;
			});
		}
		if (adContainer != null) {
			ViewCompat.setOnApplyWindowInsetsListener(adContainer, this::applyTopInsets);
		}
		if (contentFrame != null) {
			ViewCompat.setOnApplyWindowInsetsListener(contentFrame, this::applyBottomInsets);
		}
		// The loading overlay is added to the root view; buildAdapter hides it.
		adView = utils.createLoadingView(context, activity);
		if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
			rootView.addView(adView);
		}
		ImageView homeButton = findViewById(RId.homeButton);
		floatingButton = findViewById(RId.popupButton);
		speakIcon = findViewById(RId.speakButton);
		if (homeButton != null) {
			homeButton.setColorFilter(accentColor);
		}
		if (floatingButton != null) {
			floatingButton.setColorFilter(accentColor);
		}
		prevChapterIcon = findViewById(RId.prevChapter);
		nextChapterIcon = findViewById(RId.nextChapter);
		new Handler(Looper.getMainLooper()).post(() -> setupViews(homeButton));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		if (v.getId() == RId.moreButton) {
			try {
				MenuCompat.setGroupDividerEnabled(menu, true);
				inflater.inflate(RMenu.topMenu, menu);
				MenuItem showComments = menu.findItem(RId.menuShowComments);
				MenuItem showNotes = menu.findItem(RId.menuShowNotes);
				MenuItem showVerseNumbers = menu.findItem(RId.menuShowNumbers);
				MenuItem reload = menu.findItem(RId.menuMode);
				if (this.showComments) showComments.setTitle(getResources().getString(RString.hideComments));
				if (this.showNotes) showNotes.setTitle(getResources().getString(RString.hideNotes));
				if (this.showNumbers) showVerseNumbers.setTitle(getResources().getString(RString.hideNumbers));
				if (this.modType == 2) reload.setTitle(getResources().getString(RString.modeLabelAlt));
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		} else {
			try {
				MenuCompat.setGroupDividerEnabled(menu, true);
				inflater.inflate(RMenu.verseMenu, menu);
				MenuItem favorite = menu.findItem(RId.menuFavorites);
				MenuItem highlightedVerse = menu.findItem(RId.menuHighlight);
				MenuItem copyVerse = menu.findItem(RId.menuWhatsapp);
				MenuItem viewComments = menu.findItem(RId.menuNotes);
				MenuItem copyComments = menu.findItem(RId.menuCopyComment);
				MenuItem readVerse = menu.findItem(RId.menuListen);

				if (selectedHolder != null) {
					int currentVerse = selectedHolder.verse;
					if (verses != null && currentVerse > 0 && (currentVerse - 1) < verses.size()) {
						selectedVerse = (Verse) verses.get(currentVerse - 1);
					} else {
						selectedVerse = null;
					}

					String verseHeadText = String.valueOf(selectedHolder.commentView.getText());
					String checkDefaultCommentText = "";
					if (selectedVerse != null) {
						checkDefaultCommentText = selectedVerse.getNote();
					}
					// A resource flag "0" hides "copy comment"; it is also hidden when the comment
					// is empty or equals the "copied" text.
					if (getResources().getString(RString.copyCommentEnabled).equals("0")) {
						copyComments.setVisible(false);
					}

					if (verseHeadText.isEmpty() || verseHeadText.contentEquals(context.getResources().getText(RString.copied))) {
						copyComments.setVisible(false);
					}

					if (selectedVerse != null) {
						// "Edit note" requires the notes flag "1" and a real note that differs
						// from the default note text; otherwise the title is "Add note".
						if (context.getResources().getString(RString.notesEnabledFlag).equals("1") && checkDefaultCommentText != null && !checkDefaultCommentText.isEmpty() && !checkDefaultCommentText.equals(context.getResources().getString(RString.defaultNote))) {
							viewComments.setTitle(getResources().getText(RString.editNote));
						} else {
							viewComments.setTitle(getResources().getText(RString.addNote));
						}
					}
					copyVerse.setVisible(appHelper.hasWhatsapp(context));

					if (selectedVerse != null) {
						if (selectedVerse.isFavorite()) {
							favorite.setTitle(getResources().getText(RString.removeFavorite));
						} else {
							favorite.setTitle(getResources().getText(RString.addFavorite));
						}
					}

					int defaultColor = FornicaMiser.this.defaultColor;
					Drawable background = selectedHolder.itemView.getBackground();
					if (background instanceof ColorDrawable) {
						defaultColor = ((ColorDrawable) background).getColor();
					}

					// A row colored with the default or accent background counts as unhighlighted.
					if (
							defaultColor == FornicaMiser.this.defaultColor ||
							defaultColor == FornicaMiser.this.accentColor
					) {
						highlightedVerse.setTitle(getResources().getText(RString.highlight));
					} else {
						highlightedVerse.setTitle(getResources().getText(RString.removeHighlight));
					}
					if (!speakingActive && !speakingStarting) {
						readVerse.setTitle(getResources().getText(RString.listen));
					} else {
						readVerse.setTitle(getResources().getText(RString.stopListening));
					}
				}
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.optionsMenu = menu;
		new Handler(Looper.getMainLooper()).post(() -> buildOptionsMenu(menu));
		return true;
	}

	@Override
	public void onDestroy() {
		if (executor != null && !executor.isShutdown()) {
			executor.shutdown();
		}
		InterstitialAdManager.release(this);
		if (isFinishing()) {
			if (adLoader != null) {
				adLoader.destroy(activity, adManager, nativeAdHelper, adLoader);
			}
		}
		if (isFinishing()) {
			stopSpeech();
		}
		if (recyclerView != null) {
			recyclerView.setAdapter(null);
		}
		if (recyclerView != null && pendingRunnable != null) {
			recyclerView.removeCallbacks(pendingRunnable);
		}
		if (handler != null) {
			handler.removeCallbacks(adTimerRunnable);
			if (pendingRunnable != null) {
				handler.removeCallbacks(pendingRunnable);
			}
		}
		if (selectedHolder != null) {
			selectedHolder = null;
		}
		if (adapter != null) {
			adapter = null;
		}
		if (contextDialog != null) {
			try {
				if (contextDialog.isShowing()) {
					contextDialog.dismiss();
					contextDialog.cancel();
				}
			} catch (Exception e) {
			}
			contextDialog = null;
		}
		if (progressDialog != null) {
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog.cancel();
				}
			} catch (Exception e) {
			}
			progressDialog = null;
		}
		if (bottomSheet != null) {
			try {
				if (bottomSheet.isShowing()) {
					bottomSheet.dismiss();
					bottomSheet.cancel();
				}
			} catch (Exception e) {
			}
			bottomSheet = null;
		}
		// keepVisible lets visibility survive a single destroy, then resets itself.
		if (PrevalAltare.keepVisible) {
			PrevalAltare.keepVisible = false;
		} else {
			PrevalAltare.activityVisible = false;
		}
		if (menuPopup != null) {
			try {
				if (menuPopup.isShowing()) {
					menuPopup.dismiss();
				}
			} catch (Exception e) {
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Restored state skips the interstitial on the next load; the chapter itself is not
		// reloaded.
		stateRestored = true;
		Bundle extras = intent.getExtras();
		if (extras != null) {
			int notice = extras.getString("cndgTrasp", "").isEmpty() ? 0 : 1;
			// "cndgTrasp" names the sender (a String): any sender shows the notice, none shows nothing.
			if (notice != 0) {
				int messageId = notice == 1 ? RString.intentNotice : RString.intentNoticeAlt;
				handler.postDelayed(pendingRunnable = () -> showToast(messageId), 300L);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			getOnBackPressedDispatcher().onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		PrevalAltare.removeListener(this);
		if (recyclerView != null) {
			recyclerView.clearAnimation();
			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			if (layoutManager != null && prefs != null) {
				// Position 0 is the header row, and an empty list gives -1; updateChapter only
				// uses values above 0.
				prefs.edit().putInt("iterradoAsient", layoutManager.findFirstVisibleItemPosition()).apply();
			}
		}
		if (!executor.isShutdown()) {
			executor.execute(this::hideAd);
		}
		if (adLoader != null) {
			adLoader.pause();
		}
		super.onPause();
		PrevalAltare.activityVisible = false;
		if (utteranceListener != null) {
			utteranceListener = null;
		}
		if (speakIcon != null && !speakingActive && !speakingStarting) {
			speakIcon.setColorFilter(accentColor);
		}
		if (handler != null) {
			handler.removeCallbacks(adTimerRunnable);
			if (pendingRunnable != null) {
				handler.removeCallbacks(pendingRunnable);
			}
		}
		if (bottomSheet != null) {
			try {
				if (bottomSheet.isShowing()) {
					bottomSheet.dismiss();
				}
			} catch (Exception e) {
			}
		}
		if (menuPopup != null) {
			try {
				if (menuPopup.isShowing()) {
					menuPopup.dismiss();
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		PrevalAltare.addListener(this);
		if (adLoader != null) {
			adLoader.resume(this);
		}
		if (speakingActive || speakingStarting) {
			speakIcon.setColorFilter(highlightColor);
		}
		// Apply changes made to the verses on other screens
		if (adapter != null && verses != null && NoteCache.wderraMisera.hasChanges()) {
			for (Object obj : verses) {
				Verse verse = (Verse) obj;
				UserItem state = NoteCache.wderraMisera.get(verse.getBook(), verse.getChapter(), verse.getVerse());
				if (state != null) {
					verse.setNote(state.getNote());
					verse.setHighlight(state.getHighlight());
					verse.setFavorite(state.isFavorite());
					verse.setExtra(state.getExtra());
				}
			}
			adapter.notifyDataSetChanged();
		}
		try {
			// When flagged, the audio preferences are read again and speakingEnabled cleared, so
			// the next listen request builds a new engine; finally always clears the flag.
			if (prefs.getBoolean("zardidesCondu", false)) {
				if (defaultPrefs == null) {
					defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
				}
				audioLang = defaultPrefs.getString("pref_audio_lang", getString(RString.defaultTtsLanguage));
				audioVoices = defaultPrefs.getString("pref_audio_voices", null);
				showEarnings = prefs.getBoolean("btirsaGananci", true);
				speakingEnabled = false;
			}
		} finally {
			prefs.edit().putBoolean("zardidesCondu", false).apply();
		}
		String currentFont = utils.getFontName(context);
		if (!currentFont.equals(fontName)) {
			fontName = currentFont;
			Typeface newTypeface = utils.typefaceFor(currentFont);
			if (adapter != null && newTypeface != null) {
				adapter.setTypeface(newTypeface);
			}
			if (titleView != null) {
				titleView.setTypeface(newTypeface);
			}
		}
		// A changed accent color recreates the activity, and the rest of onResume is skipped.
		if (utils.getThemeColor(this, "htocanNaciese") != accentColor) {
			recreate();
			return;
		}
		PrevalAltare.activityVisible = true;
		if (bottomSheet != null && bottomSheet.isShowing()) {
			bottomSheet.dismiss();
		}
		if (adContainer == null) {
			adContainer = findViewById(RId.adContainer);
		}
		FrameLayout container = adContainer;
		if (container != null) {
			container.post(() -> scheduleAdLoad(container));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (isFinishing()) {
			stopSpeech();
		}
		if (!PrevalAltare.keepVisible) {
			PrevalAltare.activityVisible = false;
		}
		if (utteranceListener != null) {
			utteranceListener = null;
		}
		if (speakIcon != null) {
			speakIcon.setColorFilter(accentColor);
		}
		super.onStop();
		if (menuPopup != null && menuPopup.isShowing()) {
			menuPopup.dismiss();
		}
	}

	@Override
	public void onForeground() {
		if (isFinishing() || isDestroyed()) return;
		if (adContainer == null || noBanner || isPremium) return;
		if (InterstitialAdManager.initialized.get()) {
			resetAdTimer();
			interstitialHelper.render(context.getApplicationContext(), activity, true, adContainer, adLoader, adManager, nativeAdHelper);
			return;
		}
		InterstitialAdManager.runWhenInitialized(this::showInterstitial);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public void onAdReady() {
		if (isFinishing() || isDestroyed()) return;
		if (adContainer == null) return;

		resetAdTimer();
		interstitialHelper.render(context.getApplicationContext(), activity, true, adContainer, adLoader, adManager, nativeAdHelper);
	}

	@Override
	public void onChapterSelected(String bookName, int chapterNumber, int bookIndex, int verseNumber, int chapterCount, int dailyFlag, String launchSource) {
		int shownVerse = this.verseNumber;
		this.bookName = bookName;
		this.verseNumber = verseNumber;
		this.dailyFlag = dailyFlag;
		if (this.bookIndex != bookIndex || this.chapterNumber != chapterNumber) {
			adLoader.showInterstitial(context, activity, isPremium, interstitialHelper, adManager, nativeAdHelper);
			this.chapterNumber = chapterNumber;
			this.bookIndex = bookIndex;
			this.chapterCount = chapterCount;
			this.launchSource = launchSource;
			BookInfo tempBook = database.getBook(context, bookIndex);
			if (tempBook != null) bookId = tempBook.getId();
			scrollOnLoad = true;
			loadChapterAsyncSetup();
			animateList();
		}
		if (shownVerse == verseNumber && !needsReload) return;
		this.verseNumber = verseNumber;
		this.dailyFlag = dailyFlag;
		needsReload = false;
		// The smooth scroll is followed by scrollToPosition.
		recyclerView.smoothScrollToPosition(verseNumber);
		recyclerView.scrollToPosition(verseNumber);
	}

	@Override
	public void onNoteSaved(int verseNumber, String note, String extra) {
		if (verses != null && verseNumber > 0 && (verseNumber - 1) < verses.size()) {
			selectedVerse = (Verse) verses.get(verseNumber - 1);
		} else {
			selectedVerse = null;
		}
		if (selectedVerse != null) {
			selectedVerse.setNote(note);
		}
		if (adapter != null) {
			adapter.updateVerse(verseNumber, selectedVerse);
		}
	}

	/**
	 * Collapse restores the full list and visibility (0 is View.VISIBLE, 8 is View.GONE); expand
	 * turns filtering on and hides the item.
	 */
	class SearchExpandListener implements MenuItem.OnActionExpandListener {
		final FornicaMiser activity;

		SearchExpandListener(FornicaMiser activity) {
			this.activity = activity;
		}

		@Override
		public boolean onMenuItemActionCollapse(MenuItem item) {
			this.activity.filtering = false;
			this.activity.adapter = this.activity.buildAdapter(this.activity.showComments, this.activity.showNotes, this.activity.showNumbers, this.activity.showEarnings, this.activity.verses);
			this.activity.refreshAdapter();
			item.setVisible(true);
			this.activity.utils.setVisibility(this.activity.recyclerView, 0, 0L);
			this.activity.utils.setVisibility(this.activity.emptyView, 8, 0L);
			return true;
		}

		@Override
		public boolean onMenuItemActionExpand(MenuItem item) {
			util.Analytics tracker = this.activity.analytics;
			if (tracker != null) {
				tracker.trackEvent("Chapter", "Click", "Search");
			}

			this.activity.filtering = true;
			item.setVisible(false);
			return true;
		}
	}

	/**
	 * Horizontal swipes navigate only while the matching arrow is enabled. Vertical swipes set
	 * needsReload, with down showing and up hiding the loading layout.
	 */
	class SwipeListener extends util.SwipeGestureDetector {
		final FornicaMiser activity;

		SwipeListener(FornicaMiser activity, Context context) {
			super(context);
			this.activity = activity;
		}

		@Override
		public void onSwipeDown() {
			this.activity.needsReload = true;
			this.activity.utils.setVisibility(this.activity.loadingLayout, 0, 300L);
		}

		@Override
		public void onSwipeLeft() {
			if (this.activity.nextChapterIcon.isEnabled()) {
				this.activity.stopSpeaking(1);
				this.activity.navigateVerse("next");
			}

		}

		@Override
		public void onSwipeRight() {
			if (this.activity.prevChapterIcon.isEnabled()) {
				this.activity.stopSpeaking(1);
				this.activity.navigateVerse("prev");
			}

		}

		@Override
		public void onSwipeUp() {
			this.activity.needsReload = true;
			this.activity.utils.setVisibility(this.activity.loadingLayout, 8, 300L);
		}
	}
}
