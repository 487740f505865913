/*
 * Keyboard action handler for the search box. Only the search action runs a search, with the
 * trimmed text, and then closes the suggestion dropdown.
 */
package biblia.de.estudio.reina.valera;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SearchEditorActionListener implements TextView.OnEditorActionListener 
{
    private final LiberSinago screen;

    SearchEditorActionListener(LiberSinago mainActivity) 
    {
        this.screen = mainActivity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
    {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) 
        {
            String searchTerm = String.valueOf(screen.searchInput.getText()).trim();
            screen.util.openSearch(screen.appContext, searchTerm);

            screen.searchInput.dismissDropDown(); // Cerrar el dropdown
            // True marks the action as handled; any other action returns false, so the keyboard's
            // default behaviour still applies.
            return true;
        }
        return false;
    }
}
