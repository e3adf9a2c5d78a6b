/*
 * Builds the context a view should inflate with. It applies the Material theme overlay named by
 * the view's style, then puts any explicit theme attribute on top of it.
 */
package ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public abstract class ThemeOverlays {

    private static final int[] THEME_ATTRS = new int[] {android.R.attr.theme, R.attr.theme};
    private static final int[] OVERLAY_ATTRS = new int[] {R.attr.materialThemeOverlay};

    /**
     * Prefers android:theme over app:theme and returns 0 when neither is set. The index order
     * matches THEME_ATTRS.
     */
    private static int readThemeOverlayId(Context context, AttributeSet attrs){
        TypedArray a = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        int androidThemeId = a.getResourceId(0, 0);
        int appCompatThemeId = a.getResourceId(1, 0);
        a.recycle();

        return androidThemeId != 0 ? androidThemeId : appCompatThemeId;
    }

    private static int readMaterialOverlayId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        // Resolves materialThemeOverlay from the XML attrs first, then the default style
        // attribute, then the default style resource; 0 means none was found.
        TypedArray a = context.obtainStyledAttributes(attrs, OVERLAY_ATTRS, defStyleAttr, defStyleRes);
        int materialThemeOverlayId = a.getResourceId(0, 0);
        a.recycle();

        return materialThemeOverlayId;
    }

    // Wraps the context in the material theme overlay unless it is already applied,
    // then re-applies any android:theme / app:theme given in the attributes.
    public static Context wrapWithOverlay(
                Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        int materialThemeOverlayId = readMaterialOverlayId(context, attrs, defStyleAttr, defStyleRes);
        // If the context already wraps this same overlay, wrapping it again would stack the
        // overlay twice, so the original context is returned.
        boolean themeWrapperOverlayApplied = context instanceof ContextThemeWrapper
                    && ((ContextThemeWrapper) context).getThemeResId() == materialThemeOverlayId;

        if(materialThemeOverlayId != 0 && !themeWrapperOverlayApplied){
            Context contextThemeWrapper = new ContextThemeWrapper(context, materialThemeOverlayId);

            int androidThemeId = readThemeOverlayId(context, attrs);
            if(androidThemeId != 0){
                // Applied with force true so values from the explicit theme win over the ones the
                // overlay set.
                contextThemeWrapper.getTheme().applyStyle(androidThemeId, true);
            }

            return contextThemeWrapper;
        }

        return context;
    }

}
