// Stand-in for the in-app review prompt (an outside review service): it is not available here, so
// the prompt is never due and never shows.
package ads;

import android.content.Context;

public enum RatingHelper {
    wderraMisera;

    public boolean shouldAskForRating(Context context) {
        return false;
    }

    public void showRatingDialog(Context context) {
    }
}
