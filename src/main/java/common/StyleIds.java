/*
 * dialogTheme names the SettingsDialog style for dialogs built by the screens.
 */
package common;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class StyleIds {

    public static final int dialogTheme = R.style.SettingsDialog;
}
