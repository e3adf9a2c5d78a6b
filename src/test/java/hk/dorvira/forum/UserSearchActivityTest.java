/*
 * Robolectric tests of the user search screen. search sets the SearchView query without submitting
 * it and then taps the screen's own search button. The tests cover case-insensitive matches on
 * part of a nickname with paging, opening a user's topics, and searches that find nothing, are
 * refused, or fail.
 */
package hk.dorvira.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserSearchActivityTest extends UserScreenTestBase {

    private void search(UserSearchActivity activity, String query) {
        ((SearchView) activity.findViewById(R.id.search_user)).setQuery(query, false);
        activity.findViewById(R.id.search_button).performClick();
    }

    @Test
    public void findsUsersByPartOfTheNicknamePagesInAndARowOpensTheirTopics() throws Exception {
        register("Sam", 21, null);
        UserSearchActivity activity = Robolectric.buildActivity(UserSearchActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.search_user_list);
        search(activity, "sam");
        waitFor(() -> row(list, "Sam1") != null);
        failOnChangesPastTheEnd(list);
        ((SearchView) activity.findViewById(R.id.search_user)).setQuery("ada", false);
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getItemCount() == 21);
        scrollToEnd(list);
        assertNotNull(row(list, "Sam21"));

        row(list, "Sam21").findViewById(R.id.action_layout).performClick();
        Intent topics = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserTopicActivity.class.getName(), topics.getComponent().getClassName());
        assertEquals("Sam21", topics.getStringExtra("nick_name"));
        // Opening the topics also finishes the search screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noMatchShowsTheEmptyViewAndRefusalOrFailureAMessageDialog() {
        UserSearchActivity activity = Robolectric.buildActivity(UserSearchActivity.class).setup().get();
        search(activity, "nobody");
        waitFor(() -> shows(activity, "No users found."));
        // An empty query gets a refusal message instead of results.
        search(activity, "");
        waitFor(() -> shows(activity, "enter part of a nickname"));
        serverDown();
        search(activity, "Ada");
        waitFor(() -> shows(activity, "Could not connect to the server."));
    }
}
