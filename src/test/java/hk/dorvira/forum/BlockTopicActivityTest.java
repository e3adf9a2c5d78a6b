/*
 * Drives BlockTopicActivity against the forum stub that ForumTestBase provides. Two blocked topics
 * are seeded, and ForumActivity must hide them. The blocked list's edit mode is then used to
 * select rows and confirm an unblock. The test checks the stored list, the empty view and
 * ForumActivity's list after a resume.
 */
package hk.dorvira.forum;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.bean.BlockTopic;
import hk.braderix.m6.utils.DBStoreUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class BlockTopicActivityTest extends ForumTestBase {

    private void block(String id, String title) {
        BlockTopic topic = new BlockTopic();
        topic.id = id;
        topic.title = title;
        // The topic goes straight into the store; the copy held in MyApplication is refreshed
        // separately below.
        DBStoreUtils.INSTANCE.addBlockTopic(context, topic);
    }

    static boolean checked(RecyclerView rows, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // rows on screen can be checked.
        return ((CheckBox) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.checkBox)).isChecked();
    }

    /** Presses the unblock button and OK in the dialog it shows with the given question. */
    static void confirm(View button, String question) {
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the message makes sure the button opened this dialog and not some other one.
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void unblockKeepsTheUncheckedTopicsAndTheMainListShowsTheOthersAgain() {
        // The seeded topic ids: "Weekend plans" is 7 and "Harbour photos" 9 (ForumStub numbers users, topics and posts in turn).
        block("7", "Weekend plans");
        block("9", "Harbour photos");
        // The ids are copied from the store into MyApplication's static set, and ForumActivity's
        // list is then checked against it.
        MyApplication.blockedTopicIds = MyApplication.getBlockedTopicIds(context);
        ActivityController<ForumActivity> main = Robolectric.buildActivity(ForumActivity.class).setup();
        // Waiting for a seeded topic that is not blocked shows the list has loaded before the
        // blocked one is found missing.
        waitFor(() -> shows(main.get(), "Welcome to the forum"));
        assertFalse(shows(main.get(), "Weekend plans"));

        ActivityController<BlockTopicActivity> list = Robolectric.buildActivity(BlockTopicActivity.class,
                new Intent().putExtra("title", "Blocked topics")).setup();
        BlockTopicActivity activity = list.get();
        waitFor(() -> shows(activity, "Harbour photos"));
        View bar = activity.findViewById(R.id.layout_button_bar);
        // The button bar stays hidden until the action_search item turns on edit mode; idle() runs
        // the UI work that the click posted.
        assertEquals(View.GONE, bar.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_search);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(shows(activity, "Cancel"));

        RecyclerView rows = activity.findViewById(R.id.recycler_view);
        View selectAll = activity.findViewById(R.id.btn_clear);
        // btn_clear toggles: the first click checks every row and the second unchecks them all.
        selectAll.performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(checked(rows, 0) && checked(rows, 1));
        selectAll.performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(checked(rows, 0) || checked(rows, 1));

        // Row 0 is topic 7; tapping its content checks just that row.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.contentLayout).performClick();
        confirm(activity.findViewById(R.id.btn_block_all), "Unblock all blocked topics?");
        shadowOf(getMainLooper()).idle();
        // The confirm unblocks only the checked row, so 7 is removed and 9 stays stored.
        assertEquals("9", DBStoreUtils.INSTANCE.getBlockTopics(context).get(0).id);
        assertEquals(1, DBStoreUtils.INSTANCE.getBlockTopics(context).size());
        assertFalse(shows(activity, "Weekend plans"));

        // Pausing and resuming makes ForumActivity reload, and the unblocked topic shows there
        // again.
        main.pause().resume();
        waitFor(() -> shows(main.get(), "Weekend plans"));

        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.contentLayout).performClick();
        confirm(activity.findViewById(R.id.btn_block_all), "Unblock all blocked topics?");
        shadowOf(getMainLooper()).idle();
        // Unblocking the last topic removes the "hide_post" entry entirely, and the empty view
        // shows.
        assertNull(DBStoreUtils.INSTANCE.getString(context, "hide_post"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_empty).getVisibility());
    }
}
