/*
 * Runs whenever the exit dialog goes away, from a button or a cancel. It removes the delayed ad
 * task from the main handler if it has not fired yet, so no ad is placed in a closed dialog.
 */
package biblia.de.estudio.reina.valera;

import android.content.DialogInterface;

class ExitDialogDismissListener implements DialogInterface.OnDismissListener 
{
    private final ExitBackCallback callback;

    ExitDialogDismissListener(ExitBackCallback exitBackCallback) 
    {
        this.callback = exitBackCallback;
    }

    @Override
    public void onDismiss(DialogInterface dialog) 
    {
        // Limpiar el Runnable pendiente si se descarta el AlertDialog
        if (LiberSinago.getPendingDialogCheck(this.callback.screen) != null) 
        {
        	LiberSinago.getMainHandler(this.callback.screen).removeCallbacks(LiberSinago.getPendingDialogCheck(this.callback.screen));
        	// Clearing the slot keeps a later onShow and onDestroy from removing a runnable that
        	// is no longer queued.
        	LiberSinago.setPendingDialogCheck(this.callback.screen, null);
        }
    }
}
