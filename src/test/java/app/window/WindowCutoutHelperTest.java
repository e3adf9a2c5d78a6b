/*
 * Checks that WindowCutoutHelper.setLayoutInDisplayCutoutMode writes the given mode into the
 * layoutInDisplayCutoutMode field of the LayoutParams it is passed.
 */
package app.window;

import static org.junit.Assert.assertEquals;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowCutoutHelperTest {
    @Test
    public void setsCutoutMode() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // SHORT_EDGES differs from the DEFAULT mode a new LayoutParams starts with, so the assert
        // can only pass if the field was written.
        WindowCutoutHelper.setLayoutInDisplayCutoutMode(params,
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                params.layoutInDisplayCutoutMode);
    }
}
