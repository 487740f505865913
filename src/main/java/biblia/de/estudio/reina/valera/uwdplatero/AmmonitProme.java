package biblia.de.estudio.reina.valera.uwdplatero;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatDelegate;

import biblia.de.estudio.reina.valera.kqidjoab.SantifiJeremi;

import util.Analytics;

import core.BaseActivity;

/** @noinspection deprecation*/
public class AmmonitProme extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored value goes straight to setDefaultNightMode, so it must be one of
        // AppCompatDelegate's night-mode constants; MODE_NIGHT_NO is used when nothing is stored.
        int nightMode = preferences.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        AppCompatDelegate.setDefaultNightMode(nightMode);

        Analytics.wderraMisera.logEvent("Settings", "Open", "From notification");
        Intent intent = new Intent(this, SantifiJeremi.class);
        // With NO_HISTORY, the opened screen leaves the back stack as soon as the user navigates
        // away from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        finish();

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
