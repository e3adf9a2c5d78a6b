/*
 * Loads a remote image into an ImageView through Glide with one call, with the same drawable as
 * placeholder and error image.
 */
package app.image;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public abstract class ImageLoader {
    /**
     * Loads url into imageView with Glide. The placeholder shows until the image arrives and
     * stays when the load fails.
     */
    public static void loadImage(Context context, String url, ImageView imageView, int placeholder) {
        // Glide.with ties the request to the given context's lifecycle.
        Glide.with(context)
                .load(url)
                .placeholder(placeholder)
                .error(placeholder)
                .into(imageView);
    }
}
