// Stands in for androidx.databinding:viewbinding's one interface (that artifact is not served
// here): PowerMenu's generated layout bindings implement it.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {

    View getRoot();
}
