/*
 * Plain Preference subclass that adds no behavior of its own; its three constructors pass their
 * arguments straight to the matching Preference constructors.
 */
package biblia.de.estudio.reina.valera.uwdplatero;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class CristJerico extends Preference {

    public CristJerico(Context context) {
        super(context);
    }

    public CristJerico(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CristJerico(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
