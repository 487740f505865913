/*
 * Maps the name appear onto the verse_appear animation resource.
 */
package common;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class AnimIds {

    public static final int appear = R.anim.verse_appear;
}
