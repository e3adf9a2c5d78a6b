package hk.dorvira.forum;

/**
 * Subclasses must implement bindDraggableViews. Constructor arguments pass unchanged to
 * UploadPhotoBaseActivity.
 */
public abstract class DraggableBaseActivity extends UploadPhotoBaseActivity {

    public DraggableBaseActivity(String analyticstrackingPageName, boolean useRefreshLayout, boolean setAnalyticsTrackingPage) {
        super(analyticstrackingPageName, useRefreshLayout, setAnalyticsTrackingPage);
    }

    public abstract void bindDraggableViews();
}
