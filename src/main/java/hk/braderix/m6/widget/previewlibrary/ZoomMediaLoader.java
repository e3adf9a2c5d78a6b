package hk.braderix.m6.widget.previewlibrary;

import hk.braderix.m6.widget.previewlibrary.widget.TopicDetailPopImageLoader;

/**
 * Holds the loader that the preview screen draws its images with. The last init wins for every
 * later preview.
 */
public class ZoomMediaLoader {

    private static final ZoomMediaLoader INSTANCE = new ZoomMediaLoader();

    private TopicDetailPopImageLoader loader;

    private ZoomMediaLoader() {
    }

    public static ZoomMediaLoader getInstance() {
        return INSTANCE;
    }

    public void init(TopicDetailPopImageLoader loader) {
        this.loader = loader;
    }

    public TopicDetailPopImageLoader getLoader() {
        return loader;
    }
}
