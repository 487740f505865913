/*
 * Exposes the string arrays that reminder titles and texts are picked from, under the names the
 * screens use.
 */
package resources;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class StringArrays {

    public static final int reminderTitleStart = R.array.reminder_title_start;
    public static final int reminderTitleEnd = R.array.reminder_title_end;
    public static final int reminderTextStart = R.array.reminder_text_start;
}
