/*
 * Used as the grid's touch listener: swipes reported by SwipeGestureDetector move to the previous
 * or next tab through switchTab. Unlike tab taps, these moves do not save lastTab, so the next
 * creation restores the last tapped tab.
 */
package biblia.de.estudio.reina.valera;

import android.content.Context;

import util.SwipeGestureDetector;

class SwipeNavigationListener extends SwipeGestureDetector 
{
    private final LiberSinago screen;

    SwipeNavigationListener(LiberSinago mainActivity, Context context) 
    {
        super(context);
        this.screen = mainActivity;
    }

    @Override
    public void onSwipePrevious() 
    {
        LiberSinago.swipeTab(screen, "prev"); // Navegar a la pestaña anterior
    }

    @Override
    public void onSwipeNext() 
    {
        LiberSinago.swipeTab(screen, "next"); // Navegar a la siguiente pestaña
    }
}
