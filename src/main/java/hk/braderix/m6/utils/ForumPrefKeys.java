/*
 * Shared mutable static flags and preference keys. The interstitial interval is 55 × 60 × 1000 =
 * 3,300,000 ms, that is 55 minutes.
 */
package hk.braderix.m6.utils;

public abstract class ForumPrefKeys {

    public static boolean adEnabled = true;
    public static boolean adDebugMode = false;

    public static String LAST_CLICK_KEY = "last_click";
    public static String INTERSTITIAL_TIMESTAMP_KEY = "Interstitial_Loaded_Timestamp";

    public static long INTERSTITIAL_INTERVAL_MS = 55 * 60 * 1000;

}
