package biblia.de.estudio.reina.valera.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.g_2;

import biblia.de.estudio.reina.valera.activities.SettingsActivity;

import d.p0_2;

import core.BaseActivity;

import helpers.AnalyticsHelper;

public class SettingsLauncherActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        g_2.S
                (preferences.getInt("modType", 1));

        AnalyticsHelper.INSTANCE.logEvent("Settings", "Open", "From notification");

        final Intent intent = new Intent(this, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);

        finish();

        p0_2 callback = new p0_2(true) {

            @Override
            public void d() {
                // Regresar, cierra y ya
                finish();
            }
        };

        b().e(this, callback);
    }

}
