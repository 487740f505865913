/*
 * Handles the No button of the exit dialog. Like the close icon, it releases the ad manager's
 * resources and dismisses the dialog, keeping the user on the main screen.
 */
package biblia.de.estudio.reina.valera;

import android.app.Dialog;
import android.view.View;

class ExitNoClickListener implements View.OnClickListener 
{
    private final ExitBackCallback callback;
    private final Dialog layout;

    ExitNoClickListener(ExitBackCallback exitBackCallback, Dialog dialog) 
    {
        this.callback = exitBackCallback;
        this.layout = dialog;
    }

    @Override
    public void onClick(View v) 
    {
		LiberSinago.getAdManager(this.callback.screen).release(LiberSinago.getHost(this.callback.screen), LiberSinago.getPromoLoader(this.callback.screen), LiberSinago.getAdConfig(this.callback.screen), LiberSinago.getAdManager(this.callback.screen));
        // Dismissing also fires the dismiss listener, which cancels a pending ad task.
        if (this.layout.isShowing()) 
            this.layout.dismiss();
    }
}
