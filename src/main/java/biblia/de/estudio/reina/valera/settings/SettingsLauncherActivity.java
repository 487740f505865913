/*
 * Trampoline activity that applies the saved night mode, logs that settings were opened from a
 * notification, starts GentiAtemori and then finishes itself at once.
 */
package biblia.de.estudio.reina.valera.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatDelegate;

import biblia.de.estudio.reina.valera.sepamoshjcv.GentiAtemori;

import core.BaseActivity;

import util.Analytics;

public class SettingsLauncherActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Falls back to light mode when no modType has been saved.
        AppCompatDelegate.setDefaultNightMode
                (preferences.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO));

        Analytics.wderraMisera.logEvent("Settings", "Open", "From notification");

        final Intent intent = new Intent(this, GentiAtemori.class);
        // With NO_HISTORY, the launched screen leaves the back stack as soon as the user navigates
        // away from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);

        finish();

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {

            @Override
            public void handleOnBackPressed() {
                // Regresar, cierra y ya
                finish();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);
    }

}
