/*
 * One animation id, list_enter, given a shorter field name.
 */
package app;

import biblia.de.estudio.reina.valera.R;

/** Animations under the names FornicaMiser uses. */
public final class RAnim {

    public static final int listEnter = R.anim.list_enter;
}
