/*
 * When the exit dialog appears, decides whether an ad may go in it. If so, it reveals the dialog's
 * ad container and posts an AdDelayRunnable to the screen's main handler 100 ms later. The
 * runnable is kept in the screen's pendingDialogCheck slot, which ExitDialogDismissListener and
 * onDestroy use to cancel it.
 */
package biblia.de.estudio.reina.valera;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;

class ExitDialogShowListener implements DialogInterface.OnShowListener 
{
    /**
     * AdDelayRunnable reads the activity through this callback and checks that the dialog in the
     * next field is still showing.
     */
    final ExitBackCallback callback;
    final Dialog layout;

    ExitDialogShowListener(ExitBackCallback exitBackCallback, Dialog dialog) 
    {
        this.callback = exitBackCallback;
        this.layout = dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) 
    {
        // Validar si se permite mostrar anuncios al salir del app
        if (this.callback.screen.prefs.getInt("exit_ad", this.callback.screen.util.parseInt(this.callback.screen.appContext.getResources().getString(R.string.rate_initial), 1)) != 0 && this.callback.screen.appUtil.canShowAds(this.callback.screen.appContext) && !LiberSinago.isNoBanner(this.callback.screen) && !LiberSinago.isPremium(this.callback.screen)) 
        {
        	// Obtener el contenedor del anuncio en el diálogo
        	FrameLayout adContainer = layout.findViewById(R.id.adFrame_dialog_alert);

        	// A dialog layout without the ad frame skips the ad entirely.
        	if (adContainer != null) 
        	{
        		adContainer.setVisibility(View.VISIBLE);
        		// The current orientation goes into the shared PrevalAltare state before the ad is
        		// built.
        		PrevalAltare.orientation = this.callback.screen.getResources().getConfiguration().orientation;
        		// A runnable left from an earlier showing is removed first, so at most one delayed
        		// ad task is queued through this slot.
        		if (LiberSinago.getPendingDialogCheck(this.callback.screen) != null) 
        		{
        			LiberSinago.getMainHandler(this.callback.screen).removeCallbacks(LiberSinago.getPendingDialogCheck(this.callback.screen));
        		}
        		LiberSinago.setPendingDialogCheck(this.callback.screen, new AdDelayRunnable(this, adContainer));
        		LiberSinago.getMainHandler(this.callback.screen).postDelayed(LiberSinago.getPendingDialogCheck(this.callback.screen), 100);
        		}
        	}
    	}
}
