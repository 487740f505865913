/*
 * Names the palette colour array and the font entry and value arrays for the screens.
 */
package common;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class ArrayIds {

    public static final int paletteColors = R.array.palette_colors;
    public static final int optionEntries = R.array.font_entries;
    public static final int optionValues = R.array.font_values;
}
