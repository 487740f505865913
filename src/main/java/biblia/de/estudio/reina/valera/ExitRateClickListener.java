/*
 * Handles the third exit-dialog button by closing the dialog, releasing ad resources and logging
 * an Exit menu event. It then opens the link stored in R.string.cms with ACTION_VIEW and finishes
 * the task's activities with finishAffinity.
 */
package biblia.de.estudio.reina.valera;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

class ExitRateClickListener implements View.OnClickListener 
{
    private final ExitBackCallback callback;
    private final Dialog layout;

    ExitRateClickListener(ExitBackCallback exitBackCallback, Dialog dialog) 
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
		LiberSinago.getAdManager(this.callback.screen).release(LiberSinago.getHost(this.callback.screen), LiberSinago.getPromoLoader(this.callback.screen), LiberSinago.getAdConfig(this.callback.screen), LiberSinago.getAdManager(this.callback.screen));
        // Analytics may be null; logging is then skipped and the link still opens.
        if (this.callback.screen.analytics != null) 
        	this.callback.screen.analytics.logEvent("Exit menu", "Button", "More");
        Intent mIntent = new Intent(Intent.ACTION_VIEW);
        mIntent.setData(Uri.parse(this.callback.screen.getString(R.string.cms)));
        this.callback.screen.util.launchIntent(this.callback.screen, mIntent);
        // The view intent is launched before finishAffinity, so the link opens as this screen
        // closes.
        this.callback.screen.finishAffinity();
        }
}
