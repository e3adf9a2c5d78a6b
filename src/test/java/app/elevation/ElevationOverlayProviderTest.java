package app.elevation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ElevationOverlayProviderTest {
    @Test
    public void overlayOnlyWhenThemeEnablesIt() {
        Context dark = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents);
        int darkSurface = MaterialColors.getColor(dark, R.attr.colorSurface, 0);
        int overlaid = new ElevationOverlayProvider(dark).compositeOverlayWithThemeSurfaceColor(8f);
        assertTrue(Color.red(overlaid) > Color.red(darkSurface));

        Context light = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light);
        int lightSurface = MaterialColors.getColor(light, R.attr.colorSurface, 0);
        assertEquals(lightSurface, new ElevationOverlayProvider(light).compositeOverlayWithThemeSurfaceColor(8f));
    }
}
