package app.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContextPermissionHelperTest {
    @Test
    public void answersForOwnPackage() {
        Application app = RuntimeEnvironment.getApplication();
        ContextPermissionHelper helper = new ContextPermissionHelper(app);
        assertFalse(helper.isCallerInstantApp());
        assertEquals(PackageManager.PERMISSION_GRANTED,
                helper.checkPackagePermission(Manifest.permission.INTERNET, app.getPackageName()));
        assertEquals(PackageManager.PERMISSION_DENIED,
                helper.checkPackagePermission(Manifest.permission.READ_CONTACTS, app.getPackageName()));
    }
}
