package hk.dorvira.forum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import hk.braderix.m6.service.FcmMsgService;
import hk.braderix.m6.service.FcmMsgServiceTest;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Checks MsgBoxActivity, the screen that lists message types with an unread badge per row. A reply
 * pushed before opening badges its row. A follow pushed while the screen is open badges the other
 * row. Tapping a row starts MsgActivity with that type's title, key and user id.
 */
public class MsgBoxActivityTest extends ForumTestBase {

    /**
     * Returns the badge's visibility constant, so callers compare it with View.GONE or
     * View.VISIBLE.
     */
    private static int badge(RecyclerView rows, int position) {
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.util_badge).getVisibility();
    }

    @Test
    public void unreadMessagesShowBadgesAPushWhileOpenUpdatesThemARowOpensItsList() {
        signIn("1", "Ada", "ada-pass");
        FcmMsgService service = Robolectric.buildService(FcmMsgService.class).create().get();
        FcmMsgServiceTest.push(service, FcmMsgService.REPLY_MSG_TYPE, "1", "2", "3", "Ben replied");
        MsgBoxActivity box = Robolectric.buildActivity(MsgBoxActivity.class, new Intent().putExtra("title", "Messages")).setup().get();
        waitFor(() -> shows(box, "Replies"));
        RecyclerView rows = box.findViewById(R.id.msg_recycler_view);
        // Row 0 stays unbadged while only a reply exists; row 1, the replies row, shows the badge.
        assertEquals(View.GONE, badge(rows, 0));
        assertEquals(View.VISIBLE, badge(rows, 1));

        FcmMsgServiceTest.push(service, FcmMsgService.FOLLOW_MSG_TYPE, "1", "2", "3", "Ben follows you");
        // The open screen updates on its own after the follow push, so the badge appears without
        // reopening the activity.
        waitFor(() -> badge(rows, 0) == View.VISIBLE);

        // Row 1 is tapped, so the extras below must describe the replies list for the signed-in
        // user "1".
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent list = shadowOf(box).getNextStartedActivity();
        assertEquals(MsgActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("Replies", list.getStringExtra("title"));
        assertEquals(FcmMsgService.REPLY_MSG_TYPE, list.getStringExtra("key"));
        assertEquals("1", list.getStringExtra("user_id"));
    }
}
