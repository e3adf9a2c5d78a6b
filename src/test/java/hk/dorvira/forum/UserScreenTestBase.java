/*
 * Helpers the user-screen tests share. post turns name/value pairs into a JSON form and sends it
 * through ForumTestBase.request, and register builds users with it. The list helpers drive a
 * RecyclerView's paging. They assume the screen asks for the next page when its last row is bound,
 * and shows a Retry button in that row when the load fails. loadNextPageAfterARetry leaves the
 * server up again when it returns.
 */
package hk.dorvira.forum;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import hk.braderix.m6.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

/** Helpers of the user-screen tests: requests to the stand-in through the app's OkHttpRequester, and list rows. */
public abstract class UserScreenTestBase extends ForumTestBase {

    /** Posts a form of name/value pairs to /hkm6/forum/PATH and returns the reply. */
    protected JsonNode post(String path, String... fields) throws Exception {
        Map<String, String> form = new HashMap<>();
        // Pairs are read two at a time, so fields must have an even length; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name. A repeated name keeps its last value.
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        // The map's JSON becomes the request body; for example, post("USER", "action", "x") sends
        // {"action":"x"}.
        return JsonUtils.getMapper().readTree(request(path, JsonUtils.getMapper().writeValueAsString(form)));
    }

    /** Registers users nick1..nickN (password "pw"); each follows followedId when it is not null. */
    protected void register(String nick, int count, String followedId) throws Exception {
        for (int i = 1; i <= count; i++) {
            // Nicknames and emails carry the index. For example, register("Fan", 2, "1") makes
            // Fan1 and Fan2, and each then follows user 1 using its own id and the password pw.
            String id = post("LOGIN", "action", "jskc_register", "nick_name", nick + i, "email", nick + i + "@example.com",
                    "password", "pw", "confirm_password", "pw").path("user_id").asText();
            if (followedId != null) {
                post("USER", "action", "add_follow", "user_id", id, "password", "pw", "target_user_id", followedId);
            }
        }
    }

    /** Makes the test fail when the list is told of changed rows past its end. */
    protected static void failOnChangesPastTheEnd(RecyclerView list) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                // Checked on every change notice from then on. A range that ends past getItemCount
                // fails the test; for example, start 20 with count 1 when there are 20 items.
                assertTrue(start + count <= adapter.getItemCount());
            }
        });
    }

    /** Scrolls the list to its last row, which binds it and so asks for the next page. */
    protected void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> true);
    }

    /** Scrolls to the end with no server, so the next page fails; then Retry loads it, up to count rows. */
    protected void loadNextPageAfterARetry(RecyclerView list, int count) {
        serverDown();
        scrollToEnd(list);
        // The Retry button is taken from the last child on screen, which is the footer row after
        // the failed load.
        View retry = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.load_more_button);
        waitFor(() -> retry.isShown());
        // The server comes back before the tap, so the retried request succeeds.
        serverUp();
        retry.performClick();
        // count is the total expected after the second page, for example 21 for 20 + 1.
        waitFor(() -> list.getAdapter().getItemCount() == count);
    }

    /** The shown row (child of the list) holding the text, or null. */
    protected static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (holds(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * A depth-first search that is true when this view, or any view under it, is a TextView whose
     * whole text equals text. The match is case-sensitive, and a partial match does not count.
     */
    private static boolean holds(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
