/*
 * Tests the profile editor, both as opened from the profile page and when started directly with an
 * action extra. One test clicks each profile row and confirms a new value, then checks that the
 * page shows it after a pause and resume. The other test checks that a password mismatch is
 * refused on the device, and that a server refusal keeps the editor open with the server's
 * message.
 */
package hk.dorvira.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

import hk.braderix.m6.utils.DBStoreUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class EditMyInfoActivityTest extends ForumTestBase {

    /**
     * Builds the editor through setup with only the action extra, so a test can open one edit mode
     * without going through the profile page.
     */
    private EditMyInfoActivity edit(String action) {
        return Robolectric.buildActivity(EditMyInfoActivity.class, new Intent(context, EditMyInfoActivity.class).putExtra("action", action)).setup().get();
    }

    private static void type(EditMyInfoActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void eachFieldEditIsSentStoredAndShownOnMyPage() {
        signIn("1", "Ada", "ada-pass");
        ActivityController<MyInfoActivity> myPage = Robolectric.buildActivity(MyInfoActivity.class).setup();
        // The three arrays are parallel: index i pairs a clickable row, the view on the page that
        // shows that field, and the value typed into the editor.
        int[] rows = {R.id.row_nickname, R.id.row_line, R.id.row_wechat, R.id.row_whatsapp, R.id.row_email};
        int[] shown = {R.id.my_nickname, R.id.my_line, R.id.my_wechat, R.id.my_whatsapp, R.id.my_email};
        String[] values = {"Ada L", "ada-line", "ada-wechat", "+852 5555 0000", "ada@new.example"};
        for (int i = 0; i < rows.length; i++) {
            myPage.get().findViewById(rows[i]).performClick();
            // The editor is built from the intent the page itself started, so the action extra
            // comes from the page and not from the test.
            Intent started = shadowOf(myPage.get()).getNextStartedActivity();
            EditMyInfoActivity activity = Robolectric.buildActivity(EditMyInfoActivity.class, started).setup().get();
            type(activity, R.id.input_edit, values[i]);
            activity.findViewById(R.id.confirm_button).performClick();
            waitFor(activity::isFinishing);
            // The page is only read after a pause and resume, so the new value is expected to
            // appear when the page resumes.
            myPage.pause().resume();
            assertEquals(values[i], ((TextView) myPage.get().findViewById(shown[i])).getText().toString());
        }
        assertEquals("ada@new.example", DBStoreUtils.INSTANCE.getMyUserProfile(context).userProfileItem.email);
        // Editing every other field must leave the stored password as it was at sign-in.
        assertEquals("ada-pass", DBStoreUtils.INSTANCE.getMyUserProfile(context).password);
    }

    @Test
    public void aNewPasswordMustMatchItsConfirmationAndARefusalShowsTheServersMessage() {
        signIn("1", "Ada", "ada-pass");
        EditMyInfoActivity activity = edit("password");
        type(activity, R.id.new_password_edit, "new-pass");
        type(activity, R.id.confirm_password_edit, "new-typo");
        activity.findViewById(R.id.confirm_button).performClick();
        assertTrue(shows(activity, context.getString(R.string.password_not_match)));
        TextView newPassword = activity.findViewById(R.id.new_password_edit);
        // After the mismatch the new-password field no longer masks its text.
        assertFalse(newPassword.getTransformationMethod() instanceof PasswordTransformationMethod);

        // Only the confirmation is retyped; the new-password field keeps its earlier text.
        type(activity, R.id.confirm_password_edit, "new-pass");
        activity.findViewById(R.id.confirm_button).performClick();
        waitFor(activity::isFinishing);
        assertEquals("new-pass", DBStoreUtils.INSTANCE.getMyUserProfile(context).password);

        EditMyInfoActivity email = edit("email");
        type(email, R.id.input_edit, "ben@example.com");
        email.findViewById(R.id.confirm_button).performClick();
        waitFor(() -> shows(email, "this email is already registered"));
        assertFalse(email.isFinishing());
    }
}
