/*
 * Search icon tap: the text in the screen's search box is trimmed and handed to the helper's
 * openSearch, and an empty box goes through as an empty string.
 */
package biblia.de.estudio.reina.valera;

import android.view.View;

class SearchButtonClickListener implements View.OnClickListener {
    private final LiberSinago screen;

    SearchButtonClickListener(LiberSinago mainActivity) {
        this.screen = mainActivity;
    }

    @Override
    public void onClick(View v) 
    {
        String searchTerm = String.valueOf(screen.searchInput.getText()).trim();
        screen.util.openSearch(screen.appContext, searchTerm); // Navegar a búsqueda
    }
}
