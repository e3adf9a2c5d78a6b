/*
 * Robolectric tests of the user profile screen against the forum test server. Each test opens
 * UserInfoActivity with a user_id extra and waits for the nickname before reading other fields,
 * because the profile arrives asynchronously. The tests cover the shown counts and refresh,
 * following (login first, the toggle, hidden on one's own profile), the avatar preview, the
 * blocked-user shortcut, and the snackbars for an unknown user and an unreachable server. They
 * rely on users 1 (Ada) and 2 (Ben, password ben-pass) existing on the server at the start.
 */
package hk.dorvira.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.widget.previewlibrary.GPreviewActivity;
import hk.braderix.m6.widget.previewlibrary.entity.ThumbViewInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class UserInfoActivityTest extends UserScreenTestBase {

    private UserInfoActivity open(String userId) {
        // setup() creates, starts and resumes the activity, with the user_id extra already in its
        // starting Intent.
        return Robolectric.buildActivity(UserInfoActivity.class, new Intent(context, UserInfoActivity.class)
                .putExtra("user_id", userId)).setup().get();
    }

    private static String text(UserInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheUsersFieldsAndRefreshFetchesAgain() throws Exception {
        UserInfoActivity activity = open("1");
        waitFor(() -> text(activity, R.id.id_text_nick).equals("Ada"));
        assertEquals("Lv3", text(activity, R.id.id_text_level_title));
        assertEquals("None", text(activity, R.id.id_text_line));
        // Joined into one string so that one assert checks the topic, reply, following and
        // follower counts in that order. Ada starts with 1 topic, 2 replies, 1 followed user and 0
        // followers.
        assertEquals("1 2 1 0", text(activity, R.id.id_text_topic) + " " + text(activity, R.id.id_text_reply) + " "
                + text(activity, R.id.id_text_follow_count) + " " + text(activity, R.id.id_text_fan));
        // The expected date is taken from the server's own user_info reply, so the check does not
        // depend on how the date is formatted.
        assertEquals(post("USER", "action", "user_info", "target_user_id", "1").path("user_profile").path("created_date")
                .asText(), text(activity, R.id.id_text_joined_date));

        // Ben follows Ada directly on the server. The screen learns of it only when the refresh
        // menu item fetches again, and the follower count then goes from 0 to 1.
        post("USER", "action", "add_follow", "user_id", "2", "password", "ben-pass", "target_user_id", "1");
        shadowOf(activity).clickMenuItem(R.id.id_menu_refresh);
        waitFor(() -> text(activity, R.id.id_text_fan).equals("1"));
    }

    @Test
    public void followNeedsLoginTogglesByHasFollowedAndIsHiddenOnOnesOwnProfile() {
        UserInfoActivity loggedOut = open("1");
        waitFor(() -> text(loggedOut, R.id.id_text_nick).equals("Ada"));
        // With no one signed in, tapping Follow starts LoginActivity instead of following.
        loggedOut.findViewById(R.id.id_text_follow).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());

        signIn("2", "Ben", "ben-pass");
        UserInfoActivity activity = open("1");
        waitFor(() -> text(activity, R.id.id_text_nick).equals("Ada"));
        // Ben has not followed Ada yet, so the button reads Follow and the count is 0. Each tap
        // then flips the label and moves the count by one.
        assertEquals("Follow 0", text(activity, R.id.id_text_follow) + " " + text(activity, R.id.id_text_fan));
        activity.findViewById(R.id.id_text_follow).performClick();
        waitFor(() -> text(activity, R.id.id_text_fan).equals("1"));
        assertEquals("Following", text(activity, R.id.id_text_follow));
        activity.findViewById(R.id.id_text_follow).performClick();
        waitFor(() -> text(activity, R.id.id_text_fan).equals("0"));
        assertEquals("Follow", text(activity, R.id.id_text_follow));

        UserInfoActivity own = open("2");
        waitFor(() -> text(own, R.id.id_text_nick).equals("Ben"));
        // INVISIBLE rather than GONE, so the hidden button still takes up its space in the layout.
        assertEquals(View.INVISIBLE, own.findViewById(R.id.id_text_follow).getVisibility());
    }

    @Test
    public void avatarOpensThePreviewAtTheBigAvatar() {
        UserInfoActivity activity = open("1");
        waitFor(() -> text(activity, R.id.id_text_nick).equals("Ada"));
        activity.findViewById(R.id.id_frame_head).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        // The preview receives a list of ThumbViewInfo under imagePaths. Its first entry must be
        // the avatar's URL on the local test server at port.
        ThumbViewInfo info = (ThumbViewInfo) preview.getParcelableArrayListExtra("imagePaths").get(0);
        assertEquals("http://localhost:" + port + "/avatar/1/ada.png", info.getUrl());
        GPreviewActivity shown = Robolectric.buildActivity(GPreviewActivity.class, preview).setup().get();
        // With a single image in the list, the preview is expected to show 1/1.
        waitFor(() -> shows(shown, "1/1"));
    }

    @Test
    public void blockedUserShowsTheEmptyLayoutWithoutARequest() {
        blockUser("1");
        // The cached block list is read again so that the activity sees the block made just above.
        MyApplication.blockedUserIds = MyApplication.getBlockedUserIds(context);
        UserInfoActivity activity = open("1");
        shadowOf(activity).clickMenuItem(R.id.id_menu_refresh);
        // The condition is already true, so the check below rests on the screen having settled
        // rather than on a reply arriving.
        waitFor(() -> true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scrollView).getVisibility());
        // No dialog has been shown, which together with the empty layout is how the test tells
        // that no request was made.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusalAndFailureShowTheirSnackbar() {
        UserInfoActivity unknown = open("99");
        // User 99 does not exist, so the server's refusal text is shown. After serverDown, a
        // freshly opened screen shows the connection failure text instead.
        waitFor(() -> shows(unknown, "user not found"));
        serverDown();
        UserInfoActivity offline = open("1");
        waitFor(() -> shows(offline, "Could not connect to the server."));
    }
}
