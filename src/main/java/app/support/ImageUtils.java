/*
 * Decodes a drawable resource into a bitmap and shows it as a circular, anti-aliased image in the
 * given ImageView.
 */
package app.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

public abstract class ImageUtils {
    /**
     * If decoding yields no bitmap the view is left as it was, and any exception is swallowed, so
     * callers get no sign of failure.
     */
    public static synchronized void setRoundedImage(Context ctx, ImageView iv, int drawableId) {
        try {
            Resources res = ctx.getResources();
            RoundedBitmapDrawable roundDrawable;
            Bitmap bitmap = BitmapFactory.decodeResource(res, drawableId);
            if (bitmap != null && (roundDrawable = RoundedBitmapDrawableFactory.create(res, bitmap)) != null) {
                roundDrawable.setCircular(true);
                roundDrawable.setAntiAlias(true);
                iv.setImageDrawable(roundDrawable);
            }
        } catch (Exception e) {
        }
    }
}
