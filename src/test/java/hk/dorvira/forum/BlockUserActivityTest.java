/*
 * Drives the blocked-users screen through edit mode and unblocking. Two users are stored as
 * blocked, the screen is built with a title extra, and edit mode is entered from the menu. The
 * select-all button is pressed twice, and every row must be checked and then unchecked again.
 * Single rows are then checked and unblocked through the confirmation dialog. After each unblock
 * the test compares the stored list, the application's static block flags and the shown rows.
 */
package hk.dorvira.forum;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.bean.BlockUser;
import hk.braderix.m6.utils.DBStoreUtils;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BlockUserActivityTest extends ForumTestBase {

    @Test
    public void unblockKeepsTheUncheckedUsersAndAnEmptyListShowsTheEmptyView() {
        // Each pair is an id and a nickname. They are stored in this order, so row 0 is id 2 and
        // the first unblock must leave only id 5.
        for (String[] u : new String[][] {{"2", "Ben"}, {"5", "Cy"}}) {
            BlockUser user = new BlockUser();
            user.id = u[0];
            user.nick_name = u[1];
            DBStoreUtils.INSTANCE.addBlockUser(context, user);
        }
        BlockUserActivity activity = Robolectric.buildActivity(BlockUserActivity.class,
                new Intent().putExtra("title", "Blocked users")).setup().get();
        // Waiting for the user stored second means both rows are bound before the checks on the
        // title and the menu item.
        waitFor(() -> shows(activity, "Cy"));
        assertTrue(shows(activity, "Ben") && shows(activity, "Blocked users") && shows(activity, "Edit"));
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        // Idling the main looper runs any work queued by the menu click before the bottom bar's
        // visibility is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
        assertTrue(shows(activity, "Cancel"));

        RecyclerView rows = activity.findViewById(R.id.recycler_view);
        activity.findViewById(R.id.delete_all_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(BlockTopicActivityTest.checked(rows, 0) && BlockTopicActivityTest.checked(rows, 1));
        activity.findViewById(R.id.delete_all_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(BlockTopicActivityTest.checked(rows, 0) || BlockTopicActivityTest.checked(rows, 1));

        // Only row 0 is checked, so only id 2 is removed, and the static list must shrink to id 5.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkArea).performClick();
        BlockTopicActivityTest.confirm(activity.findViewById(R.id.delete_button), "Unblock the selected users?");
        shadowOf(getMainLooper()).idle();
        assertEquals("5", DBStoreUtils.INSTANCE.getBlockUsers(context).get(0).id);
        assertEquals(1, DBStoreUtils.INSTANCE.getBlockUsers(context).size());
        assertTrue(MyApplication.userBlockChanged);
        assertEquals(Arrays.asList("5"), MyApplication.blockedUserIds);
        assertFalse(shows(activity, "Ben"));

        // The one remaining user is now at position 0. Unblocking it empties the list, so the
        // stored hide_user entry reads back as null and the empty view is shown.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkArea).performClick();
        BlockTopicActivityTest.confirm(activity.findViewById(R.id.delete_button), "Unblock the selected users?");
        shadowOf(getMainLooper()).idle();
        assertNull(DBStoreUtils.INSTANCE.getString(context, "hide_user"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }
}
