/*
 * Looks up the app's string resources by name at run time, and gives the package name as the
 * default id.
 */
package app.config;

import android.content.Context;
import android.content.res.Resources;

import hk.dorvira.forum.R;

public abstract class AppConfig {

    /**
     * get a string resource of the app by name, or defaultValue when the app has none
     */
    public static String getStringResource(String name, Resources resources, String defaultValue){
        // The resource is searched in the package that holds R, and getIdentifier returns 0 when
        // no string has that name.
        int id = resources.getIdentifier(name, "string", R.class.getPackage().getName());
        return id == 0 ? defaultValue : resources.getString(id);
    }

    /**
     * the default id is the package name of the context
     */
    public static String getDefaultId(Context context){
        return context.getPackageName();
    }

}
