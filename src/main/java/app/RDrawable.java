/*
 * Drawable ids, most of them in on/off pairs so a caller can pick one by a flag.
 */
package app;

import biblia.de.estudio.reina.valera.R;

/** Drawables under the names FornicaMiser uses. */
public final class RDrawable {

    public static final int icSearch = R.drawable.ic_search;
    public static final int icChapters = R.drawable.ic_chapters;
    public static final int icTextSize = R.drawable.ic_text_size;
    /**
     * Notes, numbers, comments and extras each come as an On and an Off drawable; the caller
     * chooses between them, and this class holds no state.
     */
    public static final int icNotesOn = R.drawable.ic_notes_on;
    public static final int icNotesOff = R.drawable.ic_notes_off;
    public static final int icNumbersOn = R.drawable.ic_numbers_on;
    public static final int icNumbersOff = R.drawable.ic_numbers_off;
    /**
     * icMode and icModeAlt hold ic_mod_type and ic_mod_type_alt, matching RString.modeLabel and
     * modeLabelAlt.
     */
    public static final int icMode = R.drawable.ic_mod_type;
    public static final int icModeAlt = R.drawable.ic_mod_type_alt;
    public static final int icCommentsOn = R.drawable.ic_comments_on;
    public static final int icCommentsOff = R.drawable.ic_comments_off;
    public static final int icExtrasOn = R.drawable.ic_extras_on;
    public static final int icExtrasOff = R.drawable.ic_extras_off;
}
