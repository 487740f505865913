/*
 * Array resource ids for the reading reminder's title start, title end and text; rememberText
 * points at the text's start array.
 */
package res;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class Labels {

    public static final int rememberTitleStart = R.array.reminder_title_start;
    public static final int rememberTitleEnd = R.array.reminder_title_end;
    public static final int rememberText = R.array.reminder_text_start;
}
