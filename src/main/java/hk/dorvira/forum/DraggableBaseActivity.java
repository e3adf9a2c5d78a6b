/*
 * Abstract photo-upload activity that passes its three settings upward and requires subclasses to
 * implement bindDraggableViews.
 */
package hk.dorvira.forum;

public abstract class DraggableBaseActivity extends UploadPhotoBaseActivity {

    public DraggableBaseActivity(String action, boolean cropEnabled, boolean refreshProfileOnResume) {
        super(action, cropEnabled, refreshProfileOnResume);
    }

    public abstract void bindDraggableViews();
}
