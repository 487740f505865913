/*
 * Holds the id of the preferences XML.
 */
package res;

import biblia.de.estudio.reina.valera.R;

/** The settings screen's preferences, whose defaults the Application loads. */
public final class PrefsXml {
    public static final int defaultPreferences = R.xml.preferences;
}
