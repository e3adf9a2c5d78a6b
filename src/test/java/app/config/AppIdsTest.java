package app.config;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import hk.dorvira.forum.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppIdsTest {
    @Test
    public void resourceWinsAndDefaultFillsIn() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.google_app_id), AppIds.getGoogleAppId(app, "google_app_id", "given"));
        Context noResource = new ContextWrapper(app) {
            @Override public Resources getResources() { return Resources.getSystem(); }
        };
        assertEquals("given", AppIds.getGoogleAppId(noResource, "google_app_id", "given"));
        assertEquals(app.getPackageName(), AppIds.getGoogleAppId(noResource, "google_app_id", null));
    }
}
