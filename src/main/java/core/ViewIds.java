/*
 * Maps the view ids of the shared screen frame (toolbar, its title, coordinator, app bar, scroll
 * view and fragment container) to the names the screens use.
 */
package core;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class ViewIds {

    public static final int toolbar = R.id.toolbar;
    public static final int toolbar_title = R.id.toolbar_title;
    public static final int coordinator_layout = R.id.coordinator_layout;
    public static final int app_bar_layout = R.id.app_bar_layout;
    public static final int nested_scroll_view = R.id.nested_scroll_view;
    public static final int fragment_container = R.id.fragment_container;
}
