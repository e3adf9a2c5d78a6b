package hk.dorvira.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.json.forum.MyUserProfileItem;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.StorageUtils;
import hk.braderix.m6.utils.StringHashUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Drives LoginActivity under Robolectric against the stub server. It covers the storage-permission
 * gate, the device-id copies kept in Documents and Downloads, log-in by hand and from intent
 * extras, registration behind the guidelines dialog, and the clear and back buttons. Most tests go
 * through start, which grants STORAGE first so the form shows without a permission request. The
 * permission test builds the activity itself so it can see that request. Results that depend on a
 * server reply are awaited with waitFor, while purely local checks read the views right after a
 * click.
 */
public class LoginActivityTest extends ForumTestBase {
    private LoginActivity start(Intent intent) {
        // Granted before the activity is built, so its permission check passes during setup and
        // the login form is shown at once.
        shadowOf((Application) context).grantPermissions(STORAGE);
        // setup() runs the activity through create, start and resume, so any work it does on start
        // has already happened.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * setText replaces the field's whole content, so retyping a field discards what the test
     * entered earlier.
     */
    private static void type(LoginActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(LoginActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Registration only goes out once the guidelines dialog is accepted, so each registration
     * attempt in the tests passes through here.
     */
    private void acceptGuidelines(LoginActivity activity) {
        click(activity, R.id.switch_register_button);
        // Matches only the first 20 characters of the guidelines text, which must therefore be at
        // least 20 long or substring throws.
        assertTrue(shows(activity, context.getString(R.string.forum_guidelines).substring(0, 20)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the positive button posted, such as the form checks or the request start,
        // before the test looks again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutStorageTheScreenAsksADenialClosesItAndAGrantShowsTheLoginForm() {
        // Built without start(), so no permission is granted and the activity must request one
        // itself.
        LoginActivity denied = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
        // The same code 5 is handed back to onRequestPermissionsResult below, as the platform
        // would pass it.
        assertEquals(5, request.requestCode);
        assertEquals(View.GONE, denied.findViewById(R.id.login_form_main_layout).getVisibility());
        // The shadow application is updated to match the result array, so a later permission check
        // inside the activity agrees with it.
        shadowOf((Application) context).denyPermissions(request.requestedPermissions);
        denied.onRequestPermissionsResult(5, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // A denial raises an explanation dialog instead of closing the screen at once; only its
        // positive button finishes the activity.
        assertTrue(shows(denied, context.getString(R.string.register_permission_required_err_msg)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(denied.isFinishing());

        // A second instance is needed because the first has finished; permissions are still
        // ungranted, so it asks again.
        LoginActivity granted = Robolectric.buildActivity(LoginActivity.class).setup().get();
        request = shadowOf(granted).getLastRequestedPermission();
        shadowOf((Application) context).grantPermissions(request.requestedPermissions);
        granted.onRequestPermissionsResult(5, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // After a grant the login radio is pre-selected and only the login form is visible, with
        // the register form and intro hidden.
        assertTrue(((RadioButton) granted.findViewById(R.id.login_radio)).isChecked());
        assertEquals(View.VISIBLE, granted.findViewById(R.id.login_form_main_layout).getVisibility());
        assertEquals(View.GONE, granted.findViewById(R.id.register_form_main_layout).getVisibility());
        assertEquals(View.GONE, granted.findViewById(R.id.intro_layout).getVisibility());
    }

    @Test
    public void theDeviceIdIsKeptInTheDocumentsAndDownloadsFiles() throws Exception {
        // Both copies use the same file name under different public directories, and each holds
        // encoded key=value lines.
        File documents = new File(StorageUtils.getDocumentsDir(), MyApplication.audioFileName);
        File downloads = new File(StorageUtils.getDownloadsDir(), MyApplication.audioFileName);
        // Read before the activity starts, so this is the id held privately before any file
        // exists.
        String privateId = DBStoreUtils.INSTANCE.getDevId(context);
        // Storage is marked mounted, so the activity's file handling on start is not skipped.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Neither file: the private id goes to both, one encoded key=value line each.
        LoginActivity activity = start(new Intent(context, LoginActivity.class));
        // Each line is compared in encoded form, so the file never holds "dev_id=" in plain text.
        String line = StringHashUtils.encode("dev_id=" + privateId);
        assertEquals(line, Files.readAllLines(documents.toPath()).get(0));
        assertEquals(line, Files.readAllLines(downloads.toPath()).get(0));

        // Both: the Documents id wins, else a non-blank Downloads id.
        StorageUtils.writeDocumentsMap(Collections.singletonMap("dev_id", "doc-id"));
        // Called directly to re-run the same reconciliation that ran on start, after the test has
        // rewritten the files.
        activity.checkDeviceIdStorage();
        assertEquals("doc-id", DBStoreUtils.INSTANCE.getDevId(context));
        // A single space counts as blank, so the Documents entry loses to the Downloads one on the
        // next check.
        StorageUtils.writeDocumentsMap(Collections.singletonMap("dev_id", " "));
        StorageUtils.writeDownloadsMap(Collections.singletonMap("dev_id", "download-id"));
        activity.checkDeviceIdStorage();
        assertEquals("download-id", DBStoreUtils.INSTANCE.getDevId(context));

        // Downloads only: a non-blank id there is adopted and copied to Documents, else the private
        // id goes to Documents with the other Downloads entries.
        documents.delete();
        activity.checkDeviceIdStorage();
        assertEquals("download-id", DBStoreUtils.INSTANCE.getDevId(context));
        assertEquals("download-id", StorageUtils.readDocumentsMap().get("dev_id"));
        documents.delete();
        // Downloads now has no dev_id, so the device's current id (download-id, adopted above) is
        // what goes to Documents, alongside the "other" entry.
        StorageUtils.writeDownloadsMap(Collections.singletonMap("other", "x"));
        activity.checkDeviceIdStorage();
        assertEquals("download-id", StorageUtils.readDocumentsMap().get("dev_id"));
        assertEquals("x", StorageUtils.readDocumentsMap().get("other"));
        // Documents only: the same with the two files swapped.
        downloads.delete();
        StorageUtils.writeDocumentsMap(Collections.singletonMap("dev_id", "doc-id"));
        activity.checkDeviceIdStorage();
        assertEquals("doc-id", DBStoreUtils.INSTANCE.getDevId(context));
        assertEquals("doc-id", StorageUtils.readDownloadsMap().get("dev_id"));
        downloads.delete();
        // Documents has no dev_id now, so the device's current id, doc-id, is written back to
        // Downloads.
        StorageUtils.writeDocumentsMap(Collections.singletonMap("other", "x"));
        activity.checkDeviceIdStorage();
        assertEquals("doc-id", StorageUtils.readDownloadsMap().get("dev_id"));
    }

    @Test
    public void logInRefusesEmptyFieldsAndAWrongPasswordThenStoresTheProfile() {
        LoginActivity activity = start(new Intent(context, LoginActivity.class));
        // An empty form is refused locally, so the message appears without waiting for any
        // request.
        click(activity, R.id.login_button);
        assertTrue(shows(activity, context.getString(R.string.error_empty)));

        type(activity, R.id.login_email_edit, "ada@example.com");
        type(activity, R.id.login_password_edit, "nope");
        click(activity, R.id.login_button);
        // The message text comes from the stub's reply, so the test must wait for the background
        // request.
        waitFor(() -> shows(activity, "wrong password"));
        TextView password = activity.findViewById(R.id.login_password_edit);
        // After a wrong password the field must no longer use PasswordTransformationMethod.
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        type(activity, R.id.login_password_edit, "ada-pass");
        click(activity, R.id.login_button);
        // A successful login finishes the screen; only after that are the stored profile and login
        // flag checked.
        waitFor(activity::isFinishing);
        MyUserProfileItem me = DBStoreUtils.INSTANCE.getMyUserProfile(context);
        assertEquals("Ada", me.userProfileItem.nick_name);
        assertEquals("ada-pass", me.password);
        assertTrue(DBStoreUtils.INSTANCE.isLoggedIn(context));
    }

    @Test
    public void withoutTheServerLogInShowsAConnectionError() {
        // Port 1 is set before the activity starts, so every request from this screen fails to
        // connect.
        serverDown();
        LoginActivity activity = start(new Intent(context, LoginActivity.class));
        type(activity, R.id.login_email_edit, "ada@example.com");
        type(activity, R.id.login_password_edit, "ada-pass");
        click(activity, R.id.login_button);
        waitFor(() -> shows(activity, context.getString(R.string.connection_error)));
        // A failed connection must leave no profile stored at all.
        assertNull(DBStoreUtils.INSTANCE.getMyUserProfile(context));
    }

    @Test
    public void startedWithSavedCredentialsItLogsInByItself() {
        // The "nick_name" extra carries the email and "password" the password; together they make
        // the screen log in during start without any click.
        Intent intent = new Intent(context, LoginActivity.class).putExtra("nick_name", "ben@example.com").putExtra("password", "ben-pass");
        LoginActivity activity = start(intent);
        waitFor(activity::isFinishing);
        // "2" is the seeded id of Ben, proving the stored profile came from the server's reply for
        // these credentials.
        assertEquals("2", DBStoreUtils.INSTANCE.getMyUserProfile(context).userProfileItem.id);
    }

    @Test
    public void registerAcceptsTheGuidelinesThenRegistersAndLogsIn() {
        LoginActivity activity = start(new Intent(context, LoginActivity.class));
        // Switching the radio swaps which form is visible, which the next two checks confirm.
        click(activity, R.id.register_radio);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.register_form_main_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_form_main_layout).getVisibility());
        type(activity, R.id.register_nickname_edit, "Cy");
        type(activity, R.id.register_email_edit, "ben@example.com");
        type(activity, R.id.register_password_edit, "cy-pass");
        type(activity, R.id.register_confirm_password_edit, "cy-typo");
        // Mismatched confirmation is caught locally after the guidelines are accepted, so no
        // request is sent.
        acceptGuidelines(activity);
        assertTrue(shows(activity, context.getString(R.string.error_password_not_same)));

        type(activity, R.id.register_confirm_password_edit, "cy-pass");
        acceptGuidelines(activity);
        waitFor(() -> shows(activity, "this email is already registered"));

        type(activity, R.id.register_email_edit, "cy@example.com");
        // The guidelines must be accepted again on every attempt; accepting them once does not
        // carry over.
        acceptGuidelines(activity);
        waitFor(activity::isFinishing);
        MyUserProfileItem me = DBStoreUtils.INSTANCE.getMyUserProfile(context);
        assertEquals("Cy", me.userProfileItem.nick_name);
        assertEquals("cy-pass", me.password);
        assertTrue(DBStoreUtils.INSTANCE.isLoggedIn(context));
    }

    @Test
    public void clearButtonsEmptyTheirFormsAndBackCloses() {
        LoginActivity activity = start(new Intent(context, LoginActivity.class));
        type(activity, R.id.login_email_edit, "ada@example.com");
        // Each clear button empties its own form, so the login and register fields are checked
        // separately.
        click(activity, R.id.login_clear_button);
        assertEquals("", ((EditText) activity.findViewById(R.id.login_email_edit)).getText().toString());
        type(activity, R.id.register_nickname_edit, "Cy");
        click(activity, R.id.register_clear_button);
        assertEquals("", ((EditText) activity.findViewById(R.id.register_nickname_edit)).getText().toString());
        // Back finishes the activity straight away, with no dialog to confirm.
        click(activity, R.id.login_back_button);
        assertTrue(activity.isFinishing());
    }
}
