/*
 * Delayed task that fills the exit dialog's ad container through the screen's ad presenter, then
 * clears the screen's pending-task slot so the dismiss listener and onDestroy find nothing left to
 * cancel.
 */
package biblia.de.estudio.reina.valera;

import android.widget.FrameLayout;

class AdDelayRunnable implements Runnable 
{
    private final ExitDialogShowListener dialogListener;
    private final FrameLayout layout;

    AdDelayRunnable(ExitDialogShowListener showListener, FrameLayout frameLayout) 
    {
        this.dialogListener = showListener;
        this.layout = frameLayout;
    }

    @Override
    public void run() 
    {
        // The 100 ms delay leaves time for the dialog to close or the activity to start finishing,
        // so both are checked again before any ad is placed.
        if (this.dialogListener.layout.isShowing() && !this.dialogListener.callback.screen.isFinishing()) 
        {
        	LiberSinago.getAdSlot(this.dialogListener.callback.screen).showAd(this.dialogListener.callback.screen, this.dialogListener.callback.screen, false, this.layout, LiberSinago.getAdManager(this.dialogListener.callback.screen), LiberSinago.getPromoLoader(dialogListener.callback.screen), LiberSinago.getAdConfig(this.dialogListener.callback.screen));
        }
        LiberSinago.setPendingDialogCheck(this.dialogListener.callback.screen, null); // Limpiar el Runnable
    }
}
