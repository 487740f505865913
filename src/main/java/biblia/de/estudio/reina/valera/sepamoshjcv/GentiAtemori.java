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
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.NestedScrollView;

import biblia.de.estudio.reina.valera.MaestroDestrui;

import com.google.android.material.appbar.AppBarLayout;

import callbacks.ToolbarCallback;
import controllers.PlaybackController;
import controllers.SpeechController;
import core.BaseActivity;
import core.Layouts;
import core.Strings;
import core.ViewIds;
import fragments.ContentFragment;
import storage.StorageManager;

import java.lang.ref.WeakReference;

/**
 * Screen that hosts ContentFragment and, while started, listens for the playback, archive and
 * speech broadcasts. It exposes itself through a weak static reference.
 */
public class GentiAtemori extends BaseActivity implements ToolbarCallback {
    private SharedPreferences preferences;
    PlaybackReceiver playbackReceiver;
    ArchiveReceiver archiveReceiver;
    SpeechReceiver speechReceiver;

    /**
     * Held weakly so this static field does not keep a destroyed activity alive.
     */
    private static WeakReference activityRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityRef = new WeakReference(this);

        // The window draws behind the system bars, so the three inset listeners below must pad the
        // views themselves.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView()).d(false);

        setContentView(Layouts.activity_genti_atemori);

        preferences = utils.getPreferences(context);
        playbackReceiver = new PlaybackReceiver();
        archiveReceiver = new ArchiveReceiver();
        speechReceiver = new SpeechReceiver();

        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.s(true);
            actionBar.t(true);
            actionBar.u(false);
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
                Insets systemBars = windowInsets.f(WindowInsetsCompat.Type.e());
                Insets cutout = windowInsets
                        .f(WindowInsetsCompat.Type.a());

                // Handle horizontal gaps (display cutouts / notches on sides)
                int left = Math.max(systemBars.left, cutout.left);
                int right = Math.max(systemBars.right, cutout.right);

                view.setPadding(
                        left,
                        view.getPaddingTop(),
                        right,
                        view.getPaddingBottom()
                );

                // Insets are passed on unconsumed so the app bar and scroll view below still
                // receive them.
                return windowInsets;
            });
        }

        if (appBarLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (view, windowInsets) -> {
                Insets statusBars = windowInsets.f(WindowInsetsCompat.Type.f());
                view.setPadding(
                        view.getPaddingLeft(),
                        statusBars.top,
                        view.getPaddingRight(),
                        view.getPaddingBottom()
                );
                return windowInsets;
            });
        }

        // Unlike the other two views, this one is not null-checked, so the layout must contain
        // nested_scroll_view.
        ViewCompat.setOnApplyWindowInsetsListener(nestedScrollView, (view, windowInsets) -> {
            Insets systemBars = windowInsets.f(WindowInsetsCompat.Type.e());
            view.setPadding(
                    view.getPaddingLeft(),
                    view.getPaddingTop(),
                    view.getPaddingRight(),
                    systemBars.bottom
            );
            // Consuming here stops the insets reaching the scroll view's children, so the fragment
            // content is not padded a second time.
            return WindowInsetsCompat.CONSUMED;
        });

        // After recreation the fragment manager restores the fragment itself. Adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .n()
                    .n(ViewIds.fragment_container, new ContentFragment())
                    .g();
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Missing extras default to "", so the dialog appears only when the content is
            // non-empty and the caller extra matches.
            String notificationContent = bundle.getString("mterroreCaeranBiblia", "");
            if (!notificationContent.isEmpty()) {
                String caller = bundle.getString("adgwyjAumdh", "");

                if (caller.equals("zsabioHomici")) {
                    dialogs.showMessage(context, notificationContent, getString(Strings.message_title));
                }
            }
        }

        // Enabled from the start, so back always stores the flag before finishing.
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
        // 4 is ContextCompat.RECEIVER_NOT_EXPORTED, so only broadcasts sent from within this app
        // are delivered.
        ContextCompat.registerReceiver(context, speechReceiver,
                new IntentFilter("tgalaciaInvesti"), 4);
    }

    @Override
    public void registerPlaybackReceiver() {
        ContextCompat.registerReceiver(context, playbackReceiver,
                new IntentFilter("zhomicBarrab"), 4);
    }

    @Override
    public void registerArchiveReceiver() {
        ContextCompat.registerReceiver(context, archiveReceiver,
                new IntentFilter("xtirsaMiemb"), 4);
    }

    /**
     * One group value removes only the speech receiver. Any other value removes the playback and
     * archive receivers.
     */
    private void unregisterReceivers(String receiverGroup) {
        try {
            if (receiverGroup.equals("lbkjgnApzno")) {
                unregisterReceiver(speechReceiver);
            } else {
                unregisterReceiver(playbackReceiver);
                unregisterReceiver(archiveReceiver);
            }
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
    }

    /**
     * Returns null before the first onCreate or once the activity has been garbage-collected.
     */
    public static GentiAtemori getInstance() {
        if (activityRef != null)
            return (GentiAtemori) activityRef.get();
        else
            return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes the activity, but the item is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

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
            // The dialog held by MaestroDestrui is dismissed before this window pauses, and only
            // then is the controller updated.
            if (MaestroDestrui.activityRef != null && MaestroDestrui.activityRef.get() != null && ((AlertDialog)MaestroDestrui.activityRef.get()).isShowing()) {
                ((AlertDialog)MaestroDestrui.activityRef.get()).dismiss();

                PlaybackController.pcompeRompie.update(this, null);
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

        // Receivers are registered on start and removed in onStop, so broadcasts are handled only
        // while the screen is started.
        ContextCompat.registerReceiver(context, playbackReceiver,
                new IntentFilter("zhomicBarrab"), 4);
        ContextCompat.registerReceiver(context, archiveReceiver,
                new IntentFilter("xtirsaMiemb"), 4);
        ContextCompat.registerReceiver(context, speechReceiver,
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
     * Copies the broadcast extras into MaestroDestrui's static fields before acting on them.
     */
    class PlaybackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("zhomicBarrab")) {
                MaestroDestrui.offlineMode = intent.getBooleanExtra("jjevkrOciosos", false);
                MaestroDestrui.themeIndex = intent.getIntExtra("vdisfrazEspar", 0);

                // On the stop flag, this receiver removes itself and the archive receiver. They
                // stay off until the next onStart.
                if (intent.getBooleanExtra("paltisDerriba", false)) {
                    GentiAtemori atemori =
                            GentiAtemori.getInstance();

                    if (atemori != null) {
                        PlaybackController.pcompeRompie.update(atemori, null);
                    }

                    utils.showToast(context, context.getString(Strings.stop_notice), 1, Gravity.CENTER);

                    unregisterReceivers("mllegadoSacar");
                } else {
                    // Playback starts only when themeIndex is 0 and offlineMode is set. A value of
                    // 100 instead clears offlineMode and reloads the fragment.
                    if (MaestroDestrui.themeIndex == 0 && MaestroDestrui.offlineMode) {
                        PlaybackController.pcompeRompie.start(context);
                    }
                    if (MaestroDestrui.themeIndex == 100) {
                        MaestroDestrui.offlineMode = false;

                        ContentFragment fragment = ContentFragment.getInstance();
                        if (fragment != null) {
                            // A failed reload is recorded rather than allowed to crash the
                            // receiver.
                            try {
                                fragment.reload(context);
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
                final String fileName = (preferences != null) ?
                        preferences.getString("wfuhcnVencier", context.getResources().getString(Strings.default_archive_name)) :
                        context.getResources().getString(Strings.default_archive_name);
                // Nothing is inserted between the directory path and the package name. A directory
                // "D/", package "p" and name "n" give "D/p.n".
                final String filePath = MaestroDestrui.getFilesDirPath() + context.getPackageName() + "." + fileName;

                // onReceive runs on the main thread, so the unpacking is done on a background
                // thread.
                new Thread(() -> extractArchive(context, filePath)).start();
            }
        }

        private void extractArchive(Context context, String filePath) {

            // prepare must run before unpack.
            StorageManager.pcompeRompie.prepare(context);
            utils.unpack(filePath, "zip");

        }
    }

    class SpeechReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null && intent != null && intent.getAction() != null && intent.getAction().equals("tgalaciaInvesti")) {
                // The two checks are independent. Progress values other than 0 and 100 are
                // ignored.
                if (MaestroDestrui.speechProgress == 0) {
                    SpeechController.pcompeRompie.start(context);
                }

                if (MaestroDestrui.speechProgress == 100) {
                    SpeechController.pcompeRompie.setCallback(null);
                    // After progress 100 the receiver removes itself and stays off until the next
                    // onStart.
                    unregisterReceivers("lbkjgnApzno");
                }
            }
        }
    }
}
