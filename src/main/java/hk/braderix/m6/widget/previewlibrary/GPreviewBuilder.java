package hk.braderix.m6.widget.previewlibrary;

import android.app.Activity;
import android.content.Intent;

import hk.braderix.m6.widget.previewlibrary.entity.ThumbViewInfo;

import java.util.ArrayList;

/**
 * Opens the full-screen image preview (GPreviewActivity).
 */
public final class GPreviewBuilder {

    private final Activity activity;
    private final Intent intent;

    private GPreviewBuilder(Activity activity) {
        this.activity = activity;
        this.intent = new Intent(activity, GPreviewActivity.class);
    }

    public static GPreviewBuilder from(Activity activity) {
        return new GPreviewBuilder(activity);
    }

    public GPreviewBuilder setData(ArrayList<ThumbViewInfo> imgUrls) {
        intent.putParcelableArrayListExtra(GPreviewActivity.KEY_IMAGE_PATHS, imgUrls);
        return this;
    }

    public GPreviewBuilder setCurrentIndex(int currentIndex) {
        intent.putExtra(GPreviewActivity.KEY_POSITION, currentIndex);
        return this;
    }

    public GPreviewBuilder setType(IndicatorType type) {
        intent.putExtra(GPreviewActivity.KEY_TYPE, type);
        return this;
    }

    public void start() {
        activity.startActivity(intent);
    }

    /**
     * Number shows the indicator as "2/5".
     */
    public enum IndicatorType {
        Number
    }
}
