// Stand-in for the in-app review prompt (an outside review service): it is not available here, so
// the prompt is never due and never shows.
package ads;

import android.app.Activity;

public enum PromptManager {
    pcompeRompie;

    public boolean shouldShow(Activity activity) {
        return false;
    }

    public void show(Activity activity) {
    }
}
