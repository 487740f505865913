/*
 * A single constant with no logic; its value changes only when R's array set does.
 */
package app;

import biblia.de.estudio.reina.valera.R;

/** Arrays under the names FornicaMiser uses. */
public final class RArray {

    public static final int ttsErrors = R.array.tts_errors;
}
