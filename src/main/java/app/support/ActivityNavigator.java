/*
 * Static helpers that read the screen width and the installed package's version, and open an app's
 * page in the store.
 */
package app.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public abstract class ActivityNavigator {

    public static int getDisplayWidth(Context context) {
        // Width in raw pixels for the current orientation, not density-independent units.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The manifest's android:versionCode, or 0 when the package cannot be read. */
    public static int getVersionCode(Context context) {
        try {
            // Flags 0 asks for no extra package data, which is enough for the version fields.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The manifest's android:versionName, or null when the package cannot be read. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Opens the package's page in the store app, or on the store's web site when no store app is
     * installed.
     */
    public static void openAppPage(Activity activity, String packageName) {
        try {
            // The market scheme is handled only by a store app. When none is installed,
            // startActivity throws ActivityNotFoundException, and that exception is what triggers
            // the fallback. If the web fallback also finds no handler, its exception reaches the
            // caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

}
