/*
 * Runnable that PersoBethe posts to the UI thread to write a store-formatted price into its price
 * text through the price template, doing nothing once the activity is finishing or destroyed.
 */
package biblia.de.estudio.reina.valera.kqidjoab;

import android.widget.TextView;

import core.Strings;

class PriceUpdater implements Runnable
{
    final PersoBethe owner;
    final String text;

    PriceUpdater(PersoBethe instance, String p)
    {
        this.owner = instance;
        this.text = p;
    }

    @Override
    public void run()
    {
        if (owner.isFinishing() || owner.isDestroyed()) return;
        TextView priceView = PersoBethe.getPriceText(owner);
        priceView.setText(owner.utils.formatString(owner.context,
                Strings.price_template, text));
    }
}
