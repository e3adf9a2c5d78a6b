/*
 * Decides whether the process runs as an instant app and caches the answer per application context
 * in static fields, guarded by the class lock of the synchronized method. Passing a different
 * application context forces a fresh check.
 */
package app.context;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

public abstract class InstantAppChecker {
    private static Context instantAppContext;
    private static Boolean isInstantApp;

    /**
     * 判断是否在免安装 app 上运行
     *
     * @param context a valid {@link Context}
     * @return true if running in an instant app, otherwise false
     */
    public static synchronized boolean isInstantApp(Context context) {
        Context ctx = context.getApplicationContext();
        // Compares by identity, so only the same application context instance reuses the stored
        // result.
        if (instantAppContext != null && isInstantApp != null && instantAppContext == ctx) {
            return isInstantApp;
        }
        isInstantApp = null;
        if (PlatformVersion.isAtLeastO()) {
            isInstantApp = ctx.getPackageManager().isInstantApp();
        } else {
            try {
                // Before O, the answer rests on whether this class loader can load the runtime
                // class.
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                isInstantApp = true;
            } catch (ClassNotFoundException e) {
                isInstantApp = false;
            }
        }
        instantAppContext = ctx;
        return isInstantApp;
    }
}
