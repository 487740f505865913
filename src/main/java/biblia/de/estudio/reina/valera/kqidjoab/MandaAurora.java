/*
 * Shows one verse on a styled card in a full-screen activity and shares the card as an image or as
 * text. On create, a single worker thread loads a verse, its book and a background drawable, then
 * posts back to the UI thread. There, restoreState picks the verse fields from the saved bundle,
 * the launch extras or the loaded verse, according to the cndgTrasp mode. loadVerseView then sizes
 * the text by the card's height, precomputes its layout on the worker and reveals the views. Share
 * buttons capture the card, ask for storage permission where needed and build a send intent on a
 * separate thread, while banner and interstitial ads are requested on layout, taps, foreground
 * return and interstitial readiness.
 */
package biblia.de.estudio.reina.valera.kqidjoab;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;
import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.text.PrecomputedTextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.request.ExplainScope;

import biblia.de.estudio.reina.valera.PosaroJerimot;
import biblia.de.estudio.reina.valera.PrevalAltare;
import biblia.de.estudio.reina.valera.uwdplatero.AmonestDicie;

import ads.AdLoader;
import ads.AdPresenter;
import ads.ConsentHelper;
import ads.InterstitialAdManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import w2.Anims;
import core.BaseActivity;
import w2.Drawables;
import w2.Ids;
import w2.Layouts;
import w2.Strings;

import model.BookInfo;
import models.Verse;

/**
 * Implements ReadyListener so onReady can show an interstitial once the ad manager finishes
 * loading, and AppStateListener so onForeground runs when the app returns; the second listener is
 * added in onResume and removed in onPause.
 */
public class MandaAurora extends BaseActivity implements InterstitialAdManager.ReadyListener, PrevalAltare.AppStateListener {

    /**
     * Static, so it is shared by every instance: filled by the first share's package query and
     * reused by all later shares, and never cleared in this class.
     */
    private static volatile List cachedShareTargets;
    /**
     * Null until the first check on Android 9 and lower; onWritePermissionGranted sets it to true,
     * so later shares skip asking.
     */
    private static volatile Boolean writePermissionGranted;
    /**
     * True when onCreate finds the flag that onSaveInstanceState writes; restoreState then reads
     * the Random-mode fields from the saved bundle, and restoreFromBundle clears it again.
     */
    private boolean restoredFromState;
    private AmonestDicie verseText;
    private TextView referenceText;
    private TextView appNameText;
    private ProgressBar progressBar;
    private Verse verse;
    private BookInfo book;
    private ConsentHelper consentHelper;
    private AdPresenter adPresenter;
    private InterstitialAdManager interstitialManager;
    private AdLoader adLoader;
    private AppCompatActivity activity;
    private String bookName;
    /**
     * Display reference such as "Salmos 23:1", built from bookName, chapterNumber and verseNumber;
     * shown on the card and passed to saveShareImage.
     */
    private String reference;
    private String shareFileName;
    /**
     * Verse text without the quotes that the card adds; used for the share text and the saved
     * state.
     */
    private String verseContent;
    /**
     * Value of the cndgTrasp extra, such as Random or Daily; decides where restoreState takes the
     * verse fields from, is passed to openChapter and is saved with the state.
     */
    private String mode;
    private int verseNumber;
    private int chapterNumber;
    private int bookId;
    private int chapterCount;
    private int backgroundIndex;
    /**
     * Reset to 15 on each loadVerseView call and replaced by the card-height level when the posted
     * runnable runs.
     */
    private int textSizeLevel;
    /**
     * Header colour read in onCreate; onResume recreates the activity when the stored colour no
     * longer matches it.
     */
    private int themeColor;
    private RelativeLayout verseCard;
    private LinearLayout verseContainer;
    private FrameLayout bannerContainer;
    /**
     * Kept so that a new post, onPause or onDestroy can remove the pending runnable before it
     * runs.
     */
    private Runnable textSizeUpdater;
    private Runnable bannerUpdater;
    /**
     * Gates whether updateVerseUi and loadVerseDetails replace the verse; set by the Random and
     * no-extras paths of restoreState and by setVerseArgs.
     */
    private boolean hasVerseData;
    private boolean noBanner;
    private boolean adsRemoved;
    /**
     * Counts storage denials for this instance only, so a recreated screen starts again at 0.
     */
    private int permissionAttempts = 0;
    /**
     * One worker thread, so database loads and text precomputation run one at a time in submit
     * order. onDestroy shuts it down, and each submit checks isShutdown first because execute
     * would otherwise throw RejectedExecutionException.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Called on the UI thread by applyLoadedVerse with the quoted verse text. Both runnables are
     * posted rather than run at once, so the container and card heights are read when the queued
     * message runs rather than during setup. An earlier post of the same runnable is removed
     * first, so repeated calls leave one pending update of each kind.
     */
    private void loadVerseView(String text, Drawable bgDrawable) {

        // --- Banner ---
        if (bannerContainer == null) {
            // Looked up again only if the lookup in onCreate left it null.
            bannerContainer = findViewById(Ids.bannerContainer);
        }

        this.textSizeLevel = 15;

        //*** Ads ***
        if (bannerContainer != null) {
            bannerContainer.removeCallbacks(bannerUpdater);
            bannerUpdater = new Runnable() {
                @Override
                public void run() {
                    // The banner height in dp is stored in the shared PrevalAltare.ttsMode field
                    // before any ad is requested.
                    int bannerHeight = appUtils.pxToDp(context, bannerContainer.getHeight());
                    PrevalAltare.ttsMode = bannerHeight;
                    if (deviceUtils.isOnline(context) && !noBanner && !adsRemoved) {
                        // Passes false here, where onReady, onForeground and the new-verse tap
                        // pass true; the ad is skipped when offline, when banners are off or when
                        // ads were removed.
                        adPresenter.showAd(context.getApplicationContext(), activity, false, bannerContainer, consentHelper, interstitialManager, adLoader);
                    }
                }
            };
            bannerContainer.post(bannerUpdater);
        }

        // Execute calculations in background
        if (verseCard != null) {
            verseCard.removeCallbacks(textSizeUpdater);
            textSizeUpdater = new Runnable() {
                @Override
                public void run() {
                    // Card height in dp picks a size level, which fitTextSize turns into sp
                    // together with the text. For example, 500 dp gives level 15 and 1200 dp gives
                    // 55. The levels never fall as the card grows.
                    int heightDp = appUtils.pxToDp(context, verseCard.getHeight());

                    if (heightDp <= 100) {
                        textSizeLevel = 1;
                    } else if (heightDp <= 130) {
                        textSizeLevel = 2;
                    } else if (heightDp <= 180) {
                        textSizeLevel = 2;
                    } else if (heightDp <= 210) {
                        textSizeLevel = 2;
                    } else if (heightDp <= 240) {
                        textSizeLevel = 3;
                    } else if (heightDp <= 270) {
                        textSizeLevel = 4;
                    } else if (heightDp <= 300) {
                        textSizeLevel = 5;
                    } else if (heightDp <= 330) {
                        textSizeLevel = 6;
                    } else if (heightDp <= 360) {
                        textSizeLevel = 7;
                    } else if (heightDp <= 390) {
                        textSizeLevel = 8;
                    } else if (heightDp <= 420) {
                        textSizeLevel = 9;
                    } else if (heightDp <= 450) {
                        textSizeLevel = 11;
                    } else if (heightDp <= 480) {
                        textSizeLevel = 13;
                    } else if (heightDp <= 510) {
                        textSizeLevel = 15;
                    } else if (heightDp <= 540) {
                        textSizeLevel = 18;
                    } else if (heightDp <= 570) {
                        textSizeLevel = 21;
                    } else if (heightDp <= 600) {
                        textSizeLevel = 24;
                    } else if (heightDp <= 630) {
                        textSizeLevel = 27;
                    } else if (heightDp <= 660) {
                        textSizeLevel = 30;
                    } else if (heightDp <= 690) {
                        textSizeLevel = 33;
                    } else if (heightDp <= 720) {
                        textSizeLevel = 37;
                    } else if (heightDp <= 750) {
                        textSizeLevel = 41;
                    } else if (heightDp <= 780) {
                        textSizeLevel = 45;
                    } else if (heightDp <= 810) {
                        textSizeLevel = 49;
                    } else if (heightDp <= 850) {
                        textSizeLevel = 50;
                    } else if (heightDp <= 900) {
                        textSizeLevel = 51;
                    } else if (heightDp <= 950) {
                        textSizeLevel = 52;
                    } else if (heightDp <= 1000) {
                        textSizeLevel = 53;
                    } else if (heightDp <= 1100) {
                        textSizeLevel = 54;
                    } else {
                        textSizeLevel = 55;
                    }

                    // The size is set before the metrics are read below, so the precomputed text
                    // is built for the new size.
                    verseText.setTextSize(TypedValue.COMPLEX_UNIT_SP, deviceUtils.fitTextSize(textSizeLevel, text));

                    // setPrecomputedText rejects text whose params differ from the view's, so
                    // nothing may change the view's text size or typeface between here and the UI
                    // callback.
                    PrecomputedTextCompat.Params style = TextViewCompat.getTextMetricsParams(verseText);

                    // Local copies freeze the text and reference for this run, so a later change
                    // to the reference field does not alter what this callback shows.
                    String vText = text;
                    String refText = reference;

                    // Precompute the text layout off the UI thread
                    if (backgroundExecutor.isShutdown()) return;
                    // PrecomputedTextCompat.create does the costly measuring on the worker thread;
                    // only the finished result is handed back to the UI thread.
                    backgroundExecutor.execute(() -> {

                        final PrecomputedTextCompat precomputedText = PrecomputedTextCompat.create(vText, style);

                        runOnUiThread(() -> {
                            // The worker may finish after the screen has closed, and the callback
                            // then drops its result instead of touching the views.
                            if (isFinishing() || isDestroyed()) return;

                            if (verseCard != null) {
                                // Background and text are applied in the same callback, so the
                                // card's image and words change together.
                                verseCard.setBackground(bgDrawable);
                            }

                            TextViewCompat.setPrecomputedText(verseText, precomputedText);

                            // The appear animation runs only when PrevalAltare.gdprApplies is
                            // false; the same flag gates the card animation in updateVerseUi.
                            if (!PrevalAltare.gdprApplies) {
                                Animation m = AnimationUtils.loadAnimation(context, Anims.verseAppear);
                                verseText.startAnimation(m);
                            }

                            if (referenceText != null) referenceText.setText(refText);

                            // Swaps the spinner for the verse views once the text is in place; the
                            // null checks let the step go on when a layout lacks one of these
                            // views.
                            if (progressBar != null) progressBar.setVisibility(View.GONE);
                            if (verseText != null) verseText.setVisibility(View.VISIBLE);
                            if (verseContainer != null) verseContainer.setVisibility(View.VISIBLE);
                            if (appNameText != null) appNameText.setVisibility(View.VISIBLE);
                            if (referenceText != null) referenceText.setVisibility(View.VISIBLE);
                        });
                    });
                }
            };
            verseCard.post(textSizeUpdater);
        }
    }

    /**
     * Returns null when there is no bitmap, and otherwise whatever saveShareImage returns;
     * shareImage falls back to a plain-text share on null. The image name comes from
     * shareFileName, set in applyLoadedVerse.
     */
    private Uri buildShareUri(Bitmap bitmap, boolean writeGranted) {
        Uri shareUri = null;

        if (bitmap != null) {
            shareUri = imageUtils.saveShareImage(context, bitmap, writeGranted, reference, verseContent, shareFileName, "");
        }

        return shareUri;
    }

    @Override
    public void onReady() {
        // Called by InterstitialAdManager once an ad is ready; the guard skips the ad when the
        // screen is closing or has no banner container.
        if (isFinishing() || isDestroyed() || bannerContainer == null) return;
        adPresenter.showAd(context.getApplicationContext(), activity, true, bannerContainer, consentHelper, interstitialManager, adLoader);

    }

    /**
     * Makes the same ad request as onReady, without the banner container check.
     */
    private void showInterstitial() {
        if (isFinishing() || isDestroyed()) return;
        adPresenter.showAd(context.getApplicationContext(), activity, true, bannerContainer, consentHelper, interstitialManager, adLoader);

    }

    /**
     * PermissionX result callback; the request code, bound in requestWritePermission, tells which
     * share to repeat.
     */
    private void onPermissionResult(int requestCode, boolean isGranted, List grantedPermissions, List deniedPermissions) {
        if (isGranted) {
            onWritePermissionGranted(requestCode);
        } else {
            onWritePermissionDenied(requestCode);
        }
    }

    /**
     * Lets PermissionX show its reason dialog for the denied permission, using this app's own
     * texts, before it asks again.
     */
    private void showPermissionRationale(ExplainScope rationale, List deniedPermissions) {
        rationale.showRequestReasonDialog(
                deniedPermissions,
                getString(Strings.permissionRationale),
                getString(Strings.permissionAccept),
                getString(Strings.permissionDecline)
        );
    }

    /**
     * Runs on the UI thread, posted by shareImage. When no app can take the chooser intent, the
     * exception is logged to Crashlytics and nothing is shown.
     */
    private void startShareChooser(Intent intent, String title) {
        if (isFinishing() || isDestroyed()) return;
        try {
            startActivity(Intent.createChooser(intent, title));
        } catch (ActivityNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Runs on a plain thread started by shareViaTarget. It builds one ACTION_SEND intent, pins it
     * to the target's app when that app is installed, attaches the saved image when possible and
     * hands the intent to the chooser on the UI thread. The bitmap is recycled at the end, after
     * buildShareUri has returned, so the caller must not use it afterwards.
     */
    private void shareImage(String target, Bitmap bitmap, boolean writeGranted) {
        final Intent shareIntent;
        String replyText = appUtils.buildShareText(context,
                "Other",
                bookName,
                String.valueOf(chapterNumber),
                String.valueOf(verseNumber),
                verseContent
        );
        // Starts as an image share with a subject and text; the steps below may switch it to
        // text/plain.
        Intent shareIntent1 = new Intent(Intent.ACTION_SEND);
        shareIntent1.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(Strings.shareSubject));
        shareIntent1.putExtra(Intent.EXTRA_TEXT, replyText);
        shareIntent1.setType("image/jpeg");

        switch (target) {

            case "fb":

                // The Facebook packages are tried in a fixed order and the first installed one
                // wins; for example, with only com.facebook.lite present the intent goes there. If
                // none matches, no package is set and the chooser lists any app.
                if (deviceUtils.hasFacebook(context)) {
                    if (analytics != null) {
                        analytics.logEvent("After", "Share image", "Facebook");
                    }

                    if (deviceUtils.isAppInstalled(context, "com.facebook.katana")) {
                        shareIntent1.setPackage("com.facebook.katana");
                    } else if (deviceUtils.isAppInstalled(context, "com.facebook.orca")) {
                        shareIntent1.setPackage("com.facebook.orca");
                    } else if (deviceUtils.isAppInstalled(context, "com.facebook.android")) {
                        shareIntent1.setPackage("com.facebook.android");
                    } else if (deviceUtils.isAppInstalled(context, "com.facebook.lite")) {
                        shareIntent1.setPackage("com.facebook.lite");
                    }

                }
                break;

            // No package is set, so any app that accepts the intent may appear.
            case "all":
                break;

            case "ig":
                if (deviceUtils.hasInstagram(context)) {
                    try {
                        if (analytics != null) {
                            analytics.logEvent("After", "Share image", "Instagram");
                        }

                        shareIntent1.setPackage("com.instagram.android");
                    } catch (android.content.ActivityNotFoundException ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
                break;

            case "wp":
                if (deviceUtils.hasWhatsapp(context)) {
                    try {
                        if (analytics != null) {
                            analytics.logEvent("After", "Share image", "Whatsapp");
                        }

                        shareIntent1.setPackage("com.whatsapp");
                    } catch (android.content.ActivityNotFoundException ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
                break;
        }

        shareIntent = shareIntent1;

        String res = context.getResources().getString(Strings.shareChooserTitle);
        // The query runs once per process, with whatever intent the first share built; later
        // shares reuse that list whatever their target.
        if (cachedShareTargets == null) {
            cachedShareTargets = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        }
        // An empty list clears the package and sends text only.
        boolean size = !cachedShareTargets.isEmpty();
        if (size) {
            Uri uri = buildShareUri(bitmap, writeGranted);
            // The image extra is added only when saving produced a Uri; otherwise the share stays
            // text/plain with the same text extra.
            if (uri != null) {
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                shareIntent.setType("text/plain");

            }
        } else {
            shareIntent.setPackage(null);
            shareIntent.setType("text/plain");
        }

        // The chooser is started from the UI thread because this method runs on a worker thread.
        runOnUiThread(() -> startShareChooser(shareIntent, res));

        // Frees the pixels once any image file has been written; a null or already recycled bitmap
        // is left alone.
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    /**
     * UI-thread end of loadVerseInBackground. It stores the loaded verse and book and lets
     * restoreState choose the final field values. It then derives the share file name and the
     * reference from those fields and starts loadVerseView.
     */
    private void applyLoadedVerse(Verse verseR, BookInfo bookR, Bundle savedInstanceState, Drawable background) {
        if (isFinishing() || isDestroyed()) return;

        this.verse = verseR;
        this.book = bookR;

        // Apply intent extras. Opened without any, the screen shows a random verse, as in "Random".
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : getIntent().putExtra("cndgTrasp", "Random").getExtras();
        if (extras != null || savedInstanceState != null) {
            restoreState(extras, savedInstanceState);
        }

        // The numbers are appended as text with no separator: book 43, chapter 3 and verse 16 give
        // the package name followed by "_43316".
        this.shareFileName = getPackageName() + "_" + bookId + chapterNumber + verseNumber;

        // The card shows the verse in double quotes, while verseContent itself stays unquoted for
        // sharing.
        String shareText = "\"" + verseContent + "\"";
        this.reference = bookName + " " + chapterNumber + ":" + verseNumber;

        loadVerseView(shareText, background);
    }

    /**
     * Runs on backgroundExecutor, submitted from onCreate. Each database and drawable call happens
     * on the worker thread, and only the final apply is posted to the UI thread.
     */
    private void loadVerseInBackground(Bundle savedInstanceState) {
        if (context == null) return;

        // Get verse data first
        final Verse verseR = database.getVerse(context, null, null, false);

        // Then get book info using verse data
        final BookInfo bookR = verseR != null ? database.getBook(context, verseR.getBookId()) : null;

        // Then get background resources. A recreated screen keeps its saved background, and a
        // launch may name one, as restoreState then reads them.
        Bundle chosen = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        // An imgBg key missing from the chosen bundle falls back to a random index.
        this.backgroundIndex = chosen != null ? chosen.getInt("imgBg", imageUtils.randomBackground(context)) : imageUtils.randomBackground(context);
        final Drawable background = imageUtils.backgroundDrawable(context, backgroundIndex);

        // Finally update UI
        runOnUiThread(() -> applyLoadedVerse(verseR, bookR, savedInstanceState, background));
    }

    /**
     * UI-thread end of loadVerseDetails. The background always changes. The verse fields and texts
     * are replaced only when hasVerseData is set and a verse was found, and they are then set
     * directly rather than through the precomputed path.
     */
    private void updateVerseUi(Drawable bgDrawable, Verse verseR, BookInfo bookR, String text, int number, int chapter, String bookTitle, int id, int chapterQuant) {
        if (isFinishing() || isDestroyed() || context == null) return;

        if (verseCard != null && bgDrawable != null) {
            verseCard.setBackground(bgDrawable);
        }

        if (hasVerseData && verseR != null) {
            this.verse = verseR;
            this.book = bookR;
            this.verseContent = text;
            this.verseNumber = number;
            this.chapterNumber = chapter;
            this.bookName = bookTitle;
            this.bookId = id;
            this.chapterCount = chapterQuant;
            // Recomputed so that taps and shares use the new verse's reference.
            this.reference = bookName + " " + chapterNumber + ":" + verseNumber;
            this.referenceText.setText(reference);
            this.verseText.setText(verseContent);
        }

        if (!PrevalAltare.gdprApplies) {
            Animation m;
            m = AnimationUtils.loadAnimation(context, Anims.verseAppear);
            verseCard.startAnimation(m);
        }
    }

    /**
     * Runs on backgroundExecutor when the new-verse button is tapped. All values go into final
     * locals so the UI-thread lambda can capture them. When hasVerseData is false or no verse is
     * found, they stay null or zero and updateVerseUi changes only the background.
     */
    private void loadVerseDetails() {

        // Get background resources
        this.backgroundIndex = imageUtils.randomBackground(context);
        final Drawable background = imageUtils.backgroundDrawable(context, backgroundIndex);

        final Verse verseR;
        final BookInfo bookR;
        final String text;
        final int number;
        final int chapter;
        final String bookTitle;
        final int id;
        final int chapterQuant;

        // Get verse data based on mode
        if (hasVerseData && database != null) {
            verseR = database.getVerse(context, null, null, false);
            if (verseR != null) {
                bookR = database.getBook(context, verseR.getBookId());
                text = verseR.getText();
                number = verseR.getNumber();
                chapter = verseR.getChapter();

                if (bookR != null) {
                    bookTitle = bookR.getName();
                    id = bookR.getId();
                    // The chapter count is looked up only when the book was found; otherwise the
                    // id and the count stay 0.
                    chapterQuant = database.getChapterCount(context, id);
                } else {
                    bookTitle = null;
                    id = 0;
                    chapterQuant = 0;
                }
            } else {
                bookR = null;
                text = null;
                number = 0;
                chapter = 0;
                bookTitle = null;
                id = 0;
                chapterQuant = 0;
            }
        } else {
            verseR = null;
            bookR = null;
            text = null;
            number = 0;
            chapter = 0;
            bookTitle = null;
            id = 0;
            chapterQuant = 0;
        }

        // Update UI on main thread
        runOnUiThread(() -> updateVerseUi(background, verseR, bookR, text, number, chapter, bookTitle, id, chapterQuant));
    }

    /**
     * UI-thread end of loadDefaultVerse. It only stores the values and picks a new random
     * background index; the views are not updated here.
     */
    private void setVerseArgs(Verse verseR,
                              BookInfo bookR,
                              String text,
                              int number,
                              int chapter,
                              String bookTitle,
                              int id,
                              int chapterQuant) {

        if (context == null || isFinishing() || isDestroyed()) return;

        // Assign already-loaded values (NO DB here)
        this.verse = verseR;
        this.book = bookR;

        this.verseContent = text;
        this.verseNumber = number;
        this.chapterNumber = chapter;
        this.bookName = bookTitle;
        this.bookId = id;
        this.chapterCount = chapterQuant;

        // Marks that a verse is now held, so a later new-verse tap loads a fresh one.
        hasVerseData = true;

        this.backgroundIndex = imageUtils.randomBackground(context);
    }

    /**
     * Runs on backgroundExecutor when restoreState finds no extras, no saved state and no loaded
     * verse. Each value falls back to null or 0 when the verse or the book is missing.
     */
    private void loadDefaultVerse() {
        if (context == null) return;

        final Verse verseR = database.getVerse(context, null, null, false);
        final BookInfo bookR = verseR != null ? database.getBook(context, verseR.getBookId()) : null;
        final String text = verseR != null ? verseR.getText() : null;
        final int number = verseR != null ? verseR.getNumber() : 0;
        final int chapter = verseR != null ? verseR.getChapter() : 0;
        final String bookTitle = bookR != null ? bookR.getName() : null;
        final int id = bookR != null ? bookR.getId() : 0;
        final int chapterQuant = bookR != null ? database.getChapterCount(context, id) : 0;

        runOnUiThread(() -> setVerseArgs(verseR, bookR, text, number, chapter, bookTitle, id, chapterQuant));
    }

    /**
     * Asks PermissionX for storage write access. A refusal can first bring up the reason dialog,
     * and the final outcome comes back through onPermissionResult with the same request code.
     */
    private void requestWritePermission(final int sharedPermissionRequestCode, AppCompatActivity requester) {
        PermissionX.init(requester)
                .permissions(WRITE_EXTERNAL_STORAGE)
                .onExplainRequestReason((rationale, deniedPermissions) -> showPermissionRationale(rationale, deniedPermissions))
                .request((isGranted, granted, denied) -> onPermissionResult(sharedPermissionRequestCode, isGranted, granted, denied));
    }

    /**
     * Every share button starts here with writeGranted true; the permission callbacks call it
     * again with the outcome.
     */
    private void shareViaTarget(View view, boolean writeGranted, String target) {
        // The storage permission is checked only on Android 9 (API 28) and lower, and not for the
        // retry without storage after a denial. The result is cached in the static field for later
        // shares.
        if (writeGranted && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (writePermissionGranted == null) {
                writePermissionGranted = PermissionX.isGranted(context, WRITE_EXTERNAL_STORAGE);
            }

            if (!writePermissionGranted) {
                // Each target has its own code so that the callback can repeat the same share: all
                // 12, fb 13, wp 14 and ig 15; any other target also uses 12.
                final int requestCode;
                switch (target) {
                    case "fb":
                        requestCode = 13;
                        break;
                    case "ig":
                        requestCode = 15;
                        break;
                    case "wp":
                        requestCode = 14;
                        break;
                    default:
                        requestCode = 12;
                        break;
                }
                // Returns without sharing; the share starts again from onWritePermissionGranted or
                // onWritePermissionDenied.
                requestWritePermission(requestCode, MandaAurora.this);
                return;
            }
        }

        // The card is captured on the calling thread before the work moves off it; shareImage
        // later recycles this bitmap.
        Bitmap bitmap = imageUtils.captureView(view);
        final String targetFinal = target;
        final boolean writeGrantedFinal = writeGranted;

        // Each share gets a new thread rather than backgroundExecutor, so it is not queued behind
        // verse loading.
        new Thread(() -> shareImage(targetFinal, bitmap, writeGrantedFinal)).start();
    }

    /**
     * Reads the keys that onSaveInstanceState writes. Missing numbers default to 1, the background
     * to 0 and strings to empty. Clearing restoredFromState marks the saved bundle as used.
     */
    private void restoreFromBundle(Bundle savedInstanceState) {

        this.verseContent = savedInstanceState.getString("v_text", "");
        this.bookName = savedInstanceState.getString("b_name", "");
        this.verseNumber = savedInstanceState.getInt("v_number", 1);
        this.chapterNumber = savedInstanceState.getInt("c_number", 1);
        this.bookId = savedInstanceState.getInt("b_id", 1);
        this.chapterCount = savedInstanceState.getInt("ChapQuant", 1);
        this.backgroundIndex = savedInstanceState.getInt("imgBg", 0);
        this.mode = savedInstanceState.getString("cndgTrasp", "");
        this.restoredFromState = false;
    }

    // --- Restore state safely ---
    private void restoreState(Bundle extras, Bundle savedInstanceState) {
        if (extras != null) {
            // A missing key gives an empty mode, which falls into the final else branch and is
            // treated like Daily.
            mode = extras.getString("cndgTrasp", "");

            // Only Daily sets PrevalAltare.elnathMode; nothing here resets it for other modes.
            if (mode != null && mode.equals("Daily")) {
                PrevalAltare.elnathMode = true;
            }

            // A recreated Random screen keeps the verse it showed, read back from the saved
            // bundle, instead of the one just loaded.
            if (this.mode != null && this.mode.equals("Random") && restoredFromState && savedInstanceState != null) {
                hasVerseData = true;
                restoreFromBundle(savedInstanceState);

                PrevalAltare.selectedLanguage = "Random";

                return;
            } else if (this.mode != null && this.mode.equals("Random")) {
                PrevalAltare.selectedLanguage = "Random";
                hasVerseData = true;

                if (this.verse != null && this.book != null) {
                    this.verseContent = verse.getText();
                    this.bookName = book.getName();
                    this.verseNumber = verse.getNumber();
                    this.chapterNumber = verse.getChapter();
                    this.bookId = book.getId();
                    this.chapterCount = database.getChapterCount(context, bookId);
                    // A zero index is replaced with a random one.
                    if (backgroundIndex == 0) {
                        backgroundIndex = imageUtils.randomBackground(context);
                    }
                }
            } else {
                // Any other mode, such as Daily: the new-verse button switches to the daily icon
                // and label, and the verse fields come from the launch extras, with numeric
                // defaults of 1.
                PrevalAltare.selectedLanguage = "Daily";
                ImageView newVerseIcon = findViewById(Ids.newVerseIcon);
                TextView newVerseText = findViewById(Ids.newVerseText);

                newVerseIcon.setImageResource(Drawables.dailyVerseIcon);
                newVerseText.setText(Strings.dailyVerseLabel);
                this.verseContent = extras.getString("v_text", "");
                this.bookName = extras.getString("b_name", "");
                this.verseNumber = extras.getInt("v_number", 1);
                this.chapterNumber = extras.getInt("c_number", 1);
                this.bookId = extras.getInt("b_id", 1);
                this.chapterCount = extras.getInt("ChapQuant", 1);
                // A saved background wins over the launch one, so a recreated screen keeps the
                // same image.
                if (savedInstanceState != null) {
                    this.backgroundIndex = savedInstanceState.getInt("imgBg", imageUtils.randomBackground(context));
                } else {

                    this.backgroundIndex = extras.getInt("imgBg", imageUtils.randomBackground(context));
                }

                return;
            }
        } else {
            // No extras: saved state is restored if present, else an already loaded verse is kept,
            // else a default verse is loaded on the worker thread.
            if (savedInstanceState != null) {
                restoreFromBundle(savedInstanceState);
            } else if (this.verse != null) {
                hasVerseData = true;
            } else {
                if (!backgroundExecutor.isShutdown()) {
                    backgroundExecutor.execute(() -> loadDefaultVerse());
                }

            }
        }
    }

    /**
     * Without PrevalAltare.readingMode set, hands over to SempitOfrece and closes. Otherwise it
     * binds views and ads, starts the background verse load and wires taps, back handling and ad
     * readiness.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;

        supportRequestWindowFeature(1);

        // Content is drawn behind the system bars, which are then hidden; the insets listener on
        // the ad bar below keeps it clear of the navigation bar and cutouts.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        {
            // Get both the window and the window root view.
            Window mWindow = getWindow();
            View mDecorView = mWindow.getDecorView();

            WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(mWindow, mDecorView);

            insetsController.hide(WindowInsetsCompat.Type.systemBars());

            insetsController.setAppearanceLightStatusBars(false);
        }

        activity = this;

        if (!PrevalAltare.readingMode) {

            Intent in = new Intent(this, SempitOfrece.class);

            appUtils.launchActivity(this, in);
            appUtils.closeActivity(this);
            return;
        } else {

            if (consentHelper == null) {
                consentHelper = ConsentHelper.getInstance();
            }

            if (adPresenter == null) {
                adPresenter = AdPresenter.getInstance();
            }

            if (interstitialManager == null) {
                interstitialManager = InterstitialAdManager.getInstance();
            }

            if (adLoader == null) {
                adLoader = AdLoader.getInstance();
            }

            setContentView(Layouts.activityVerse);

            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

            progressBar = findViewById(Ids.progressBar);
            verseContainer = findViewById(Ids.verseContainer);
            verseCard = findViewById(Ids.verseCard);

            bannerContainer = findViewById(Ids.bannerContainer);
            verseText = findViewById(Ids.verseText);
            referenceText = findViewById(Ids.referenceText);
            appNameText = findViewById(Ids.appNameText);

            Typeface typeFace = appUtils.getVerseTypeface(this);

            verseText.setTypeface(typeFace, Typeface.BOLD);
            referenceText.setTypeface(typeFace, Typeface.BOLD_ITALIC);

            LinearLayout adContainer = findViewById(Ids.adBar);
            View headerBar = findViewById(Ids.headerBar);
            themeColor = appUtils.readColor(context, "htocanNaciese");
            if (headerBar != null) {
                headerBar.setBackgroundColor(themeColor);
            }

            if (adContainer != null) {
                // Pads the ad bar on each side by the larger of the system-bar and cutout insets
                // and at the bottom by the system-bar inset, keeping its top padding. For example,
                // left insets of 0 and 88 px give 88 px. The insets are returned unconsumed, so
                // child views still receive them.
                ViewCompat.setOnApplyWindowInsetsListener(adContainer, (v, insets) -> {
                    Insets nav = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());

                    int left = Math.max(nav.left, cutout.left);
                    int right = Math.max(nav.right, cutout.right);

                    v.setPadding(
                            left,
                            v.getPaddingTop(),
                            right,
                            nav.bottom
                    );

                    return insets;
                });
            }

            consentHelper.setup(context, null, verseCard, "MandaAurora");

            // The texts start empty and are filled when the background load finishes; appNameText
            // shows the package name.
            if (verseText != null)
                verseText.setText("");

            if (referenceText != null)
                referenceText.setText("");

            if (appNameText != null)
                appNameText.setText(context.getPackageName());

            if (actionBar != null)
                actionBar.hide();

            if (analytics != null) {
                analytics.logScreen(this, "After");
            }

            // yaquiPensaba holds whether ads were removed, and noBanner whether banners are off;
            // the banner, tap and foreground ad requests check both.
            adsRemoved = prefs.getBoolean("yaquiPensaba", false);
            noBanner = prefs.getBoolean("noBanner", false);

            consentHelper.loadBanner(context, activity, adsRemoved, bannerContainer);

            if (!backgroundExecutor.isShutdown()) {
                backgroundExecutor.execute(() -> loadVerseInBackground(savedInstanceState));

                // Set before the posted applyLoadedVerse can run, because that post only runs once
                // onCreate has returned, so restoreState sees the right flag.
                restoredFromState = false;
                if (savedInstanceState != null) {
                    restoredFromState = savedInstanceState.getBoolean("censeneTornare", false);
                }

                // The verse and its reference both open the chapter at the current fields, so they
                // follow whichever verse was stored last.
                verseText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        appUtils.openChapter(activity, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1, mode);
                    }
                });

                referenceText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        appUtils.openChapter(activity, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1, mode);
                    }
                });

                // Vuelta atras
                OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // Daily mode reports the exit through onDailyExit before closing.
                        if (mode != null && mode.equals("Daily")) {
                            appUtils.onDailyExit(context, "After");
                        }

                        appUtils.closeActivity(MandaAurora.this);
                    }

                };
                getOnBackPressedDispatcher().addCallback(this, backCallback);
                // If the interstitial is not ready yet, onReady is called later; onDestroy removes
                // the listener.
                if (!InterstitialAdManager.ready.get()) {
                    InterstitialAdManager.addReadyListener(this);
                }
            }

        }
    }

    /**
     * Shutting the executor lets queued tasks finish but refuses new ones, and their UI callbacks
     * check isFinishing and isDestroyed. The ad helpers are released only when the activity is
     * finishing, not when it is destroyed to be recreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        InterstitialAdManager.removeReadyListener(this);

        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            backgroundExecutor.shutdown();
        }

        if (isFinishing() && consentHelper != null) {
            consentHelper.release(activity, interstitialManager, adLoader, consentHelper);
        }

        // Remove all callbacks
        if (bannerContainer != null && bannerUpdater != null) {
            bannerContainer.removeCallbacks(bannerUpdater);
        }
        if (verseCard != null && textSizeUpdater != null) {
            verseCard.removeCallbacks(textSizeUpdater);
        }

        textSizeUpdater = null;
        bannerUpdater = null;
    }

    /**
     * Stops animations and any pending size and banner updates while the screen is hidden, and
     * stops foreground callbacks until onResume registers again.
     */
    @Override
    public void onPause() {
        if (verseCard != null) verseCard.clearAnimation();
        if (verseText != null) verseText.clearAnimation();

        if (consentHelper != null) consentHelper.pause();

        // Cancel pending callbacks
        if (bannerContainer != null && bannerUpdater != null) {
            bannerContainer.removeCallbacks(bannerUpdater);
        }
        if (verseCard != null && textSizeUpdater != null) {
            verseCard.removeCallbacks(textSizeUpdater);
        }
        PrevalAltare.removeListener(this);
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();

    }

    @Override
    public void onResume() {
        if (consentHelper != null) consentHelper.resume(this);

        PrevalAltare.addListener(this);
        // A changed stored colour recreates the screen, and onSaveInstanceState carries the verse
        // across the recreation.
        if (appUtils.readColor(this, "htocanNaciese") != themeColor) {
            this.recreate();
        }
        super.onResume();

    }

    /**
     * The keys match restoreFromBundle and restoreState; censeneTornare marks the bundle as
     * written here, which onCreate turns into restoredFromState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ChapQuant", chapterCount);
        outState.putString("v_text", verseContent);
        outState.putString("b_name", bookName);
        outState.putInt("v_number", verseNumber);
        outState.putInt("c_number", chapterNumber);
        outState.putInt("b_id", bookId);
        outState.putInt("imgBg", backgroundIndex);
        outState.putString("cndgTrasp", mode);
        outState.putBoolean("censeneTornare", true);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Click handler for the screen's buttons; each button has a portrait id and a Land id. Every
     * tap first loads the banner again.
     */
    public void opradoNemh(View v) {
        if (bannerContainer == null) {
            bannerContainer = findViewById(Ids.bannerContainer);
        }
        consentHelper.loadBanner(context, activity, adsRemoved, bannerContainer);
        int id = v.getId();

        // Aquí estudiamos las opciones del botón pul
        if (id == Ids.shareAll || id == Ids.shareAllLand) {
            // Share buttons pass writeGranted true, so shareViaTarget checks storage permission
            // first where needed.
            shareViaTarget(verseCard, true, "all");
        } else if ((id == Ids.shareFacebook) || (id == Ids.shareFacebookLand)) {

            // gestión del botón compartir lectura
            shareViaTarget(verseCard, true, "fb");

        } else if ((id == Ids.shareWhatsapp) || (id == Ids.shareWhatsappLand)) {

            shareViaTarget(verseCard, true, "wp");
        } else if (id == Ids.shareInstagram || id == Ids.shareInstagramLand) {
            shareViaTarget(verseCard, true, "ig");

        } else if (id == Ids.openPosaro || id == Ids.openPosaroLand) {
            Intent in = new Intent(this, PosaroJerimot.class);
            appUtils.launchActivity(this, in);

        } else if (id == Ids.newVerseText || id == Ids.newVerseIcon) {

            // The new verse loads on the worker thread while the ad logic below runs.
            if (context != null && backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
                backgroundExecutor.execute(() -> loadVerseDetails());
            }

            // The shared counter counts new-verse taps and feeds the frequency check below.
            PrevalAltare.startCounter.incrementAndGet();
            // With PrevalAltare.shareEnabled set, each tap shows an ad when online and when
            // banners and ads are allowed.
            if (PrevalAltare.shareEnabled) {
                if (deviceUtils.isOnline(context) && (!noBanner) && (!adsRemoved)) {
                    adPresenter.showAd(context.getApplicationContext(), activity, true, bannerContainer, consentHelper, interstitialManager, adLoader);
                    return;
                }
            } else {

                // comprobar si llega la hora para hacer publicidad
                if ((PrevalAltare.startCounter.get() % prefs.getInt("ncampinFalto", appUtils.parseIntOr(context.getResources().getString(Strings.adFrequencyDefault), 5))) == 0
                        || !appUtils.isRecent(1, PrevalAltare.lastResumeTime)) {
                    if (deviceUtils.isOnline(context) && (!noBanner) && (!adsRemoved)) {
                        adPresenter.showAd(context.getApplicationContext(), activity, true, bannerContainer, consentHelper, interstitialManager, adLoader);
                        return;
                    }
                    // When offline, the banner container is emptied instead of showing an ad.
                    if (!deviceUtils.isOnline(context)) {
                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            if (bannerContainer != null) {
                                bannerContainer.removeAllViews();
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Called when the app returns to the foreground while this screen is resumed. A ready
     * interstitial is shown at once; otherwise onReady shows it when loading completes.
     */
    @Override
    public void onForeground() {
        if (isFinishing() || isDestroyed()) return;
        if (bannerContainer == null || noBanner || adsRemoved) return;

        if (InterstitialAdManager.ready.get()) {
            adPresenter.showAd(context.getApplicationContext(), activity, true, bannerContainer, consentHelper, interstitialManager, adLoader);
        } else {
            InterstitialAdManager.addReadyListener(this);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        appUtils.closeActivity(this);
        return true;
    }

    /**
     * The first two denials retry the share without storage access, which asks for no permission.
     * The third denial ends with a toast.
     */
    public void onWritePermissionDenied(int requestCode) {
        analytics.logEvent("Permission", "Write external", "No");
        ++permissionAttempts;
        if (permissionAttempts < 3) {
            // Maps the request code back to its target; an unknown code shares nothing but still
            // counts as an attempt.
            switch (requestCode) {
                case 12:
                    shareViaTarget(verseCard, false, "all");
                    break;
                case 13:
                    shareViaTarget(verseCard, false, "fb");
                    break;
                case 14:
                    shareViaTarget(verseCard, false, "wp");
                    break;
                case 15:
                    shareViaTarget(verseCard, false, "ig");
                    break;
            }
            return;
        }
        appUtils.showToast(context, context.getString(Strings.permissionDeniedMessage), Toast.LENGTH_LONG, Gravity.CENTER);
    }

    public void onWritePermissionGranted(int requestCode) {

        // Caching true lets the repeated share below pass the check instead of asking again.
        writePermissionGranted = true;
        analytics.logEvent("Permission", "Write external", "Yes");
        // Repeats the share the request was made for, using the same code mapping as
        // shareViaTarget.
        switch (requestCode) {
            case 12:
                shareViaTarget(verseCard, true, "all");
                break;
            case 13:
                shareViaTarget(verseCard, true, "fb");
                break;
            case 14:
                shareViaTarget(verseCard, true, "wp");
                break;
            case 15:
                shareViaTarget(verseCard, true, "ig");
                break;
        }
    }

}
