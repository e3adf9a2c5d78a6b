/*
 * Robolectric tests of the user list screen in its follower (get_fan) and following (get_follow)
 * modes, opened with action and target_user_id extras. They register enough users to need a second
 * page, then drive paging through the base class helpers: a failed next page with Retry, the
 * end-of-list row, and a reply that carries no list. The following-mode test also covers the empty
 * state, pull to refresh and the row tap that opens UserTopicActivity.
 */
package hk.dorvira.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserListActivityTest extends UserScreenTestBase {

    private UserListActivity open(String action, String targetUserId) {
        return Robolectric.buildActivity(UserListActivity.class, new Intent(context, UserListActivity.class)
                .putExtra("action", action).putExtra("target_user_id", targetUserId)).setup().get();
    }

    @Test
    public void fansPageInWithRetryAndTheButtonScrollsToTheTop() throws Exception {
        // 21 fans: 20 fill the first page and one is left for the second, so the end is reached
        // after one more load.
        register("Fan", 21, "1");
        UserListActivity activity = open("get_fan", "1");
        RecyclerView list = activity.findViewById(R.id.search_user_list);
        waitFor(() -> row(list, "Fan1") != null);
        assertTrue(shows(activity, "Followers"));
        // Registered after the first page, so the check covers the failed load, the retry and the
        // end that follow.
        failOnChangesPastTheEnd(list);

        // After the retry the list holds all 21 users.
        loadNextPageAfterARetry(list, 21);
        scrollToEnd(list);
        assertNotNull(row(list, "Fan21"));
        assertTrue(shows(activity, "No more users"));

        activity.findViewById(R.id.fab_top).performClick();
        // The top button must scroll back until the first visible position is 0.
        waitFor(() -> ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() == 0);
    }

    @Test
    public void aFurtherPageWithNoListEndsTheList() throws Exception {
        register("Fan", 20, "1");
        UserListActivity activity = open("get_fan", "1");
        RecyclerView list = activity.findViewById(R.id.search_user_list);
        waitFor(() -> row(list, "Fan1") != null);
        // From here on every request gets this reply: status 0 and a page size, but no user list.
        // The screen must treat it as the end instead of failing.
        HttpsServer noList = useServer(exchange -> {
            byte[] body = "{\"status_code\":\"0\",\"status_msg\":\"\",\"size_per_page\":\"20\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        scrollToEnd(list);
        waitFor(() -> shows(activity, "No more users"));
        // Still the first page's 20 rows, because the empty reply added none.
        assertEquals(20, list.getAdapter().getItemCount());
        // Stopped at once (delay 0) so that the replacement server does not outlive the test.
        noList.stop(0);
    }

    @Test
    public void followsEmptyThenPullToRefreshAndARowOpensThatUsersTopics() throws Exception {
        UserListActivity activity = open("get_follow", "2");
        // Ben (user 2) follows no one at first, so the empty view is shown.
        waitFor(() -> shows(activity, "No users. Pull down to refresh."));
        assertTrue(shows(activity, "Following"));

        post("USER", "action", "add_follow", "user_id", "2", "password", "ben-pass", "target_user_id", "1");
        pull(activity.findViewById(R.id.refresh_empty));
        RecyclerView list = activity.findViewById(R.id.search_user_list);
        waitFor(() -> row(list, "Ada") != null);
        row(list, "Ada").findViewById(R.id.action_layout).performClick();
        Intent topics = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserTopicActivity.class.getName(), topics.getComponent().getClassName());
        // The row passes the followed user's id and nickname on to UserTopicActivity.
        assertEquals("1 Ada", topics.getStringExtra("target_user_id") + " " + topics.getStringExtra("nick_name"));
    }
}
