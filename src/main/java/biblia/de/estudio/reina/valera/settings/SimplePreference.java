/*
 * Plain Preference subclass that adds no behaviour; its three constructors pass their arguments
 * unchanged to the matching Preference constructors so that it can be inflated from XML or built
 * in code.
 */
package biblia.de.estudio.reina.valera.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class SimplePreference extends Preference {

    public SimplePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SimplePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimplePreference(Context context) {
        super(context);
    }
}
