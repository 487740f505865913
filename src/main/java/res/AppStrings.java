/*
 * String ids for the Application; resourceDbName is the resource j3.Strings binds to notesFilter
 * and markFilter.
 */
package res;

import biblia.de.estudio.reina.valera.R;

/** String resources the Application reads. */
public final class AppStrings {
    public static final int noticeText = R.string.noticeText;
    public static final int shareUrl = R.string.shareUrl;
    public static final int resourceDbName = R.string.resource_db;
}
