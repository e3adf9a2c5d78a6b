package hk.dorvira.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import hk.braderix.m6.json.forum.MyUserProfileItem;
import hk.braderix.m6.utils.DBStoreUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Exercises MyInfoActivity, the signed-in user's page. The tests check that it shows the stored
 * profile, that each row opens EditMyInfoActivity with its own action extra, and that log-out and
 * account removal both end the session. myPage seeds Ada with an email added to her stored
 * profile, because signIn stores only id, nick name and password. Unregistering runs
 * UnregisterActivity separately and hands its result back to the page, then asks the stub directly
 * whether the login still works.
 */
public class MyInfoActivityTest extends ForumTestBase {

    private MyInfoActivity myPage() {
        signIn("1", "Ada", "ada-pass");
        MyUserProfileItem me = DBStoreUtils.INSTANCE.getMyUserProfile(context);
        // signIn leaves the email unset, so it is added and the profile saved again before the
        // page reads it.
        me.userProfileItem.email = "ada@example.com";
        DBStoreUtils.INSTANCE.saveMyUserProfile(context, me);
        return Robolectric.buildActivity(MyInfoActivity.class).setup().get();
    }

    @Test
    public void myPageShowsTheStoredProfileAndEachFieldOpensItsEditScreen() {
        MyInfoActivity activity = myPage();
        assertEquals("Ada", ((TextView) activity.findViewById(R.id.my_nickname)).getText().toString());
        assertEquals("ada@example.com", ((TextView) activity.findViewById(R.id.my_email)).getText().toString());
        int[] rows = {R.id.row_nickname, R.id.row_line, R.id.row_wechat, R.id.row_whatsapp, R.id.row_email, R.id.row_password};
        // actions[i] is the extra expected for rows[i], so the two arrays must stay in the same
        // order.
        String[] actions = {"nickname", "line", "wechat", "whatsapp", "email", "password"};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            // Each click starts exactly one activity, so taking the next started intent pairs it
            // with its row.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(EditMyInfoActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(actions[i], started.getStringExtra("action"));
        }
    }

    @Test
    public void logOutClearsTheProfileAndMyPageThenAsksForALogin() {
        MyInfoActivity activity = myPage();
        activity.findViewById(R.id.logout_button).performClick();
        assertTrue(activity.isFinishing());
        assertNull(DBStoreUtils.INSTANCE.getMyUserProfile(context));
        assertFalse(DBStoreUtils.INSTANCE.isLoggedIn(context));

        ForumActivity forum = Robolectric.buildActivity(ForumActivity.class).setup().get();
        // On the logged-out forum screen, menu item 6 must lead to LoginActivity.
        shadowOf(forum).clickMenuItem(6);
        assertEquals(LoginActivity.class.getName(), shadowOf(forum).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unregisterNeedsTheRightPasswordThenDeletesTheAccountAndLogsOut() {
        MyInfoActivity activity = myPage();
        activity.findViewById(R.id.unregister_button).performClick();
        // The page starts UnregisterActivity for a result, so that screen is built here from the
        // same intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        UnregisterActivity unregister = Robolectric.buildActivity(UnregisterActivity.class, started.intent).setup().get();
        EditText password = unregister.findViewById(R.id.passwordEditText);
        unregister.findViewById(R.id.submit_button).performClick();
        // An empty password is refused locally, with no request sent.
        assertTrue(shows(unregister, context.getString(R.string.unregister_alert_password)));

        password.setText("ben-pass");
        unregister.findViewById(R.id.submit_button).performClick();
        // Ben's password fails for Ada's account; the message text comes from the stub's reply.
        waitFor(() -> shows(unregister, "user_id or password wrong"));

        password.setText("ada-pass");
        unregister.findViewById(R.id.submit_button).performClick();
        waitFor(unregister::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(unregister).getResultCode());
        // The page only logs out once the OK result is delivered back, which the test does by
        // hand.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(unregister).getResultIntent());
        assertTrue(activity.isFinishing());
        assertNull(DBStoreUtils.INSTANCE.getMyUserProfile(context));
        assertFalse(DBStoreUtils.INSTANCE.isLoggedIn(context));
        // Sent straight to the stub's port, so it confirms the account is gone on the server, not
        // just locally.
        String reply = request("LOGIN", "{\"action\":\"jskc_login\",\"email\":\"ada@example.com\",\"password\":\"ada-pass\"}");
        assertTrue(reply, reply.contains("\"3020\""));
    }
}
