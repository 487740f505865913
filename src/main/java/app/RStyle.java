package app;

import biblia.de.estudio.reina.valera.R;

/** Styles under the names FornicaMiser uses. */
public final class RStyle {

    public static final int dialogTheme = R.style.ReaderDialogTheme;
}
