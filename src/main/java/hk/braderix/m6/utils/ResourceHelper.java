/*
 * Looks up resource values and ids by name within the app's own package.
 */
package hk.braderix.m6.utils;

import android.content.Context;

public class ResourceHelper {

    public int getDimensionPixels(Context ctx, int id) {
        return (int) ctx.getResources().getDimension(id);
    }

    public int getIdByName(Context ctx, String idName) {
        return this.getResourceId(ctx, "id", idName);
    }

    public int getResourceId(Context ctx, String type, String name) {
        // Returns 0 when no such resource exists.
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

}
