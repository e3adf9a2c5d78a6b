/*
 * Tests PermissionHelper.hasStoragePermission and requestStoragePermission by granting permissions
 * on the shadow application and reading back the last permission request. At SDK 35 both
 * READ_MEDIA_IMAGES and READ_MEDIA_AUDIO are needed, and a request asks only for the one that is
 * missing. At SDK 30 both external-storage permissions are needed, and below SDK 23 the check is
 * always true.
 */
package hk.braderix.m6.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Only the SDK 35 jar is here, so the older branches are reached by setting the SDK_INT that
 * PermissionHelper reads.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void restoreSdk() {
        // SDK_INT is a static field, so a changed value would carry into the next test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void tiramisuNeedsBothMediaPermissionsAndAsksOnlyForTheMissingOne() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // READ_MEDIA_IMAGES alone is not enough at SDK 35.
        assertFalse(PermissionHelper.hasStoragePermission(activity));

        PermissionHelper.requestStoragePermission(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request uses code 5 and lists only READ_MEDIA_AUDIO, the permission still missing.
        assertEquals(5, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_AUDIO}, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        assertTrue(PermissionHelper.hasStoragePermission(activity));
    }

    @Test
    public void belowTiramisuNeedsBothStoragePermissions() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        // At SDK 30 neither the media permissions nor READ_EXTERNAL_STORAGE is enough on its own;
        // WRITE_EXTERNAL_STORAGE is needed too.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertFalse(PermissionHelper.hasStoragePermission(activity));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(PermissionHelper.hasStoragePermission(activity));
    }

    @Test
    public void belowMarshmallowIsAlwaysGranted() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        // Runtime permissions began at SDK 23, so at 22 the check is true with nothing granted.
        assertTrue(PermissionHelper.hasStoragePermission(activity));
    }
}
