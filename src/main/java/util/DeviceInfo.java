/*
 * Answers questions about the device through the system services and the package manager. It
 * reports whether a network is connected, the app's version code, the device id, whether given
 * packages are installed and whether the manifest requests a permission. It also sizes the
 * verse-card text. The single constant holds no state, so each call reads the system afresh.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/** The device and its network (deviceInfo, device, connectivity, status, deviceUtils, deviceChecks). */
public enum DeviceInfo {
    wderraMisera;

    public boolean isOnline(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network (null) counts as offline.
        return network != null && network.isConnected();
    }

    /** The installed app's version code, 0 if the package can't be read. */
    public int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // The verse cards (MandaAurora's deviceUtils, AbrieVienen's deviceChecks).

    /**
     * The verse text size (sp) for a card of the given size level (1 small .. 55 tall): larger on a
     * taller card, smaller for a longer text, so it fits the card.
     */
    public float fitTextSize(int level, String text) {
        // Level 10 gives 12 + 6 = 18 sp, and level 55 gives 45 sp. A 480-character text then
        // scales 18 by the square root of 120/480, which is 0.5, to 9, and the floor lifts that to
        // 10. A null text, or one of 120 characters or fewer, keeps the level's size.
        float size = 12f + level * 0.6f;
        int length = text == null ? 0 : text.length();
        if (length > 120) size *= (float) Math.sqrt(120.0 / length);
        return Math.max(10f, size);
    }

    public boolean isAppInstalled(Context context, String packageName) {
        try {
            // Only whether the lookup throws matters. Flags 0 asks for no extra package data.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isInstalled(Context context, String packageName) {
        return isAppInstalled(context, packageName);
    }

    public boolean hasFacebook(Context context) {
        // True when any one of the four listed packages is installed.
        return isAppInstalled(context, "com.facebook.katana") || isAppInstalled(context, "com.facebook.orca")
                || isAppInstalled(context, "com.facebook.android") || isAppInstalled(context, "com.facebook.lite");
    }

    public boolean hasInstagram(Context context) {
        return isAppInstalled(context, "com.instagram.android");
    }

    public boolean hasWhatsapp(Context context) {
        return isAppInstalled(context, "com.whatsapp");
    }

    /** Whether the app's manifest asks for the permission (on this device's SDK). */
    public boolean declaresPermission(Context context, String permission) {
        try {
            // GET_PERMISSIONS fills requestedPermissions. An app that requests none leaves it
            // null, which reads as false.
            String[] requested = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            return requested != null && java.util.Arrays.asList(requested).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
