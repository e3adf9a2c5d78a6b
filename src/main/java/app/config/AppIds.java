package app.config;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;

public abstract class AppIds {

    /**
     * get google_app_id
     */
    public static String getGoogleAppId(Context context, String paramName, String realAppId){
        Preconditions.checkNotNull(context);
        // A null or empty realAppId is replaced by AppConfig.getDefaultId before the resource
        // lookup.
        return AppConfig.getStringResource("google_app_id", context.getResources(), TextUtils.isEmpty(realAppId) ? AppConfig.getDefaultId(context) : realAppId);
    }

}
