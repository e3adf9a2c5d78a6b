/*
 * Checks that ThemeOverlays.wrapWithOverlay reads materialThemeOverlay from the given attributes
 * and wraps the context in a ContextThemeWrapper with that style. It also checks that a context
 * already wrapped this way is returned unchanged instead of being wrapped again.
 */
package ui.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeOverlaysTest {
    @Test
    public void wrapsWithOverlayOnce() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.MaterialComponents.Dark").build();
        Context wrapped = ThemeOverlays.wrapWithOverlay(RuntimeEnvironment.getApplication(), attrs, 0, 0);
        assertEquals(R.style.ThemeOverlay_MaterialComponents_Dark, ((ContextThemeWrapper) wrapped).getThemeResId());
        // assertSame rather than assertEquals: the second call must return the very same object,
        // not another wrapper around it.
        assertSame(wrapped, ThemeOverlays.wrapWithOverlay(wrapped, attrs, 0, 0));
    }
}
