/*
 * Handles the confirm button by closing the exit dialog and releasing the ad manager's resources.
 * It then calls finishAffinity, so this activity and those below it in the task finish.
 */
package biblia.de.estudio.reina.valera;

import android.app.Dialog;
import android.view.View;

class ExitConfirmClickListener implements View.OnClickListener 
{
    private final ExitBackCallback callback;
    private final Dialog layout;

    ExitConfirmClickListener(ExitBackCallback exitBackCallback, Dialog dialog) 
    {
        this.callback = exitBackCallback;
        this.layout = dialog;
    }

    @Override
    public void onClick(View v) 
    {
    	if (this.layout.isShowing())
    		this.layout.dismiss(); 
    	this.layout.cancel(); 
		// Release runs before finishAffinity, while the activity still holds its ad objects.
		LiberSinago.getAdManager(this.callback.screen).release(LiberSinago.getHost(this.callback.screen), LiberSinago.getPromoLoader(this.callback.screen), LiberSinago.getAdConfig(this.callback.screen), LiberSinago.getAdManager(this.callback.screen));
		this.callback.screen.finishAffinity();
    }
}
