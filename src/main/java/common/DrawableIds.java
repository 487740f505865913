/*
 * dailyNext names the card_daily drawable; StringIds reuses the name for a string.
 */
package common;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class DrawableIds {

    public static final int dailyNext = R.drawable.card_daily;
}
