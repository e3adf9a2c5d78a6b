package hk.dorvira.forum;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import hk.braderix.m6.obj.PushMsgObj;
import hk.braderix.m6.service.FcmMsgService;
import hk.braderix.m6.service.FcmMsgServiceTest;
import hk.braderix.m6.utils.DBStoreUtils;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Covers MsgActivity, the list of one user's stored push messages of one type, here replies.
 * Messages are placed in DBStoreUtils by feeding pushes through a real FcmMsgService. The tests
 * then check the list rows, the new-message badge, the edit mode with select-all and delete, and
 * the empty and wrong-user cases. stored() reads the same per-user, per-type list the screen
 * shows, so each view change can be matched against storage.
 */
public class MsgActivityTest extends ForumTestBase {

    /** Signs Ada in with two stored replies (newest first: about topic 7, then topic 3) and opens her reply list. */
    private MsgActivity openReplies() {
        // Signed in first, because the pushes below are only meant for the signed-in user "1".
        signIn("1", "Ada", "ada-pass");
        FcmMsgService service = Robolectric.buildService(FcmMsgService.class).create().get();
        FcmMsgServiceTest.push(service, FcmMsgService.REPLY_MSG_TYPE, "1", "2", "3", "Reply on Welcome");
        // Pushed last, so this one is the newest and sits at position 0 in both the stored list
        // and the screen.
        FcmMsgServiceTest.push(service, FcmMsgService.REPLY_MSG_TYPE, "1", "2", "7", "Reply on Weekend");
        MsgActivity activity = open("1");
        // Waits for the older row, so both rows are bound before the tests look up view holders.
        waitFor(() -> shows(activity, "Reply on Welcome"));
        return activity;
    }

    private MsgActivity open(String userId) {
        // The "key" extra picks the message type and "user_id" the owner, so the screen shows only
        // this user's replies.
        Intent intent = new Intent().putExtra("title", "Replies").putExtra("key", FcmMsgService.REPLY_MSG_TYPE).putExtra("user_id", userId);
        return Robolectric.buildActivity(MsgActivity.class, intent).setup().get();
    }

    private List<PushMsgObj> stored() {
        // Index 0 is the newest message, the same order as the rows on screen.
        return DBStoreUtils.INSTANCE.getForumMsgUser(context, "1").get(FcmMsgService.REPLY_MSG_TYPE);
    }

    private static View row(MsgActivity activity, int position, int id) {
        RecyclerView rows = activity.findViewById(R.id.msg_recycler_view);
        // findViewHolderForAdapterPosition returns null for rows not laid out, so positions must
        // be on screen.
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void tappingARowMarksItReadAndOpensItsTopic() {
        MsgActivity activity = openReplies();
        assertTrue(shows(activity, "Reply on Weekend") && shows(activity, "Ben"));
        assertEquals(View.VISIBLE, row(activity, 0, R.id.msg_new_badge).getVisibility());
        // Tapping marks the message read before the topic opens; the storage check below proves
        // the flag was written.
        row(activity, 0, R.id.msg_item_content).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("N", stored().get(0).is_new);
        // The other message keeps "Y", so only the tapped one was changed.
        assertEquals("Y", stored().get(1).is_new);
        assertEquals(View.GONE, row(activity, 0, R.id.msg_new_badge).getVisibility());
        Intent topic = shadowOf(activity).getNextStartedActivity();
        assertEquals(TopicDetailActivity.class.getName(), topic.getComponent().getClassName());
        // The started topic is the one the tapped message is about, "7", not the older "3".
        assertEquals("7", topic.getStringExtra("topic_id"));
    }

    @Test
    public void editSelectAllAndDeleteKeepOnlyTheUncheckedMessages() {
        MsgActivity activity = openReplies();
        shadowOf(activity).clickMenuItem(R.id.action_msg_edit);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_msg_edit_panel).getVisibility());
        assertEquals(View.VISIBLE, row(activity, 0, R.id.msg_checkbox).getVisibility());
        assertTrue(shows(activity, "Cancel"));

        View selectAll = activity.findViewById(R.id.btn_msg_select_all);
        selectAll.performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(((CheckBox) row(activity, 0, R.id.msg_checkbox)).isChecked() && ((CheckBox) row(activity, 1, R.id.msg_checkbox)).isChecked());
        // The same button toggles, so a second press clears every checkbox.
        selectAll.performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(((CheckBox) row(activity, 0, R.id.msg_checkbox)).isChecked() || ((CheckBox) row(activity, 1, R.id.msg_checkbox)).isChecked());

        // In edit mode a tap on the content starts no topic screen, as the null check shows.
        row(activity, 0, R.id.msg_item_content).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Delete asks for confirmation first; the helper answers the dialog with the expected
        // text.
        BlockTopicActivityTest.confirm(activity.findViewById(R.id.btn_msg_delete), activity.getString(R.string.delete_messages_confirm));
        shadowOf(getMainLooper()).idle();
        // Nothing is checked after the toggle, except the row 0 content tap; only the newer
        // message is removed and the older one survives.
        assertEquals(1, stored().size());
        assertEquals("Reply on Welcome", stored().get(0).title);
        assertFalse(shows(activity, "Reply on Weekend"));
    }

    @Test
    public void loggedOutOrEmptyShowsTheEmptyViewAndAnotherUserClosesTheScreen() {
        // User id "0" with nobody signed in shows the empty view rather than finishing.
        MsgActivity loggedOut = open("0");
        assertEquals(View.VISIBLE, loggedOut.findViewById(R.id.layout_msg_empty).getVisibility());
        signIn("1", "Ada", "ada-pass");
        MsgActivity empty = open("1");
        assertEquals(View.VISIBLE, empty.findViewById(R.id.layout_msg_empty).getVisibility());
        assertFalse(empty.isFinishing());
        // Opening another user's list while Ada is signed in closes the screen at once.
        assertTrue(open("2").isFinishing());
    }
}
