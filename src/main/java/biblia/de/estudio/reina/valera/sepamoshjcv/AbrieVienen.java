/*
 * Shows one Bible verse full-screen over a background image, and lets the user step to another
 * verse, share the screen as an image, or open the verse's chapter, with ads around these actions.
 * onCreate builds the views and hands verse lookup to a single background executor. Results return
 * through runOnUiThread to the apply* methods, which drop them once the activity is finishing or
 * destroyed and otherwise fill the shared verse fields. The launch mode decides whether those
 * fields come from the extras, the saved state or the fetched verse. Sharing runs shareVerse, then
 * an optional permission request, then shareImage on a worker thread.
 */
package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import biblia.de.estudio.reina.valera.LiberSinago;
import biblia.de.estudio.reina.valera.PrevalAltare;
import biblia.de.estudio.reina.valera.uwdplatero.AmonestDicie;

import androidx.activity.OnBackPressedCallback;

import common.AnimIds;
import core.BaseActivity;
import common.DrawableIds;
import common.LayoutIds;
import common.StringIds;
import common.ViewIds;

import ads.AdManager;
import ads.BannerAds;
import ads.InterstitialAds;
import ads.NativeAds;

import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.ViewCompat;
import androidx.core.graphics.Insets;

import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.request.ExplainScope;

/**
 * Screen driven by the "uvalenJuvqf" mode string. With "Daily" the verse comes from the launch
 * extras; with "Random" it comes from the data source and can be replaced from the next button.
 */
public class AbrieVienen extends BaseActivity {

    private AdManager adHelper;
    private InterstitialAds interstitialAds;
    private BannerAds bannerAds;
    private NativeAds nativeAds;
    /**
     * Read from the "jextiendMenospr" preference in onCreate; when true, no interstitial is shown
     * from this screen.
     */
    private boolean premium;
    /**
     * Read from the "noBanner" preference; like premium, it suppresses every interstitial call
     * guarded by the online check.
     */
    private boolean noBanner;
    /**
     * Counts storage permission denials for the whole life of this activity; onStorageDenied
     * compares it with 3.
     */
    private int deniedCount = 0;
    private RelativeLayout rootLayout;
    private FrameLayout adContainer;
    private AmonestDicie verseView;
    private TextView titleView;
    /**
     * True only when onCreate found the "cvotosAcongo" flag that onSaveInstanceState always
     * writes, which makes the "Random" path restore fields from the saved bundle instead of the
     * fetched verse. readBundle sets it back to false.
     */
    private boolean restoredState;
    private String verseText;
    private String bookName;
    private String headerText;
    private String imageName;
    private int verseNumber;
    private int chapterNumber;
    private int bookId;
    /**
     * bgImage is an index passed to imageUtils.background, and it is saved and restored so a
     * recreated screen keeps the same image.
     */
    private int bgImage, chapterCount;
    /**
     * Either "Daily", "Random" or whatever the launch extras carried. It is passed unchanged to
     * openChapter and compared in the back handler.
     */
    private String mode;
    /**
     * Size step given to deviceChecks.fitTextSize. It is set to 15 before each layout pass and
     * then replaced by the height table in the posted runnable.
     */
    private int textSizeStep;
    private androidx.appcompat.app.AppCompatActivity hostActivity;
    /**
     * Gates the next button. Only when true does a tap fetch a new verse in the background;
     * otherwise it only changes the background image and handles ads. The "Random" paths,
     * applyInitialVerse and the reuse of an existing currentBook set it; the "Daily" path leaves
     * it unchanged.
     */
    private boolean pendingRefresh;
    private models.Verse currentBook;
    private model.BookInfo currentChapter;
    /**
     * A single thread, so every verse lookup queued here runs in order and never overlaps another.
     */
    private final java.util.concurrent.ExecutorService backgroundExecutor = java.util.concurrent.Executors
            .newSingleThreadExecutor();
    /**
     * Kept so a pending post can be removed again in updateVerseViews, onPause and onDestroy,
     * leaving at most one of each queued.
     */
    private Runnable adRunnable;
    private Runnable textRunnable;

    /**
     * Restores the fields written by onSaveInstanceState, falling back to 1 for the book, chapter
     * and verse numbers and the chapter count, 0 for the background and "" for text. It leaves
     * headerText and imageName untouched; the caller derives them afterwards.
     */
    private void readBundle(android.os.Bundle bundle) {
        verseText = bundle.getString("v_text", "");
        bookName = bundle.getString("b_name", "");
        verseNumber = bundle.getInt("v_number", 1);
        chapterNumber = bundle.getInt("c_number", 1);
        bookId = bundle.getInt("b_id", 1);
        chapterCount = bundle.getInt("ChapQuant", 1);
        bgImage = bundle.getInt("imgBg", 0);
        mode = bundle.getString("uvalenJuvqf", "");
        restoredState = false;
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE through PermissionX. If a rationale is needed it goes to
     * showRationale, and the outcome goes to onPermissionResult together with permissionId, which
     * carries the share target (12 all, 13 fb, 14 wp, 15 ig) through the asynchronous request.
     */
    private void requestStoragePermission(int permissionId, androidx.appcompat.app.AppCompatActivity host) {
        PermissionX.init(host)
                .permissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onExplainRequestReason((scope, permissions) -> showRationale(scope, permissions))
                .request((allGranted, grantedPerms, deniedPerms) -> onPermissionResult(permissionId, allGranted,
                        grantedPerms, deniedPerms));
    }

    /**
     * Decides where the verse fields come from. With extras there are three cases: "Random" after
     * a restore reads the saved bundle, "Random" otherwise copies currentBook and currentChapter,
     * and any other mode is treated as Daily and reads the extras. Without extras the method tries
     * saved state, then the existing currentBook, then a fresh background load.
     */
    private void applyLaunchExtras(android.os.Bundle extras, android.os.Bundle savedInstanceState) {
        if (extras != null) {
            mode = extras.getString("uvalenJuvqf", "");
            // A "Daily" mode also sets the global elnathMode flag, and then continues to the Daily
            // branch below, since it matches neither "Random" test.
            if (mode != null && mode.equals("Daily")) {
                PrevalAltare.elnathMode = true;
            }
            // restoredState is assigned in onCreate after the background load that leads here has
            // been queued, so this branch depends on that assignment having happened first.
            if (mode != null && mode.equals("Random") && restoredState && savedInstanceState != null) {
                pendingRefresh = true;
                readBundle(savedInstanceState);
                PrevalAltare.selectedLanguage = "Random";
                return;
            }
            if (mode != null && mode.equals("Random")) {
                PrevalAltare.selectedLanguage = "Random";
                pendingRefresh = true;
                // If either the verse or its book was not found, the fields keep their current
                // values, which are the defaults on a fresh start.
                if (currentBook != null && currentChapter != null) {
                    verseText = currentBook.text();
                    bookName = currentChapter.name();
                    verseNumber = currentBook.verseNumber();
                    chapterNumber = currentBook.chapterNumber();
                    bookId = currentChapter.id();
                    // The chapter count and a new random background are derived from the book id
                    // that has just been set, so these two lines must stay after the assignment of
                    // bookId.
                    chapterCount = bibleData.countChapters(context, bookId);
                    bgImage = imageUtils.randomBackground(context);
                }
                return;
            }
            PrevalAltare.selectedLanguage = "Daily";
            // On the Daily path the next control is relabelled with the daily icon and string, but
            // pendingRefresh is not set, so a tap on it will not load another verse.
            ImageView share = findViewById(ViewIds.nextIcon);
            TextView copy = findViewById(ViewIds.nextLabel);
            share.setImageResource(DrawableIds.dailyNext);
            copy.setText(StringIds.dailyNext);
            verseText = extras.getString("v_text", "");
            bookName = extras.getString("b_name", "");
            verseNumber = extras.getInt("v_number", 1);
            chapterNumber = extras.getInt("c_number", 1);
            bookId = extras.getInt("b_id", 1);
            chapterCount = extras.getInt("ChapQuant", 1);
            // The saved background wins over the one in the extras, so rotating the screen keeps
            // the same image. A random background is picked only when neither bundle has "imgBg".
            if (savedInstanceState != null) {
                bgImage = savedInstanceState.getInt("imgBg",
                        imageUtils.randomBackground(context));
            } else {
                bgImage = extras.getInt("imgBg", imageUtils.randomBackground(context));
            }
        } else if (savedInstanceState != null) {
            readBundle(savedInstanceState);
        } else if (currentBook != null) {
            pendingRefresh = true;
        } else {
            // Nothing is known yet, so a verse is fetched off the UI thread and applyInitialVerse
            // stores it later.
            backgroundExecutor.execute(() -> loadInitialVerse());
        }
    }

    /**
     * The two lists are not used; only allGranted picks between the granted path and the denied
     * path.
     */
    private void onPermissionResult(int permissionId, boolean allGranted, java.util.List grantedPerms, java.util.List deniedPerms) {
        if (allGranted) {
            onStorageGranted(permissionId);
        } else {
            onStorageDenied(permissionId);
        }
    }

    /**
     * Shows PermissionX's own reason dialog with the rationale text and the allow and deny labels
     * from string resources.
     */
    private void showRationale(ExplainScope scope, java.util.List permissions) {
        scope.showRequestReasonDialog(permissions, getString(StringIds.storageRationale), getString(StringIds.allow),
                getString(StringIds.deny));
    }

    /**
     * Stores a freshly loaded verse without touching the views; it only sets pendingRefresh and a
     * random background for the next refresh. The isFinishing or isDestroyed check drops results
     * that arrive after the screen has closed.
     */
    private void applyInitialVerse(models.Verse book, model.BookInfo chapter, String text, int verseNum, int chapterNum,
            String bookName, int bookId, int chapterCount) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        currentBook = book;
        currentChapter = chapter;
        verseText = text;
        verseNumber = verseNum;
        chapterNumber = chapterNum;
        this.bookName = bookName;
        this.bookId = bookId;
        this.chapterCount = chapterCount;
        pendingRefresh = true;
        bgImage = imageUtils.randomBackground(context);
    }

    /**
     * Runs on backgroundExecutor. It fetches a verse, its book and the book's chapter count, and
     * copies them into final locals so the UI-thread lambda can capture them. A missing verse or
     * book leaves the matching values null or 0.
     */
    private void loadInitialVerse() {
        models.Verse book = bibleData.getVerse(null, null, false);
        String chapterName = null;
        String verseText = null;
        int verseNumber = 0;
        int chapterNumber = 0;
        int bookId = 0;
        int chapterCount = 0;
        model.BookInfo chapter = null;
        if (book != null) {
            chapter = bibleData.getBook(context, book.bookId());
            verseText = book.text();
            verseNumber = book.verseNumber();
            chapterNumber = book.chapterNumber();
        }
        if (chapter != null) {
            chapterName = chapter.name();
            bookId = chapter.id();
            chapterCount = bibleData.countChapters(context, bookId);
        }
        final models.Verse resultBook = book;
        final model.BookInfo resultChapter = chapter;
        final String resultVerseText = verseText;
        final int resultVerseNumber = verseNumber;
        final int resultChapterNumber = chapterNumber;
        final String resultChapterName = chapterName;
        final int resultBookId = bookId;
        final int resultChapterCount = chapterCount;
        runOnUiThread(() -> applyInitialVerse(resultBook, resultChapter, resultVerseText, resultVerseNumber,
                resultChapterNumber, resultChapterName, resultBookId, resultChapterCount));
    }

    /**
     * Replaces the shared fields even when book is null, in which case they become null or 0 while
     * the views keep the previous text. Otherwise it rebuilds the header, for example "Juan 3:16"
     * for bookName "Juan", chapter 3, verse 16, and shows the new text without the quotes or the
     * size pass that updateVerseViews applies.
     */
    private void applyNextVerse(models.Verse book, model.BookInfo chapter, String text, int verseNum, int chapterNum,
            String bookName, int bookId, int chapterCount) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        currentBook = book;
        currentChapter = chapter;
        verseText = text;
        verseNumber = verseNum;
        chapterNumber = chapterNum;
        this.bookName = bookName;
        this.bookId = bookId;
        this.chapterCount = chapterCount;
        if (book == null) {
            return;
        }
        headerText = this.bookName + " " + chapterNumber + ":" + verseNumber;
        titleView.setText(headerText);
        verseView.setText(verseText);
    }

    /**
     * Same lookup as loadInitialVerse, but the book fields are filled only inside the non-null
     * verse branch, and the result goes to applyNextVerse, which updates the views at once.
     */
    private void loadNextVerse() {
        models.Verse book = bibleData.getVerse(null, null, false);
        int verseNumber = 0;
        int chapterNumber = 0;
        int bookId = 0;
        int chapterCount = 0;
        model.BookInfo chapter = null;
        String chapterName = null;
        String verseText = null;
        if (book != null) {
            chapter = bibleData.getBook(context, book.bookId());
            verseText = book.text();
            verseNumber = book.verseNumber();
            chapterNumber = book.chapterNumber();
            if (chapter != null) {
                chapterName = chapter.name();
                bookId = chapter.id();
                chapterCount = bibleData.countChapters(context, bookId);
            }
        }
        final models.Verse resultBook = book;
        final model.BookInfo resultChapter = chapter;
        final String resultVerseText = verseText;
        final int resultVerseNumber = verseNumber;
        final int resultChapterNumber = chapterNumber;
        final String resultChapterName = chapterName;
        final int resultBookId = bookId;
        final int resultChapterCount = chapterCount;
        runOnUiThread(() -> applyNextVerse(resultBook, resultChapter, resultVerseText, resultVerseNumber,
                resultChapterNumber, resultChapterName, resultBookId, resultChapterCount));
    }

    /**
     * currentBook and currentChapter must be set before applyLaunchExtras, because its "Random"
     * branch copies the verse from them.
     */
    private void applyVerseInfo(models.Verse book, model.BookInfo chapter, android.os.Bundle extras) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        currentBook = book;
        currentChapter = chapter;
        // Opened without extras, the screen shows a random verse, as in "Random".
        android.os.Bundle launchExtras = getIntent().getExtras() != null ? getIntent().getExtras() : getIntent().putExtra("uvalenJuvqf", "Random").getExtras();
        if (launchExtras != null || extras != null) {
            applyLaunchExtras(launchExtras, extras);
        }
        // The digits are joined without separators. For example book 1, chapter 12, verse 3 gives
        // the package name followed by "_1123". The name is used when the share image is saved.
        imageName = getPackageName() + "_" + bookId + chapterNumber + verseNumber;
        rootLayout.setBackground(imageUtils.background(context, bgImage));
        if (!PrevalAltare.gdprApplies) {
            Animation fadeIn = AnimationUtils.loadAnimation(context, AnimIds.appear);
            rootLayout.startAnimation(fadeIn);
        }
        // The verse is wrapped in double quotes only on this first display path.
        String displayText = "\"" + verseText + "\"";
        headerText = bookName + " " + chapterNumber + ":" + verseNumber;
        updateVerseViews(displayText);
    }

    /**
     * Runs on backgroundExecutor with the saved bundle from onCreate, which may be null. Only the
     * lookup runs here; all field and view work happens in applyVerseInfo on the UI thread.
     */
    private void loadVerseInBackground(android.os.Bundle extras) {
        models.Verse book = bibleData.getVerse(null, null, false);
        model.BookInfo chapter = null;
        if (book != null) {
            chapter = bibleData.getBook(context, book.bookId());
        }
        final models.Verse resultBook = book;
        final model.BookInfo resultChapter = chapter;
        runOnUiThread(() -> applyVerseInfo(resultBook, resultChapter, extras));
    }

    /**
     * Posted from the share worker thread, so the activity may have closed meanwhile; the check
     * skips the chooser in that case. A missing handler is recorded to Crashlytics instead of
     * crashing.
     */
    private void launchShareChooser(android.content.Intent intent, String chooserTitle) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        try {
            startActivity(android.content.Intent.createChooser(intent, chooserTitle));
        } catch (android.content.ActivityNotFoundException e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Runs on the worker thread started by shareVerse. It builds an ACTION_SEND intent with
     * subject and text, then targets an app. "fb" tries the Facebook packages in the listed order
     * and takes the first installed one, "wp" and "ig" take one fixed package, and any other type,
     * such as "all", targets no package and opens the general chooser.
     */
    private void shareImage(String shareType, android.graphics.Bitmap bitmap, boolean addWatermark) {
        String shareText = appUtils.buildShareText(context, "Other",
                bookName, String.valueOf(chapterNumber),
                String.valueOf(verseNumber), verseText);
        android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                context.getResources().getString(StringIds.shareSubject));
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        shareIntent.setType("image/jpeg");
        switch (shareType) {
            case "fb":
                if (deviceChecks.hasFacebook(context)) {
                    if (analytics != null) {
                        analytics.logEvent("After",
                                "Share image", "Facebook");
                    }
                    if (deviceChecks.isInstalled(context, "com.facebook.katana")) {
                        shareIntent.setPackage("com.facebook.katana");
                    } else if (deviceChecks.isInstalled(context, "com.facebook.orca")) {
                        shareIntent.setPackage("com.facebook.orca");
                    } else if (deviceChecks.isInstalled(context, "com.facebook.android")) {
                        shareIntent.setPackage("com.facebook.android");
                    } else if (deviceChecks.isInstalled(context, "com.facebook.lite")) {
                        shareIntent.setPackage("com.facebook.lite");
                    }
                }
                break;
            case "wp":
                if (deviceChecks.hasWhatsapp(context)) {
                    try {
                        if (analytics != null) {
                            analytics.logEvent("After",
                                    "Share image", "Whatsapp");
                        }
                        shareIntent.setPackage("com.whatsapp");
                    } catch (android.content.ActivityNotFoundException e) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                break;
            case "ig":
                if (deviceChecks.hasInstagram(context)) {
                    try {
                        if (analytics != null) {
                            analytics.logEvent("After",
                                    "Share image", "Instagram");
                        }
                        shareIntent.setPackage("com.instagram.android");
                    } catch (android.content.ActivityNotFoundException e) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                break;
            default:
                break;
        }
        final String chooserTitle = context.getResources().getString(StringIds.shareChooser);
        // If nothing can handle the intent as built, for example because the targeted app cannot
        // take image/jpeg, the package is cleared and the share falls back to plain text without
        // the image.
        if (getPackageManager().queryIntentActivities(shareIntent,
                android.content.pm.PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            shareIntent.setPackage(null);
            shareIntent.setType("text/plain");
        } else {
            // The image is written to storage here, off the UI thread. If no URI comes back, only
            // the text is shared.
            android.net.Uri photoUri = createShareUri(bitmap, addWatermark);
            if (photoUri != null) {
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, photoUri);
            } else {
                shareIntent.setType("text/plain");
            }
        }
        runOnUiThread(() -> launchShareChooser(shareIntent, chooserTitle));
    }

    /**
     * Returns null for a missing bitmap without calling the saver. Otherwise the header, verse
     * text and imageName go into the saved image, and addWatermark is the askPermission flag from
     * shareVerse.
     */
    private android.net.Uri createShareUri(android.graphics.Bitmap bitmap, boolean addWatermark) {
        if (bitmap == null) {
            return null;
        }
        return imageUtils.saveShareImage(context, bitmap, addWatermark,
                headerText, verseText, imageName, "");
    }

    /**
     * Both tasks are posted so they run after layout, when getHeight returns real sizes. Earlier
     * posts are removed first, so repeated calls leave only one pending task of each kind.
     */
    private void updateVerseViews(String text) {
        if (adContainer == null) {
            adContainer = (FrameLayout) findViewById(ViewIds.adContainer);
        }
        textSizeStep = 15;
        if (adContainer != null) {
            adContainer.removeCallbacks(adRunnable);
            adContainer.post(adRunnable = new Runnable() {
                @Override
                public void run() {
                    // The ad container height is converted to dp and stored in the global ttsMode
                    // before the interstitial call.
                    PrevalAltare.ttsMode = appUtils
                            .pxToDp(context, adContainer.getHeight());
                    if (deviceChecks
                            .isOnline(context)
                            && !noBanner
                            && !premium) {
                        // Here the third argument is false; the next button passes true.
                        interstitialAds.show(
                                context.getApplicationContext(),
                                hostActivity, false,
                                adContainer, adHelper,
                                bannerAds, nativeAds);
                    }
                }
            });
        }
        if (rootLayout != null) {
            rootLayout.removeCallbacks(textRunnable);
            rootLayout.post(textRunnable = new Runnable() {
                @Override
                public void run() {
                    // Pick a text size step from the layout height in dp
                    int verseHeight = appUtils
                            .pxToDp(context, rootLayout.getHeight());
                    // The root height is in dp here, and the step never falls. Up to 100 dp it is
                    // 1, up to 210 dp 2. It then climbs by 1 to 4 per 30 dp band up
                    // to 810 dp, by 1 per wider band after that, and stays at 55 above 1100 dp.
                    // For example, a 500 dp root gives 15 and a 700 dp root gives 37.
                    if (verseHeight <= 100) {
                        textSizeStep = 1;
                    } else if (verseHeight <= 130) {
                        textSizeStep = 2;
                    } else if (verseHeight <= 180) {
                        textSizeStep = 2;
                    } else if (verseHeight <= 210) {
                        textSizeStep = 2;
                    } else if (verseHeight <= 240) {
                        textSizeStep = 3;
                    } else if (verseHeight <= 270) {
                        textSizeStep = 4;
                    } else if (verseHeight <= 300) {
                        textSizeStep = 5;
                    } else if (verseHeight <= 330) {
                        textSizeStep = 6;
                    } else if (verseHeight <= 360) {
                        textSizeStep = 7;
                    } else if (verseHeight <= 390) {
                        textSizeStep = 8;
                    } else if (verseHeight <= 420) {
                        textSizeStep = 9;
                    } else if (verseHeight <= 450) {
                        textSizeStep = 11;
                    } else if (verseHeight <= 480) {
                        textSizeStep = 13;
                    } else if (verseHeight <= 510) {
                        textSizeStep = 15;
                    } else if (verseHeight <= 540) {
                        textSizeStep = 18;
                    } else if (verseHeight <= 570) {
                        textSizeStep = 21;
                    } else if (verseHeight <= 600) {
                        textSizeStep = 24;
                    } else if (verseHeight <= 630) {
                        textSizeStep = 27;
                    } else if (verseHeight <= 660) {
                        textSizeStep = 30;
                    } else if (verseHeight <= 690) {
                        textSizeStep = 33;
                    } else if (verseHeight <= 720) {
                        textSizeStep = 37;
                    } else if (verseHeight <= 750) {
                        textSizeStep = 41;
                    } else if (verseHeight <= 780) {
                        textSizeStep = 45;
                    } else if (verseHeight <= 810) {
                        textSizeStep = 49;
                    } else if (verseHeight <= 850) {
                        textSizeStep = 50;
                    } else if (verseHeight <= 900) {
                        textSizeStep = 51;
                    } else if (verseHeight <= 950) {
                        textSizeStep = 52;
                    } else if (verseHeight <= 1000) {
                        textSizeStep = 53;
                    } else if (verseHeight <= 1100) {
                        textSizeStep = 54;
                    } else {
                        textSizeStep = 55;
                    }
                    // The font size in sp comes from fitTextSize given the step and the text. The
                    // text is set after the size, and requestLayout and invalidate then apply
                    // both.
                    verseView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP,
                            deviceChecks.fitTextSize(
                                    textSizeStep, text));
                    verseView.setText(text);
                    verseView.requestLayout();
                    verseView.invalidate();
                    if (!PrevalAltare.gdprApplies) {
                        Animation fadeIn = AnimationUtils
                                .loadAnimation(context, AnimIds.appear);
                        verseView.startAnimation(fadeIn);
                    }
                    // headerText must already be built by the caller, because this runs later and
                    // reads the field as it is then.
                    titleView.setText(headerText);
                }
            });
        }
    }

    private void shareVerse(android.view.View view, boolean askPermission, String shareType) {
        // Storage permission is requested only when the manifest declares it, the device runs
        // API 28 or lower and this is not the retry after a denial. In every other case sharing
        // goes straight to capturing the view.
        if (askPermission && deviceChecks.declaresPermission(context,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && Build.VERSION.SDK_INT <= 28
                && !PermissionX.isGranted(context,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The id encodes the share target so onStorageGranted and onStorageDenied can call
            // shareVerse again with the same type: 12 for "all" and any unknown type, 13 "fb", 14
            // "wp", 15 "ig".
            int permissionId = 12;
            switch (shareType) {
                case "fb":
                    permissionId = 13;
                    break;
                case "wp":
                    permissionId = 14;
                    break;
                case "ig":
                    permissionId = 15;
                    break;
                default:
                    permissionId = 12;
                    break;
            }
            requestStoragePermission(permissionId, this);
            return;
        }
        // The view is captured on the calling thread, before the worker starts, so the bitmap
        // shows the screen as it is at the tap.
        android.graphics.Bitmap viewBitmap = imageUtils.captureView(view);
        new Thread(() -> shareImage(shareType, viewBitmap, askPermission)).start();
    }

    @Override
    public boolean onSupportNavigateUp() {
        appUtils.finishActivity(this);
        return true;
    }

    /**
     * Called after the permission has been granted. Calling shareVerse with askPermission true now
     * passes the permission check, because PermissionX.isGranted returns true, and goes straight
     * to capture and share.
     */
    public void onStorageGranted(int permissionId) {
        analytics.logEvent("Permission",
                "Write external", "Yes");
        switch (permissionId) {
            case 12:
                shareVerse(rootLayout, true, "all");
                break;
            case 13:
                shareVerse(rootLayout, true, "fb");
                break;
            case 14:
                shareVerse(rootLayout, true, "wp");
                break;
            case 15:
                shareVerse(rootLayout, true, "ig");
                break;
            default:
                break;
        }
    }

    public void onStorageDenied(int permissionId) {
        analytics.logEvent("Permission", "Write external", "No");
        // deniedCount is never reset. Below 3, the retry re-enters shareVerse, which shares without
        // storage and asks no more. From the third denial the toast is shown instead.
        deniedCount++;
        if (deniedCount >= 3) {
            appUtils.showToast(context, context.getString(StringIds.storageDenied),
                    1, 17);
        } else {
            switch (permissionId) {
                case 12:
                    shareVerse(rootLayout, false, "all");
                    break;
                case 13:
                    shareVerse(rootLayout, false, "fb");
                    break;
                case 14:
                    shareVerse(rootLayout, false, "wp");
                    break;
                case 15:
                    shareVerse(rootLayout, false, "ig");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Click handler for the screen's controls, told apart by view id. Each tap reloads the banner
     * first. The next controls change the background, may fetch a new verse and may show an
     * interstitial, while the other pairs of icon and label start a share or open the LiberSinago
     * screen.
     */
    public void nsbtmDuodec(android.view.View view) {
        if (adContainer == null) {
            adContainer = (FrameLayout) findViewById(ViewIds.adContainer);
        }
        adHelper.loadBanner(context, hostActivity, premium,
                adContainer);
        int viewId = view.getId();
        if (viewId == ViewIds.nextLabel || viewId == ViewIds.nextIcon) {
            bgImage = imageUtils.randomBackground(context);
            rootLayout.setBackground(imageUtils.background(context, bgImage));
            if (!PrevalAltare.gdprApplies) {
                Animation fadeIn = AnimationUtils.loadAnimation(context, AnimIds.appear);
                rootLayout.startAnimation(fadeIn);
            }
            if (pendingRefresh) {
                backgroundExecutor.execute(() -> loadNextVerse());
            }
            // The global counter counts next taps across screens, since it lives on PrevalAltare,
            // and drives the interstitial interval below.
            PrevalAltare.startCounter.incrementAndGet();
            // With shareEnabled an interstitial is tried on every next tap. Otherwise it is tried
            // when the counter is a multiple of the interval or when lastResumeTime is more than
            // one day old. The interval comes from the "wsentarHabla" preference, or else from the
            // adInterval string, or else 5. With interval 5, taps 5 and 10 qualify and tap 7 does
            // not. A stored interval of 0 would make % throw ArithmeticException.
            if (PrevalAltare.shareEnabled) {
                if (deviceChecks
                        .isOnline(context)
                        && !noBanner
                        && !premium) {
                    interstitialAds.show(
                            context.getApplicationContext(),
                            hostActivity, true,
                            adContainer, adHelper,
                            bannerAds, nativeAds);
                }
            } else if (PrevalAltare.startCounter.get() % prefs
                    .getInt("wsentarHabla",
                            appUtils
                                    .parseIntOr(context
                                            .getResources()
                                            .getString(
                                                    StringIds.adInterval),
                                            5)) == 0
                    || !appUtils.withinDays(1, PrevalAltare.lastResumeTime)) {
                if (deviceChecks
                        .isOnline(context)
                        && !noBanner
                        && !premium) {
                    interstitialAds.show(
                            context.getApplicationContext(),
                            hostActivity, true,
                            adContainer, adHelper,
                            bannerAds, nativeAds);
                } else if (!deviceChecks
                        .isOnline(context)
                        && hostActivity != null
                        && !hostActivity.isFinishing()
                        && !hostActivity
                                .isDestroyed()
                        && adContainer != null) {
                    // When the device is offline, the ad slot is emptied instead, but only while
                    // the host is alive.
                    adContainer.removeAllViews();
                }
            }
        } else if (viewId == ViewIds.facebookIcon || viewId == ViewIds.facebookLabel) {
            shareVerse(rootLayout, true, "fb");
        } else if (viewId == ViewIds.whatsappIcon || viewId == ViewIds.whatsappLabel) {
            shareVerse(rootLayout, true, "wp");
        } else if (viewId == ViewIds.instagramIcon || viewId == ViewIds.instagramLabel) {
            shareVerse(rootLayout, true, "ig");
        } else if (viewId == ViewIds.shareAllIcon || viewId == ViewIds.shareAllLabel) {
            shareVerse(rootLayout, true, "all");
        } else if (viewId == ViewIds.moreIcon || viewId == ViewIds.moreLabel) {
            android.content.Intent intent = new android.content.Intent(this, LiberSinago.class);
            appUtils.openActivity(this, intent);
        }
    }

    /**
     * Sets up a full-screen window with the system bars hidden and drawing behind them.
     */
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(1);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        insetsController.hide(WindowInsetsCompat.Type.systemBars());
        insetsController.setAppearanceLightStatusBars(false);
        hostActivity = this;
        // Unless readingMode is set, the user is sent to AcostoCspwd and this screen finishes
        // before any layout or ad setup.
        if (!PrevalAltare.readingMode) {
            android.content.Intent intent = new android.content.Intent(this, AcostoCspwd.class);
            appUtils.openActivity(this, intent);
            appUtils.finishActivity(this);
            return;
        }
        // The ad helpers are process-wide singletons fetched through getInstance, and each is
        // fetched only once per activity instance.
        if (adHelper == null) {
            adHelper = AdManager.getInstance();
        }
        if (interstitialAds == null) {
            interstitialAds = InterstitialAds.getInstance();
        }
        if (bannerAds == null) {
            bannerAds = BannerAds.getInstance();
        }
        if (nativeAds == null) {
            nativeAds = NativeAds.getInstance();
        }
        setContentView(LayoutIds.verseActivity);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        rootLayout = (RelativeLayout) findViewById(ViewIds.root);
        adContainer = (FrameLayout) findViewById(ViewIds.adContainer);
        verseView = (AmonestDicie) findViewById(ViewIds.verse);
        titleView = (TextView) findViewById(ViewIds.reference);
        TextView versionView = (TextView) findViewById(ViewIds.packageName);
        android.widget.LinearLayout layoutControls = (android.widget.LinearLayout) findViewById(ViewIds.controls);
        if (layoutControls != null) {
            // The controls row gets left and right padding equal to the larger of the cutout and
            // system-bar insets, and bottom padding equal to the cutout alone; top padding is
            // kept. For example a cutout left of 0 and a bar left of 48 px gives 48 px.
            ViewCompat.setOnApplyWindowInsetsListener(layoutControls,
                    (v, insets) -> {
                        Insets cutout = insets.getInsets(
                                WindowInsetsCompat.Type.displayCutout());
                        Insets safe = insets.getInsets(
                                WindowInsetsCompat.Type.systemBars());
                        int leftInset = Math.max(
                                cutout.left, safe.left);
                        int rightInset = Math.max(
                                cutout.right, safe.right);
                        v.setPadding(leftInset,
                                v.getPaddingTop(),
                                rightInset,
                                cutout.bottom);
                        return insets;
                    });
        }
        adHelper.init(context, null, rootLayout,
                "AbrieVienen");
        verseView.setText("");
        titleView.setText("");
        versionView.setText("");
        versionView.setText(context.getPackageName());
        if (actionBar != null) {
            actionBar.hide();
        }
        if (analytics != null) {
            analytics.logScreen(this, "After");
        }
        // Both flags must be read before loadBanner and before any interstitial path checks them.
        premium = prefs.getBoolean("jextiendMenospr", false);
        noBanner = prefs.getBoolean("noBanner", false);
        adHelper.loadBanner(context, hostActivity, premium,
                adContainer);
        // The load is queued before restoredState is read from the saved bundle below. Both run
        // before the UI-thread result can be applied, because that result is posted to the main
        // thread, which is still busy in onCreate.
        backgroundExecutor.execute(() -> loadVerseInBackground(savedInstanceState));
        restoredState = false;
        if (savedInstanceState != null) {
            restoredState = savedInstanceState.getBoolean("cvotosAcongo",
                    false);
        }
        // Tapping the verse or the reference opens the chapter with the current fields. Those
        // fields are read at tap time, so a verse loaded later is used.
        verseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appUtils.openChapter(hostActivity, bookName,
                        chapterNumber, bookId,
                        verseNumber, chapterCount,
                        1, mode);
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appUtils.openChapter(hostActivity, bookName,
                        chapterNumber, bookId,
                        verseNumber, chapterCount,
                        1, mode);
            }
        });
        // In Daily mode, back first opens the main screen with the "After" tag and then finishes;
        // in any other mode it only finishes.
        OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mode != null && mode.equals("Daily")) {
                    appUtils.openMain(context, "After");
                }
                appUtils.finishActivity(AbrieVienen.this);
            }
        };
        getBackDispatcher().addCallback(this, backCallback);
    }

    /**
     * Shutting down the executor lets a queued lookup still finish, and the isFinishing or
     * isDestroyed checks in the apply methods then discard its result. Ads are destroyed only when
     * the activity is really finishing, not when it is recreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            backgroundExecutor.shutdown();
        }
        if (isFinishing() && adHelper != null) {
            adHelper.destroy(hostActivity, bannerAds,
                    nativeAds, adHelper);
        }
        if (adContainer != null && adRunnable != null) {
            adContainer.removeCallbacks(adRunnable);
        }
        if (rootLayout != null && textRunnable != null) {
            rootLayout.removeCallbacks(textRunnable);
        }
        adRunnable = null;
        textRunnable = null;
    }

    /**
     * Stops running animations, pauses ads and removes the posted size and ad tasks, so they do
     * not run while the screen is in the background.
     */
    @Override
    public void onPause() {
        if (rootLayout != null) {
            rootLayout.clearAnimation();
        }
        if (verseView != null) {
            verseView.clearAnimation();
        }
        if (adHelper != null) {
            adHelper.pause();
        }
        if (adContainer != null && adRunnable != null) {
            adContainer.removeCallbacks(adRunnable);
        }
        if (rootLayout != null && textRunnable != null) {
            rootLayout.removeCallbacks(textRunnable);
        }
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Ads resume before super.onResume, the mirror image of onPause, which pauses them before
     * super.onPause.
     */
    @Override
    public void onResume() {
        if (adHelper != null) {
            adHelper.resume(this);
        }
        super.onResume();
    }

    /**
     * Writes the keys that readBundle reads back. The "cvotosAcongo" flag set to true is what
     * onCreate turns into restoredState for a recreated screen.
     */
    @Override
    protected void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ChapQuant", chapterCount);
        outState.putString("v_text", verseText);
        outState.putString("b_name", bookName);
        outState.putInt("v_number", verseNumber);
        outState.putInt("c_number", chapterNumber);
        outState.putInt("b_id", bookId);
        outState.putInt("imgBg", bgImage);
        outState.putString("uvalenJuvqf", mode);
        outState.putBoolean("cvotosAcongo", true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
