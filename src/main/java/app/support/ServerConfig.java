/*
 * Picks the server the app talks to, letting a stored preference override the built-in resource
 * value.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;

import hk.dorvira.forum.R;

/**
 * The forum server's host[:port], without scheme or trailing slash, for forms and images alike:
 * "server_host" in the private "forum" SharedPreferences when a run or a test has set it,
 * otherwise the string resource server_host.
 */
public class ServerConfig {

    public static String getHost(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("forum", Context.MODE_PRIVATE);
        // The resource is read on every call, even when the preference exists, because it is the
        // default argument.
        return preferences.getString("server_host", context.getString(R.string.server_host));
    }
}
