/*
 * Back-press handler for the main screen that asks before leaving. It builds an untitled,
 * cancelable exit dialog from layout_alert_dialog and wires its four buttons and its show and
 * dismiss listeners. All of these share this callback and reach the activity through its screen
 * field.
 */
package biblia.de.estudio.reina.valera;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

/**
 * Passed to getOnBackPressedDispatcher().addCallback in setupListeners. handleOnBackPressed() builds
 * the exit dialog with a fresh set of listeners each time it runs.
 */
class ExitBackCallback extends androidx.activity.OnBackPressedCallback 
{
    /**
     * The owning activity; every exit-dialog listener reaches the activity's ad objects, handler,
     * preferences and helper through this field.
     */
    final LiberSinago screen;

    ExitBackCallback(LiberSinago mainActivity, boolean enabled) 
    {
        super(enabled);
        this.screen = mainActivity;
    }

    @Override
    public void handleOnBackPressed() 
    {
        // No dialog is built once the activity is finishing, so nothing is shown on a screen that
        // is closing.
        if (LiberSinago.getHost(screen) != null && !LiberSinago.getHost(screen).isFinishing()) 
        {
            Dialog layout = new Dialog(screen, R.style.DialogoAlert);
            layout.requestWindowFeature(Window.FEATURE_NO_TITLE);
            layout.setCancelable(true);
            LayoutInflater inflater = LayoutInflater.from(screen);
            View dialogView = inflater.inflate(R.layout.layout_alert_dialog, null, false);
            layout.setContentView(dialogView);

            Button confirm = (Button)layout.findViewById(R.id.end);
            Button rate = (Button)layout.findViewById(R.id.contRate);
            Button no = (Button)layout.findViewById(R.id.no_tap);
            ImageView close = (ImageView)layout.findViewById(R.id.close);
            // The show and dismiss listeners are set before show() so onShow fires for this
            // showing; the button listeners only matter on taps, so attaching them after show() is
            // enough.
            layout.setOnShowListener(new ExitDialogShowListener(this,layout));
            layout.setOnDismissListener(new ExitDialogDismissListener(this));
            layout.show();

            confirm.setOnClickListener(new ExitConfirmClickListener(this,layout));
            rate.setOnClickListener(new ExitRateClickListener(this,layout));
            no.setOnClickListener(new ExitNoClickListener(this,layout));
            close.setOnClickListener(new ExitCloseClickListener(this,layout));
        }
    }
}
