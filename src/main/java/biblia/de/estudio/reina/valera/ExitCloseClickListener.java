/*
 * Handles the close icon of the exit dialog by releasing the ad manager's resources and dismissing
 * the dialog, while leaving the activity running.
 */
package biblia.de.estudio.reina.valera;

import android.app.Dialog;
import android.view.View;

class ExitCloseClickListener implements View.OnClickListener 
{
    private final ExitBackCallback callback;
    private final Dialog layout;

    ExitCloseClickListener(ExitBackCallback exitBackCallback, Dialog dialog) 
    {
        this.callback = exitBackCallback;
        this.layout = dialog;
    }

    @Override
    public void onClick(View v) 
    {
		LiberSinago.getAdManager(this.callback.screen).release(LiberSinago.getHost(this.callback.screen), LiberSinago.getPromoLoader(this.callback.screen), LiberSinago.getAdConfig(this.callback.screen), LiberSinago.getAdManager(this.callback.screen));
    	// Dismissing fires ExitDialogDismissListener, which cancels an ad task that has not run
    	// yet.
    	if (this.layout.isShowing()) 
            this.layout.dismiss();
    }
}
