package app.config;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;

public abstract class AppIds {

    /**
     * get google_app_id
     */
    public static String getGoogleAppId(Context context, String paramName, String defaultAppId){
        Preconditions.checkNotNull(context);
        // A null or empty defaultAppId is replaced by AppConfig.getDefaultId before the resource
        // lookup.
        return AppConfig.getStringResource("google_app_id", context.getResources(), TextUtils.isEmpty(defaultAppId) ? AppConfig.getDefaultId(context) : defaultAppId);
    }

}
