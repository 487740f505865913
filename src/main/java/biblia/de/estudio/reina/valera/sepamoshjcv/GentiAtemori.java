/*
 * Runs an edge-to-edge screen with a toolbar that hosts a ContentFragment and, when the launch
 * intent carries a matching caller tag, shows the message passed in its extras. Three inner
 * broadcast receivers react to app-internal actions by updating PrevalAltare's static fields and
 * then driving the Downloader, Extractor and Updater singletons. The receivers are registered in
 * onStart and removed in onStop and onDestroy. A static weak reference lets the receivers and
 * other classes reach the live instance through getInstance.
 */
package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.NestedScrollView;

import biblia.de.estudio.reina.valera.PrevalAltare;

import com.google.android.material.appbar.AppBarLayout;

import archive.Extractor;
import callbacks.ToolbarCallback;
import core.BaseActivity;
import core.Layouts;
import core.Strings;
import core.ViewIds;
import dialogs.Messages;
import download.Downloader;
import download.Updater;
import fragment.ContentFragment;

import java.lang.ref.WeakReference;

public class GentiAtemori extends BaseActivity implements ToolbarCallback {
    /**
     * Loaded in onCreate; every later use checks it for null, so receivers that fire before
     * onCreate finishes fall back to defaults.
     */
    private SharedPreferences preferences;
    PlaybackReceiver playbackReceiver;
    ArchiveReceiver archiveReceiver;
    SpeechReceiver speechReceiver;

    /**
     * Weak, so this static holder does not keep a destroyed screen alive; onCreate overwrites it,
     * so it points at the most recently created instance until that instance is collected.
     */
    private static WeakReference activityRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityRef = new WeakReference(this);

        // Content now draws behind the system bars, which is why the three inset listeners below
        // must add padding to keep the toolbar and scroll content uncovered.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);

        setContentView(Layouts.activity_genti_atemori);

        // utils and context are inherited from BaseActivity and must be ready before this call.
        preferences = utils.getPreferences(context);
        playbackReceiver = new PlaybackReceiver();
        archiveReceiver = new ArchiveReceiver();
        speechReceiver = new SpeechReceiver();

        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // The built-in title is hidden so that only the custom toolbar_title TextView shows
            // the screen title.
            actionBar.setDisplayShowTitleEnabled(false);
            TextView titleView = (TextView) findViewById(ViewIds.toolbar_title);
            if (titleView != null) {
                titleView.setText(getResources().getString(Strings.screen_title));
            }
        }

        // Coordinator: apply horizontal padding for the side insets
        CoordinatorLayout coordinator = findViewById(ViewIds.coordinator_layout);
        // AppBar: apply top padding from the top inset
        AppBarLayout appBarLayout = findViewById(ViewIds.app_bar_layout);
        // NestedScrollView: apply bottom padding only
        NestedScrollView nestedScrollView = findViewById(ViewIds.nested_scroll_view);

        if (coordinator != null) {
            ViewCompat.setOnApplyWindowInsetsListener(coordinator, (view, windowInsets) -> {
                Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets cutout = windowInsets
                        .getInsets(WindowInsetsCompat.Type.displayCutout());

                // Handle horizontal gaps (display cutouts / notches on sides)
                int left = Math.max(systemBars.left, cutout.left);
                int right = Math.max(systemBars.right, cutout.right);

                view.setPadding(
                        left,
                        view.getPaddingTop(),
                        right,
                        view.getPaddingBottom()
                );

                // Returned unconsumed so the app bar and scroll view still receive the insets they
                // pad for.
                return windowInsets;
            });
        }

        if (appBarLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (view, windowInsets) -> {
                Insets statusBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                // Top padding equals the status bar height, for example 24 px; the other sides
                // keep their existing padding.
                view.setPadding(
                        view.getPaddingLeft(),
                        statusBars.top,
                        view.getPaddingRight(),
                        view.getPaddingBottom()
                );
                return windowInsets;
            });
        }

        ViewCompat.setOnApplyWindowInsetsListener(nestedScrollView, (view, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(
                    view.getPaddingLeft(),
                    view.getPaddingTop(),
                    view.getPaddingRight(),
                    systemBars.bottom
            );
            // CONSUMED stops the insets at this view, so its children do not pad for the same bars
            // a second time.
            return WindowInsetsCompat.CONSUMED;
        });

        // On recreation the fragment manager restores the existing fragment, so adding it only on
        // a fresh start avoids a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(ViewIds.fragment_container, new ContentFragment())
                    .commit();
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String notificationContent = bundle.getString("mterroreCaeranBiblia", "");
            // The dialog appears only when the content is non-empty and the caller extra equals
            // the expected tag; any other caller is ignored.
            if (!notificationContent.isEmpty()) {
                String caller = bundle.getString("adgwyjAumdh", "");

                if (caller.equals("zsabioHomici")) {
                    Messages.show(context, notificationContent, getString(Strings.message_title));
                }
            }
        }

        // Enabled from the start, so the flag is stored before the screen finishes on every back
        // press; registering with this lifecycle owner removes the callback when the screen is
        // destroyed.
        OnBackPressedCallback res = new OnBackPressedCallback(
                true
        ) {
            @Override
            public void handleOnBackPressed() {
                if (preferences != null) {
                    preferences.edit().putBoolean("ybermeBrazos", true).apply();
                }
                finish();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, res);
    }

    @Override
    public void registerSpeechReceiver() {
        // 4 is Context.RECEIVER_NOT_EXPORTED, so only broadcasts sent from within this app
        // are delivered.
        context.registerReceiver(speechReceiver,
                new IntentFilter("tgalaciaInvesti"), 4);
    }

    @Override
    public void registerPlaybackReceiver() {
        context.registerReceiver(playbackReceiver,
                new IntentFilter("zhomicBarrab"), 4);
    }

    @Override
    public void registerArchiveReceiver() {
        context.registerReceiver(archiveReceiver,
                new IntentFilter("xtirsaMiemb"), 4);
    }

    /**
     * The speech group removes only the speech receiver, and any other value removes the playback
     * and archive receivers. Android throws IllegalArgumentException for a receiver that is not
     * registered, which makes repeated calls harmless; when the playback removal throws, the
     * archive removal in the same call is skipped.
     */
    private void unregisterReceivers(String receiverGroup) {
        try {
            if (receiverGroup.equals("lbkjgnApzno")) {
                context.unregisterReceiver(speechReceiver);
            } else {
                context.unregisterReceiver(playbackReceiver);
                context.unregisterReceiver(archiveReceiver);
            }
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
    }

    /**
     * Returns null if no instance was ever created or the last one has been collected, so callers
     * must null-check.
     */
    public static GentiAtemori getInstance() {
        if (activityRef != null)
            return (GentiAtemori) activityRef.get();
        else
            return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen like back, but it skips the preference flag that the back
        // callback stores.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both groups are usually already removed in onStop by this point, and unregisterReceivers
        // absorbs the resulting exceptions.
        try {
            unregisterReceivers("lbkjgnApzno");
            unregisterReceivers("mllegadoSacar");
        } catch (Exception ev) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ev);
        }
    }

    @Override
    public void onPause() {
        try {
            // The dialog held by PrevalAltare is dismissed before this window pauses, and only
            // then is the controller updated.
            if (PrevalAltare.activityRef != null && PrevalAltare.activityRef.get() != null && ((AlertDialog)PrevalAltare.activityRef.get()).isShowing()) {
                ((AlertDialog)PrevalAltare.activityRef.get()).dismiss();

                // Cancels any running download with this screen as context once its progress
                // dialog has been closed.
                Downloader.wderraMisera.cancel(this, null);
            }
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (preferences != null) {
            // Clears this stored string on every return to the foreground.
            preferences.edit().putString("mterroreCaeran", "").apply();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the removal in onStop, so the receivers only act while the screen is
        // started.
        context.registerReceiver(playbackReceiver,
                new IntentFilter("zhomicBarrab"), 4);
        context.registerReceiver(archiveReceiver,
                new IntentFilter("xtirsaMiemb"), 4);
        context.registerReceiver(speechReceiver,
                new IntentFilter("tgalaciaInvesti"), 4);

    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            unregisterReceivers("lbkjgnApzno");
            unregisterReceivers("mllegadoSacar");
        } catch (Exception ev) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ev);
        }
    }

    /**
     * Copies the broadcast extras into PrevalAltare's static fields before acting on them.
     */
    class PlaybackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter already matches it.
            if (intent.getAction() != null && intent.getAction().equals("zhomicBarrab")) {
                PrevalAltare.searchEnabled = intent.getBooleanExtra("jjevkrOciosos", false);
                PrevalAltare.sessionCount = intent.getIntExtra("vdisfrazEspar", 0);

                // The stop path cancels the download through the live instance, tells the user,
                // and unregisters the playback and archive receivers so no further progress
                // broadcasts are handled.
                if (intent.getBooleanExtra("paltisDerriba", false)) {
                    GentiAtemori atemori =
                            GentiAtemori.getInstance();

                    if (atemori != null) {
                        Downloader.wderraMisera.cancel(atemori, null);
                    }

                    utils.showToast(context, context.getString(Strings.stop_notice), 1, Gravity.CENTER);

                    unregisterReceivers("mllegadoSacar");
                } else {
                    // The download starts only when sessionCount is 0 and searchEnabled is set. A
                    // value of 100 instead clears searchEnabled and reloads the fragment.
                    if (PrevalAltare.sessionCount == 0 && PrevalAltare.searchEnabled) {
                        Downloader.wderraMisera.InitialDownloader(context);
                    }
                    // Independent of the check above: a count of 0 starts the download and a count
                    // of 100 reloads the fragment, and any other count does neither.
                    if (PrevalAltare.sessionCount == 100) {
                        PrevalAltare.searchEnabled = false;

                        ContentFragment fragment = ContentFragment.getCurrentfirstFragment();
                        if (fragment != null) {
                            // Failures are sent to Crashlytics so a broken fragment does not crash
                            // the receiver.
                            try {
                                fragment.setUpInitReceiver(context);
                            } catch (Exception e) {
                                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                }
            }
        }
    }

    class ArchiveReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (context != null && intent != null && intent.getAction() != null && intent.getAction().equals("xtirsaMiemb")) {
                // The name comes from preferences and falls back to the default archive resource
                // when it is unset or preferences are missing.
                final String fileName = (preferences != null) ?
                        preferences.getString("wfuhcnVencier", context.getResources().getString(Strings.default_archive_name)) :
                        context.getResources().getString(Strings.default_archive_name);
                // Concatenated with no separator after the directory path, so a directory "/d/",
                // package "p" and name "a" give "/d/p.a".
                final String filePath = PrevalAltare.getFilesDirPath() + context.getPackageName() + "." + fileName;

                // onReceive runs on the main thread, so extraction runs on a new thread to keep
                // the UI responsive.
                new Thread(() -> extractArchive(context, filePath)).start();
            }
        }

        private void extractArchive(Context context, String filePath) {

            // The extractor runs first, and only then is the file at filePath unpacked as a zip.
            Extractor.wderraMisera.extract(context);
            utils.unpack(filePath, "zip");

        }
    }

    class SpeechReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null && intent != null && intent.getAction() != null && intent.getAction().equals("tgalaciaInvesti")) {
                // Speech state 0 prepares the updater and 100 completes it and removes this
                // receiver; any other state is ignored.
                if (PrevalAltare.lastState == 0) {
                    Updater.wderraMisera.prepare(context);
                }

                if (PrevalAltare.lastState == 100) {
                    Updater.wderraMisera.complete(null);
                    unregisterReceivers("lbkjgnApzno");
                }
            }
        }
    }
}
