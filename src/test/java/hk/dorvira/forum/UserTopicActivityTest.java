/*
 * Robolectric tests of one user's topic list screen, opened with target_user_id and nick_name
 * extras. newTopic posts topics as Ben (user 2) directly to the server, so the tests can grow his
 * list past one page. They then check paging with a retry, pull to refresh, the empty and blocked
 * states, and the nickname and row taps. The last test also checks how a topic's result updates
 * its row.
 */
package hk.dorvira.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import hk.braderix.m6.app.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class UserTopicActivityTest extends UserScreenTestBase {

    private UserTopicActivity open(String targetUserId, String nickName) {
        return Robolectric.buildActivity(UserTopicActivity.class, new Intent(context, UserTopicActivity.class)
                .putExtra("target_user_id", targetUserId).putExtra("nick_name", nickName)).setup().get();
    }

    private void newTopic(String title) throws Exception {
        post("TOPIC", "action", "jskc_topic_new", "user_id", "2", "password", "ben-pass", "region", "tw", "title", title,
                "content", "More.");
    }

    @Test
    public void topicsPageInWithRetryAndPullToRefreshShowsANewTopic() throws Exception {
        for (int i = 1; i <= 9; i++) {
            // Nine new topics plus Ben's two earlier ones make the 11 that loadNextPageAfterARetry
            // waits for.
            newTopic("Ben topic " + i);
        }
        UserTopicActivity activity = open("2", "Ben");
        RecyclerView list = activity.findViewById(R.id.topic_list);
        waitFor(() -> row(list, "Ben topic 9") != null);

        loadNextPageAfterARetry(list, 11);
        scrollToEnd(list);
        // Weekend plans, one of Ben's earlier topics, is found only at the end of the list.
        assertNotNull(row(list, "Weekend plans"));
        assertTrue(shows(activity, "No more topics"));

        newTopic("Latest news");
        pull(activity.findViewById(R.id.topic_list_refresh_layout));
        // The new topic is expected at the top, so the list is scrolled back there before looking
        // for it.
        list.scrollToPosition(0);
        waitFor(() -> row(list, "Latest news") != null);
    }

    @Test
    public void emptyStateAndABlockedUsersMessageWithoutARequest() throws Exception {
        register("Quiet", 1, null);
        // Quiet1 is the third user on the server, so its id is 3, and it has no topics.
        UserTopicActivity quiet = open("3", "Quiet1");
        waitFor(() -> shows(quiet, "No topics yet."));

        blockUser("2");
        MyApplication.blockedUserIds = MyApplication.getBlockedUserIds(context);
        UserTopicActivity blocked = open("2", "Ben");
        waitFor(() -> shows(blocked, "You have blocked this user, so their topics are hidden."));
        // No rows were loaded: the blocked message comes without a request.
        assertEquals(0, ((RecyclerView) blocked.findViewById(R.id.topic_list)).getAdapter().getItemCount());
    }

    @Test
    public void nicknameOpensTheProfileAndARowOpensTheTopicWhoseResultReplacesTheRow() {
        UserTopicActivity activity = open("2", "Ben");
        activity.findViewById(R.id.activity_user_topic_nickname).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("2", profile.getStringExtra("user_id"));

        RecyclerView list = activity.findViewById(R.id.topic_list);
        waitFor(() -> row(list, "Harbour photos") != null);
        // Before the topic is opened, the row holds the text 1/0.
        assertNotNull(row(list, "1/0"));
        row(list, "Harbour photos").findViewById(R.id.content_layout).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9529, opened.requestCode);
        TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class, opened.intent).setup().get();
        waitFor(() -> shows(detail, "Share your photos here."));
        detail.onBackPressed();
        // The detail's result Intent, set when back is pressed, is handed to the list as if the
        // system returned it. The row is then rebuilt from it, which turns 1/0 into 1/1.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        waitFor(() -> row(list, "1/1") != null);
    }
}
