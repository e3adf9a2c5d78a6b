/*
 * Round-trips values through DBStoreUtils.INSTANCE on the Robolectric application context: the
 * signed-in profile, the blocked topic and user lists, per-user push messages, input drafts, the
 * interstitial timestamp and the last click. Robolectric gives each test a fresh application, so
 * every test starts from empty storage and can check defaults such as a null list, an expired
 * interstitial and a last click of 0.
 */
package hk.braderix.m6.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import hk.braderix.m6.bean.BlockTopic;
import hk.braderix.m6.bean.BlockUser;
import hk.braderix.m6.json.forum.MyUserProfileItem;
import hk.braderix.m6.json.forum.resp.UserProfileItem;
import hk.braderix.m6.obj.PushMsgObj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBStoreUtilsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final DBStoreUtils db = DBStoreUtils.INSTANCE;

    @Test
    public void profileIsStoredAndAnEditKeepsThePassword() {
        MyUserProfileItem item = new MyUserProfileItem();
        item.userProfileItem = new UserProfileItem();
        item.userProfileItem.nick_name = "amy";
        item.password = "pw";
        db.saveMyUserProfile(ctx, item);

        UserProfileItem edited = new UserProfileItem();
        edited.nick_name = "bob";
        // saveUserProfileItem replaces only the profile part; the password stored with
        // saveMyUserProfile is kept.
        db.saveUserProfileItem(ctx, edited);

        MyUserProfileItem read = db.getMyUserProfile(ctx);
        assertEquals("bob", read.userProfileItem.nick_name);
        assertEquals("pw", read.password);
        // Once cleared, no profile is stored and the getter returns null.
        db.clearMyUserProfile(ctx);
        assertNull(db.getMyUserProfile(ctx));
    }

    @Test
    public void blockListsAddReplaceAndRemoveWhenEmpty() {
        BlockTopic t = new BlockTopic();
        t.id = "7";
        assertTrue(db.addBlockTopic(ctx, t));
        // Adding a topic with the same id again returns false and leaves a single entry.
        assertFalse(db.addBlockTopic(ctx, t));
        assertEquals(1, db.getBlockTopics(ctx).size());
        // Saving an empty list removes the entry, so the getter returns null and not an empty
        // list.
        db.saveBlockTopics(ctx, new ArrayList<BlockTopic>());
        assertNull(db.getBlockTopics(ctx));

        BlockUser a = new BlockUser();
        a.id = "1";
        BlockUser b = new BlockUser();
        b.id = "2";
        db.addBlockUser(ctx, a);
        // saveBlockUsers replaces the whole list, so user "1" is gone and only "2" remains.
        db.saveBlockUsers(ctx, Arrays.asList(b));
        assertEquals("2", db.getBlockUsers(ctx).get(0).id);
        assertEquals(1, db.getBlockUsers(ctx).size());
        // A null list is removed the same way as an empty one.
        db.saveBlockUsers(ctx, null);
        assertNull(db.getBlockUsers(ctx));
    }

    @Test
    public void messagesAreKeptPerUser() {
        PushMsgObj msg = new PushMsgObj();
        msg.topic_id = "9";
        msg.is_new = "Y";
        Map<String, List<PushMsgObj>> map = new HashMap<>();
        map.put("reply", new ArrayList<>(Arrays.asList(msg)));
        // The map is keyed by message type and stored under user "u1".
        db.saveForumMsgUser(ctx, "u1", map);

        assertEquals("Y", db.getForumMsgUser(ctx, "u1").get("reply").get(0).is_new);
        // A user with nothing stored gets null, not an empty map.
        assertNull(db.getForumMsgUser(ctx, "u2"));
    }

    @Test
    public void clearInputDraftLeavesEmptyDrafts() {
        db.saveForumInputTitle(ctx, "t");
        db.saveForumInputContent(ctx, "c");
        db.saveForumInputPicUrl(ctx, "/p.jpg");
        assertEquals("c", db.getForumInputContent(ctx));
        // Clearing resets the title, content and picture path to "" and not to null.
        db.clearInputDraft(ctx);
        assertEquals("", db.getForumInputTitle(ctx));
        assertEquals("", db.getForumInputContent(ctx));
        assertEquals("", db.getForumInputPicUrl(ctx));
    }

    @Test
    public void interstitialExpiresAfterTheIntervalAndLastClickIsKept() {
        // With no timestamp stored yet, the interstitial counts as expired.
        assertTrue(db.isInterstitialExpired(ctx));
        db.saveInterstitialTimestamp(ctx);
        assertFalse(db.isInterstitialExpired(ctx));
        // Backdating the stored timestamp by the interval plus one second makes it expired again.
        db.putLong(ctx, ForumPrefKeys.INTERSTITIAL_TIMESTAMP_KEY,
                System.currentTimeMillis() - ForumPrefKeys.INTERSTITIAL_INTERVAL_MS - 1000);
        assertTrue(db.isInterstitialExpired(ctx));

        // Before any click is saved, the last click reads 0.
        assertEquals(0, db.getLastClick(ctx));
        db.saveLastClick(ctx, 1234L);
        assertEquals(1234L, db.getLastClick(ctx));
    }
}
