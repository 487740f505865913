/*
 * Handles a tap on the second tab. It animates the grid for 700 ms and saves kcontenBwjfz as
 * lastTab so onCreate restores it. The activity then restyles the tabs and reloads the grid.
 */
package biblia.de.estudio.reina.valera;

import android.view.View;

class SecondTabClickListener implements View.OnClickListener 
{
    private final LiberSinago screen;

    SecondTabClickListener(LiberSinago mainActivity) 
    {
        this.screen = mainActivity;
    }

    @Override
    public void onClick(View v) 
    {
    	screen.util.animateView(LiberSinago.getGridView(screen), 700);
        LiberSinago.getPrefsEditor(screen).putString("lastTab", "kcontenBwjfz").apply();
        LiberSinago.openSecondTab(screen); // Acceso a la lógica centralizada de la pestaña 2
    }
}
