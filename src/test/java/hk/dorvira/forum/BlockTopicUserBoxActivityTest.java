/*
 * Checks BlockTopicUserBoxActivity. It has two rows that count the stored blocked topics and
 * blocked users. The counts are taken again on resume, and each row opens its own list activity
 * with a "title" extra.
 */
package hk.dorvira.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import hk.braderix.m6.bean.BlockTopic;
import hk.braderix.m6.bean.BlockUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BlockTopicUserBoxActivityTest extends ForumTestBase {

    @Test
    public void rowsCountTheStoredListsAgainOnReturnAndOpenTheirLists() {
        blockTopic("7");
        ActivityController<BlockTopicUserBoxActivity> box = Robolectric.buildActivity(BlockTopicUserBoxActivity.class,
                new Intent().putExtra("title", "Block box")).setup();
        // The count is shown with spaces inside the parentheses, and the "title" extra appears on
        // screen.
        waitFor(() -> shows(box.get(), "Blocked topics ( 1 )"));
        assertTrue(shows(box.get(), "Blocked users ( 0 )") && shows(box.get(), "Block box"));

        blockUser("2");
        // The counts are only taken again on resume, so the user blocked above shows after pause()
        // and resume().
        box.pause().resume();
        waitFor(() -> shows(box.get(), "Blocked users ( 1 )"));

        RecyclerView rows = box.get().findViewById(R.id.recycler_view);
        // Row 0 opens BlockTopicActivity titled "Blocked topics", and row 1 opens
        // BlockUserActivity titled "Blocked users".
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent topics = shadowOf(box.get()).getNextStartedActivity();
        assertEquals(BlockTopicActivity.class.getName(), topics.getComponent().getClassName());
        assertEquals("Blocked topics", topics.getStringExtra("title"));
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent users = shadowOf(box.get()).getNextStartedActivity();
        assertEquals(BlockUserActivity.class.getName(), users.getComponent().getClassName());
        assertEquals("Blocked users", users.getStringExtra("title"));
    }
}
