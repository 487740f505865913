/*
 * Names the strings for the palette, the choice dialogs, the storage permission prompt, the daily
 * card and sharing.
 */
package common;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class StringIds {

    public static final int paletteNotReady = R.string.palette_not_ready;
    public static final int cancel = R.string.cancel;
    public static final int selectionTitle = R.string.choose_option;
    public static final int entryPickerTitle = R.string.entry_picker_title;
    public static final int storageRationale = R.string.card_storage_rationale;
    public static final int allow = R.string.permissionAccept;
    public static final int deny = R.string.permissionDeny;
    public static final int dailyNext = R.string.card_new_background;
    /**
     * shareSubject and shareChooser are the same share_subject and share_via strings that
     * base.Strings and common.R also name.
     */
    public static final int shareSubject = R.string.share_subject;
    public static final int shareChooser = R.string.share_via;
    /**
     * adInterval is a string resource, so any count it holds must be parsed by whoever reads it.
     */
    public static final int adInterval = R.string.ad_interval;
    public static final int storageDenied = R.string.card_storage_denied;
}
