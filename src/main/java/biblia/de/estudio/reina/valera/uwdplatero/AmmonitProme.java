package biblia.de.estudio.reina.valera.uwdplatero;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import biblia.de.estudio.reina.valera.kqidjoab.SantifiJeremi;

import d.q0_2;

import util.AnalyticsTracker;

import common.BaseActivity;

/** @noinspection deprecation*/
public class AmmonitProme extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored value goes straight to setDefaultNightMode, so it must be one of
        // AppCompatDelegate's night-mode constants; 1 is used when nothing is stored.
        int idioma = preferences.getInt("modType", 1);
        AppCompatDelegate.setDefaultNightMode(idioma);

        AnalyticsTracker.wderraMisera.trackEvent("Settings", "Open", "From notification");
        Intent intentt = new Intent(this, SantifiJeremi.class);
        // With NO_HISTORY, the opened screen leaves the back stack as soon as the user navigates
        // away from it.
        intentt.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intentt);
        finish();

        q0_2 Callback = new q0_2(true) {
            @Override
            public void d() {
                finish();
            }
        };
        b().f(this, Callback);
    }
}
