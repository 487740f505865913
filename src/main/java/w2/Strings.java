/*
 * Maps the verse card's text names to R.string ids for storage-permission prompts, sharing and
 * labels.
 */
package w2;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the verse card (MandaAurora) uses. */
public final class Strings {

    public static final int permissionRationale = R.string.card_storage_rationale;
    public static final int permissionAccept = R.string.permissionAccept;
    /**
     * Declining is bound to the permissionDeny resource.
     */
    public static final int permissionDecline = R.string.permissionDeny;
    public static final int permissionDeniedMessage = R.string.card_storage_denied;
    public static final int shareSubject = R.string.share_subject;
    public static final int shareChooserTitle = R.string.share_via;
    public static final int dailyVerseLabel = R.string.card_new_background;
    /**
     * This is a string resource, so a caller that needs a number must parse it.
     */
    public static final int adFrequencyDefault = R.string.ad_interval;
}
