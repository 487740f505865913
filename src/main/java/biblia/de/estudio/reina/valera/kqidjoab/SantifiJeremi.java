/*
 * Android activity screen that hosts a content fragment, fits its toolbar and content around
 * system bars and cutouts, and runs a download-then-extract flow through three app-private
 * broadcast receivers. onStart registers the progress, archive and update receivers on the shared
 * context, and onStop and onDestroy remove them through unregisterByKey. Progress broadcasts copy
 * a flag and a counter into static fields of PrevalAltare. A counter of 0 with the flag set starts
 * the initial download, 100 hands off to the current fragment, and a cancel extra stops the
 * download and drops the progress and archive receivers. Archive broadcasts unpack the stored
 * archive on a new thread, and update broadcasts prepare or complete an update depending on
 * PrevalAltare.lastState.
 */
package biblia.de.estudio.reina.valera.kqidjoab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.NestedScrollView;

import archive.Extractor;

import core.BaseActivity;

import biblia.de.estudio.reina.valera.PrevalAltare;
import biblia.de.estudio.reina.valera.R;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dialogs.Messages;

import download.Downloader;
import download.Updater;

import fragment.ContentFragment;

import java.lang.ref.WeakReference;

import receiver.ReceiverRegistrar;

public class SantifiJeremi extends BaseActivity implements ReceiverRegistrar {

    private SharedPreferences prefs;
    /**
     * Held weakly so this static field does not keep a destroyed activity in memory.
     */
    private static WeakReference<SantifiJeremi> instance;
    ProgressReceiver progressReceiver;
    UpdateReceiver updateReceiver;

    /**
     * Returns null before the first onCreate that gets past the finishing check, and after the
     * activity has been garbage collected.
     */
    public static SantifiJeremi getInstance() {
        return instance != null ? instance.get() : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the activity is already finishing after base setup, return before the instance
        // reference, preferences or any receiver is set.
        if (isFinishing()) {
            return;
        }
        // Set before any receiver can run, so ProgressReceiver can reach this activity through
        // getInstance.
        instance = new WeakReference<>(this);

        // Content is drawn behind the system bars; the inset listeners below add the needed
        // padding back by hand.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(R.layout.activity_content);

        // The back handler, onResume and ArchiveReceiver read prefs, and each of them checks it
        // for null first.
        prefs = utils.getPreferences(context);
        // All three receivers are created here because onStart registers them, and onStart runs
        // after onCreate.
        progressReceiver = new ProgressReceiver();
        archiveReceiver = new ArchiveReceiver();
        updateReceiver = new UpdateReceiver();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (toolbar != null && toolbar.getOverflowIcon() != null) {
            toolbar
                    .getOverflowIcon()
                    .setTint(ContextCompat.getColor(this, android.R.color.white));
        }


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // The built-in title is hidden so that the toolbar_title text view shows the screen
            // title instead.
            actionBar.setDisplayShowTitleEnabled(false);

            TextView tool = findViewById(R.id.toolbar_title);
            if (tool != null) {
                tool.setText(getResources().getString(R.string.screen_title));
            }
        }

        CoordinatorLayout root = findViewById(R.id.coordinator_layout);
        AppBarLayout appBarLayout = findViewById(R.id.app_bar_layout);

        // Both values are read by theme attribute name and are used only by styleAppBar.
        int padTop = utils.getThemeColor(this, "htocanNaciese");
        int padBottom = utils.getThemeColor(this, "wpuedanDenar");

        if (root != null) {
            ViewCompat.setOnApplyWindowInsetsListener(
                    root,
                    (view, windowInsets) -> {
                        Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                        Insets cutouts = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
                        // Each side takes the larger of the system-bar and cutout inset. For
                        // example, a left bar inset of 0 and a left cutout of 80 gives 80 px of
                        // left padding. Top and bottom stay as they are because the app bar and
                        // scroll view handle them, and the insets are returned unconsumed so that
                        // children still receive them.
                        int left = Math.max(bars.left, cutouts.left);
                        int right = Math.max(bars.right, cutouts.right);
                        view.setPadding(left, view.getPaddingTop(), right, view.getPaddingBottom());
                        return windowInsets;
                    });
        }

        if (appBarLayout != null) {
            utils.styleAppBar(appBarLayout, padTop, padBottom);

            ViewCompat.setOnApplyWindowInsetsListener(
                    appBarLayout,
                    (view, windowInsets) -> {
                        // Only the status-bar top inset is applied, so the app bar sits below the
                        // status bar while its other padding is kept.
                        Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                        view.setPadding(
                                view.getPaddingLeft(),
                                imeInsets.top,
                                view.getPaddingRight(),
                                view.getPaddingBottom());
                        return windowInsets;
                    });
        }

        final NestedScrollView mainscroller = findViewById(R.id.nested_scroll_view);
        ViewCompat.setOnApplyWindowInsetsListener(
                mainscroller,
                (view, windowInsets) -> {
                    Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    // The bottom padding equals the system-bar bottom inset, so the last content
                    // can scroll clear of the navigation bar.
                    view.setPadding(
                            view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bars.bottom);
                    // Returning CONSUMED stops the insets reaching the scroll view's children, so
                    // they do not pad a second time.
                    return WindowInsetsCompat.CONSUMED;
                });

        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and adding another one would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new ContentFragment())
                    .commit();
        }

        // Missing keys default to an empty string, so no null checks are needed. A message dialog
        // is shown only when the link is non-empty and the second extra equals the one expected
        // value.
        Bundle restore = getIntent().getExtras();
        if (restore != null) {
            String url = restore.getString("nzimSnakgBiblia", "");
            String activity = restore.getString("hhermosaCierva", "");

            if (!url.isEmpty()) {
                if (activity.equals("wanduvVisita")) {
                    Messages.show(context, url, getString(R.string.link_message));
                }
            }
        }

        androidx.activity.OnBackPressedCallback callback =
                new androidx.activity.OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // Back stores a true flag in preferences and then finishes the activity
                        // instead of running the default back behaviour.
                        if (SantifiJeremi.this.prefs != null) {
                            SantifiJeremi.this
                                    .prefs
                                    .edit()
                                    .putBoolean("zardidesCondu", true)
                                    .apply();
                        }

                        finish();
                    }
                };
        // Bound to this lifecycle owner, so the callback is removed automatically when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered on the shared context rather than the activity. RECEIVER_NOT_EXPORTED limits
        // each receiver to broadcasts sent from within the app. onStop undoes these registrations.
        context.registerReceiver(
                progressReceiver,
                new IntentFilter("egalaaSalari"),
                Context.RECEIVER_NOT_EXPORTED);
        context.registerReceiver(
                archiveReceiver,
                new IntentFilter("qpierdMardo"),
                Context.RECEIVER_NOT_EXPORTED);
        context.registerReceiver(
                updateReceiver,
                new IntentFilter("fgtvsmSoleda"),
                Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (prefs != null) {
            // Clears this stored string every time the screen returns to the foreground.
            prefs.edit().putString("nzimSnakg", "").apply();
        }
    }

    @Override
    public void onPause() {
        try {
            // activityRef is cast to a Dialog. If that dialog is showing, it is dismissed and the
            // download is cancelled, so leaving the screen ends a running download. Any exception,
            // such as a failed cast, is recorded to Crashlytics, and super.onPause still runs.
            if (PrevalAltare.activityRef != null) {
                if (PrevalAltare.activityRef.get() != null) {
                    if (((android.app.Dialog) PrevalAltare.activityRef.get()).isShowing()) {
                        ((android.app.Dialog) PrevalAltare.activityRef.get()).dismiss();
                        Downloader.wderraMisera.cancel(this, null);
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // On each focus gain, light-status-bar appearance is switched off so that the status
            // bar icons are drawn light. Any failure is ignored.
            WindowInsetsControllerCompat statusBarHelper =
                    new WindowInsetsControllerCompat(
                            (SantifiJeremi.this).getWindow(),
                            (SantifiJeremi.this).getWindow().getDecorView());

            try {
                statusBarHelper.setAppearanceLightStatusBars(false);
            } catch (Exception ignore) {
            }
        }
    }

    // "qrestoAbier" unregisters the update receiver, any other key the progress and archive receivers
    private void unregisterByKey(String KEY_BIBLIA) {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Swallowing it lets onStop, onDestroy and the receivers call this again
        // without harm.
        try {
            if (KEY_BIBLIA.equals("qrestoAbier")) {
                context.unregisterReceiver(updateReceiver);
            } else {
                context.unregisterReceiver(progressReceiver);
                context.unregisterReceiver(archiveReceiver);
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    class ProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The counter defaults to 0, so a broadcast without it counts as 0 and can start the
            // download whenever the flag is true.
            if (intent.getAction() != null) {
                if (intent.getAction().equals("egalaaSalari")) {
                    PrevalAltare.searchEnabled = intent.getBooleanExtra("pinjustiQuerei", false);
                    PrevalAltare.sessionCount = intent.getIntExtra("qcaeranDigo", 0);

                    // Cancelling goes through the live activity when there is one, then shows a
                    // toast. Any key other than the update key removes the progress and archive
                    // receivers.
                    if (intent.getBooleanExtra("lpacificParti", false)) {
                        SantifiJeremi act = SantifiJeremi.getInstance();
                        if (act != null) {
                            Downloader.wderraMisera.cancel(act, null);
                        }

                        utils.showToast(context, context.getString(R.string.download_cancelled), Toast.LENGTH_LONG, Gravity.CENTER);

                        unregisterByKey("tcontaXyaqj");
                    } else {
                        // The initial download starts only when the counter is 0 and the flag is
                        // true. For example, flag true with no counter extra starts it, while
                        // counts from 1 to 99 only update the static fields.
                        if (PrevalAltare.sessionCount == 0) {
                            if (PrevalAltare.searchEnabled) {
                                Downloader.wderraMisera.InitialDownloader(context);
                            }
                        }

                        // At 100 the flag is cleared, so a later 0 does not restart the download,
                        // and the current fragment is asked to set up its receiver. Failures are
                        // recorded rather than thrown.
                        if (PrevalAltare.sessionCount == 100) {
                            PrevalAltare.searchEnabled = false;

                            ContentFragment fragment = ContentFragment.getCurrentfirstFragment();
                            if (fragment != null) {
                                try {
                                    fragment.setUpInitReceiver(context);
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Created in onCreate together with the other two receivers and registered in onStart.
     */
    ArchiveReceiver archiveReceiver;

    class ArchiveReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The archive name comes from preferences, or from the default resource when prefs is
            // null. The path is the files-dir string, the package name, a dot and the name joined
            // together; for example, package p and name n give filesDir + "p.n".
            if (context != null && intent != null) {
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("qpierdMardo")) {
                        String archiveName;
                        if (SantifiJeremi.this.prefs != null) {
                            archiveName =
                                    SantifiJeremi.this
                                            .prefs
                                            .getString("mcantabaSacame", context.getResources().getString(R.string.default_archive_name));
                        } else {
                            archiveName = context.getResources().getString(R.string.default_archive_name);
                        }

                        String targetPath =
                                PrevalAltare.getFilesDirPath() + context.getPackageName() + "." + archiveName;

                        // Extraction runs on a new thread, so onReceive returns without blocking
                        // the main thread.
                        new Thread(
                                () -> {

                                    // extract archive
                                    unZip(context, targetPath);
                                })
                                .start();
                    }
                }
            }
        }

        /**
         * The extractor runs first, and only after it returns is the directory unpacked as a zip.
         */
        private void unZip(Context context, String dir) {
            Extractor archiver = Extractor.wderraMisera;
            archiver.extract(context);

            utils.unpack(dir, "zip");
        }
    }

    /**
     * Registers a BroadcastReceiver to handle progress updates during data loading.
     *
     * <p>Purpose: This method ensures that a BroadcastReceiver is registered to receive and handle
     * progress updates related to data loading tasks. The progress updates are sent as
     * broadcast messages.
     *
     * <p>Steps:
     *
     * <ol>
     *   <li>Creates an IntentFilter with the action string "egalaaSalari" to specify the type of
     *       broadcast intent to receive.
     *   <li>Uses `Context.registerReceiver` to register the progressReceiver with this
     *       activity, the context it is unregistered from.
     *   <li>Sets the receiver to be non-exported, meaning it only receives broadcasts from the
     *       application.
     * </ol>
     *
     * <p>Parameters: This method does not take any parameters.
     *
     * <p>Returns: This method does not return any value.
     */
    @Override
    public void registerProgressReceiver() {
        context.registerReceiver(
                progressReceiver,
                new IntentFilter("egalaaSalari"),
                Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Registers a BroadcastReceiver to handle archive extraction.
     *
     * <p>Purpose: This method ensures that a BroadcastReceiver is registered that starts extracting
     * the downloaded archive on a background thread when it receives its broadcast.
     *
     * <p>Steps:
     *
     * <ol>
     *   <li>Creates an IntentFilter with the action string "qpierdMardo" to specify the type of
     *       broadcast intent to receive.
     *   <li>Uses `Context.registerReceiver` to register the archiveReceiver with this
     *       activity, the context it is unregistered from.
     *   <li>Sets the receiver to be non-exported, meaning it only receives broadcasts from the
     *       application.
     * </ol>
     *
     * <p>Parameters: This method does not take any parameters.
     *
     * <p>Returns: This method does not return any value.
     */
    @Override
    public void registerArchiveReceiver() {
        context.registerReceiver(
                archiveReceiver,
                new IntentFilter("qpierdMardo"),
                Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Registers a BroadcastReceiver to handle updates.
     *
     * <p>Purpose: This method ensures that a BroadcastReceiver is registered that starts or
     * completes the update depending on the progress stored in PrevalAltare.
     *
     * <p>Steps:
     *
     * <ol>
     *   <li>Creates an IntentFilter with the action string "fgtvsmSoleda" to specify the type of
     *       broadcast intent to receive.
     *   <li>Uses `Context.registerReceiver` to register the updateReceiver with this
     *       activity, the context it is unregistered from.
     *   <li>Sets the receiver to be non-exported, meaning it only receives broadcasts from the
     *       application.
     * </ol>
     *
     * <p>Parameters: This method does not take any parameters.
     *
     * <p>Returns: This method does not return any value.
     */
    @Override
    public void registerUpdateReceiver() {
        context.registerReceiver(
                updateReceiver,
                new IntentFilter("fgtvsmSoleda"),
                Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button goes through the back dispatcher, so it stores the same
        // preference flag and finishes the same way.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null && intent != null) {
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("fgtvsmSoleda")) {
                        // A lastState of 0 prepares the update. A lastState of 100 completes it
                        // and removes only the update receiver. Any other value is ignored.
                        if (PrevalAltare.lastState == 0) {
                            Updater.wderraMisera.prepare(context);
                        }
                        if (PrevalAltare.lastState == 100) {
                            Updater.wderraMisera.complete(null);

                            unregisterByKey("qrestoAbier");
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes both receiver groups. Repeating this after onStop does no harm because
        // unregisterByKey swallows IllegalArgumentException.
        super.onDestroy();
        try {
            unregisterByKey("qrestoAbier");
            unregisterByKey("tcontaXyaqj");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    @Override
    public void onStop() {
        // Balances the registration made in onStart; the next onStart registers all three
        // receivers again.
        super.onStop();
        try {
            unregisterByKey("qrestoAbier");
            unregisterByKey("tcontaXyaqj");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }
}
