package hk.braderix.m6.widget.previewlibrary.widget;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * The app's loader for the image preview: Glide loads the full image into the preview's view.
 */
public class TopicDetailPopImageLoader {

    public void displayImage(ImageView imageView, String url) {
        Glide.with(imageView.getContext())
                .load(url)
                .into(imageView);
    }
}
