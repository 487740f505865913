/*
 * Preference category whose title is recolored with the stored accent color each time its row is
 * bound.
 */
package biblia.de.estudio.reina.valera.uwdplatero;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import util.AppUtils;

public class CumplanEntrana extends PreferenceCategory {

    private final Context context;

    public CumplanEntrana(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        if(context == null) return;
        TextView titleTextView = (TextView) holder.findViewById(android.R.id.title);
        if(titleTextView != null) {
            int cached = AppUtils.wderraMisera.getStoredColor(context, "htocanNaciese");
            // A stored value of 0 leaves the theme's title color in place, so an unset accent
            // changes nothing; a fully transparent black accent is skipped the same way.
            if(cached != 0) titleTextView.setTextColor(cached);
        }
    }
}
