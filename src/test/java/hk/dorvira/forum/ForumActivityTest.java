/*
 * Tests the main forum screen: the region tabs, the topic row fields, pull to refresh, paging with
 * retry, error display, what a row opens, ads that get no fill, the menu, and the refresh after
 * posting or blocking. Each test builds the launcher activity through start, which keeps the
 * controller so a test can pause and resume the same activity. Most tests then wait until the
 * first tab shows its seeded welcome topic. A row is found by its title among the current tab's
 * attached list children. A tab's fragment is found by the tag its pager gives it. Changes are
 * made on the server through request, so only a reload can show them. After each test the looper
 * is idled a few more times to drain late replies.
 */
package hk.dorvira.forum;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpsServer;

import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.bean.BlockTopic;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.ForumPrefKeys;
import hk.braderix.m6.utils.StorageUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * A fixed screen size keeps the number of attached rows, which row searches, the same on every
 * run.
 */
@Config(qualifiers = "w360dp-h640dp")
public class ForumActivityTest extends ForumTestBase {
    /**
     * Set by start and kept so that tests can pause and resume the same activity to run its
     * resume-time refresh.
     */
    private ActivityController<ForumActivity> controller;

    @Test
    public void startShowsTheDefaultRegionsSeededTopicsAndATabLoadsItsRegion() {
        ForumActivity activity = startAndWait();
        assertTrue(shows(activity, "Weekend plans"));
        TabLayout tabs = activity.findViewById(R.id.tab_layout_regions);
        // There are three default regions. The second region's topic must not show until its tab
        // is selected.
        assertEquals(3, tabs.getTabCount());
        assertFalse(shows(activity, "Harbour photos"));
        tabs.getTabAt(1).select();
        waitFor(() -> row(activity, "Harbour photos") != null);
    }

    @Test
    public void applicationKeepsItsDeviceIdAndLoadsTheBlockLists() {
        String devId = DBStoreUtils.INSTANCE.getDevId(context);
        assertFalse(devId.isEmpty());
        // Blocking before onCreate runs again makes the restart read both block lists back from
        // storage.
        blockTopic("7");
        blockUser("2");
        ((MyApplication) context).onCreate(); // the next start
        // The restart must keep the same device id and not create a new one.
        assertEquals(devId, DBStoreUtils.INSTANCE.getDevId(context));
        assertEquals(Arrays.asList("7"), MyApplication.blockedTopicIds);
        assertEquals(Arrays.asList("2"), MyApplication.blockedUserIds);
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("default"));
    }

    @Test
    public void startWritesTheDeviceIdToTheKeptFileOrTakesTheIdItHolds() {
        // With the permission granted and storage mounted, start can write the device id to the
        // shared documents file.
        shadowOf((Application) context).grantPermissions(STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String appId = DBStoreUtils.INSTANCE.getDevId(context);
        start();
        assertEquals(appId, StorageUtils.readDocumentsMap().get("dev_id"));
        // The prefix makes the file's id differ from the app's, so the next start must take the id
        // from the file.
        StorageUtils.writeDocumentsMap(Collections.singletonMap("dev_id", "kept-" + appId)); // after a reinstall
        start();
        assertEquals("kept-" + appId, DBStoreUtils.INSTANCE.getDevId(context));
    }

    @Test
    public void rowsShowCreatorAndReplierLinesAvatarsBadgeAndHideAnUnregisteredCreator() throws Exception {
        ForumActivity activity = startAndWait();
        View lone = row(activity, "Weekend plans"), replied = row(activity, "Welcome to the forum");
        // A topic with no replies leaves the first name line empty and shows its creator on the
        // second line, with an @ time.
        assertEquals("", text(lone, R.id.nameView1));
        assertEquals("Ben", text(lone, R.id.nameView2));
        assertTrue(text(lone, R.id.timeView2).startsWith("@"));
        assertEquals("0/0", text(lone, R.id.statsView2));
        assertEquals("Ada", text(replied, R.id.nameView1));
        // The number after the slash is the read count, as the 2/1 check after opening this topic
        // shows.
        assertEquals("2/0", text(replied, R.id.statsView1));
        assertEquals("Ada", text(replied, R.id.nameView2)); // the last replier
        assertEquals(View.GONE, lone.findViewById(R.id.topBadgeLayout).getVisibility()); // the banner is first
        assertTrue(((RoundedBitmapDrawable) ((ImageView) lone.findViewById(R.id.avatarView)).getDrawable()).isCircular());
        // The circular drawable is there at once, while the avatar from the server arrives later
        // and fades in as a TransitionDrawable.
        waitFor(() -> ((ImageView) replied.findViewById(R.id.avatarView)).getDrawable() instanceof TransitionDrawable);

        ((TabLayout) activity.findViewById(R.id.tab_layout_regions)).getTabAt(1).select();
        waitFor(() -> row(activity, "Harbour photos") != null);
        assertEquals(View.VISIBLE, row(activity, "Harbour photos").findViewById(R.id.topBadgeLayout).getVisibility());
        // After user 2 unregisters on the server, a refresh must hide the layout of the row that
        // user created.
        request("LOGIN", "{\"action\":\"jskc_unregister\",\"user_id\":\"2\",\"password\":\"ben-pass\"}");
        dragDown(page(activity).findViewById(R.id.topSwipeContainer));
        waitFor(() -> row(activity, "Harbour photos").findViewById(R.id.adViewLayout).getVisibility() == View.GONE);
    }

    @Test
    public void pullToRefreshReloadsTheListAndTheEmptyView() {
        ForumActivity activity = startAndWait();
        // The topic is added after the first load, so only the pull refresh can bring it in.
        postTopic("tw", "Fresh news");
        dragDown(page(activity).findViewById(R.id.topSwipeContainer));
        waitFor(() -> row(activity, "Fresh news") != null);
        ((TabLayout) activity.findViewById(R.id.tab_layout_regions)).getTabAt(2).select();
        waitFor(() -> shows(activity, "No topics."));
        postTopic("mo", "Macau meetup");
        dragDown(page(activity).findViewById(R.id.bottomSwipeContainer));
        waitFor(() -> row(activity, "Macau meetup") != null);
    }

    @Test
    public void loadMoreRetriesAFailedPageAppendsItAndStopsAtTheLast() throws Exception {
        // Ten new topics plus the seeded one make eleven in this region. The first page shows ten,
        // so one more page is needed.
        for (int i = 1; i <= 10; i++) {
            postTopic("hk", "Harbour topic " + i);
        }
        ForumActivity activity = startAndWait();
        ((TabLayout) activity.findViewById(R.id.tab_layout_regions)).getTabAt(1).select();
        waitFor(() -> row(activity, "Harbour topic 10") != null);
        RecyclerView list = list(activity);
        assertEquals(10, list.getAdapter().getItemCount());
        // With the server down, scrolling to row 9 asks for the next page, and the failure shows a
        // retry button on that row.
        serverDown();
        list.scrollToPosition(9);
        waitFor(() -> list.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.retryButton).isShown());
        serverUp();
        // Once the server is back, retrying appends the last topic, the seeded one, which carries
        // the end label because no pages follow.
        list.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.retryButton).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 11);
        list.scrollToPosition(10);
        waitFor(() -> row(activity, "Harbour photos") != null && row(activity, "Harbour photos").findViewById(R.id.endLabel).isShown());
    }

    @Test
    public void errorsShowTheServersMessageTheConnectErrorOrTheEmptyView() throws Exception {
        // Every request to this server gets an error status. Its message must be shown, and the
        // list falls back to the empty view.
        HttpsServer refusing = useServer(exchange -> {
            byte[] body = "{\"status_code\":\"9001\",\"status_msg\":\"The forum is closed for upkeep\"}".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        ForumActivity activity = start();
        waitFor(() -> shows(activity, "The forum is closed for upkeep"));
        assertTrue(shows(activity, "No topics."));
        // stop(0) shuts it down at once, before serverUp brings back the normal server.
        refusing.stop(0);

        serverUp();
        dragDown(page(activity).findViewById(R.id.bottomSwipeContainer));
        waitFor(() -> row(activity, "Welcome to the forum") != null);
        // A failed refresh over rows already loaded shows the connect error but keeps those rows.
        serverDown();
        dragDown(page(activity).findViewById(R.id.topSwipeContainer));
        waitFor(() -> shows(activity, activity.getString(R.string.forum_connect_error)));
        assertTrue(row(activity, "Welcome to the forum").isShown());
    }

    @Test
    public void aRowOpensItsTopicAndTheReturnedTopicReplacesTheRow() {
        ForumActivity activity = startAndWait();
        row(activity, "Welcome to the forum").findViewById(R.id.downloadButton).performClick();
        // The topic screen is started for a result, and that result is handed back below through
        // receiveResult.
        IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TopicDetailActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(9529, opened.requestCode);
        TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class, opened.intent).setup().get();
        waitFor(() -> shows(detail, "Say hello below."));
        detail.onBackPressed();
        shadowOf(activity).receiveResult(opened.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        waitFor(() -> "2/1".equals(text(row(activity, "Welcome to the forum"), R.id.statsView1))); // read once
    }

    @Test
    public void aRowsUserAreaOpensThatUsersTopics() {
        ForumActivity activity = startAndWait();
        // The row's media frame opens the creator's topics, passing the creator's id and nickname
        // as extras.
        row(activity, "Weekend plans").findViewById(R.id.mediaFrame).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserTopicActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2", opened.getStringExtra("target_user_id"));
        assertEquals("Ben", opened.getStringExtra("nick_name"));
    }

    @Test
    public void aBannerRowOpensItsUrl() {
        ForumActivity activity = startAndWait();
        row(activity, "Forum guide").findViewById(R.id.adViewLayout).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/guide", opened.getDataString());
    }

    @Test
    public void adsGetNoFillSoTheAdRowAndBannerHideAndTheInterstitialKeepsItsInterval() {
        ForumPrefKeys.adDebugMode = true; // loadNativeAd's "no fill" is then logged
        try {
            ForumActivity activity = startAndWait();
            // With no fill there is no native ad to pick, so the ad slot at position 1 and the
            // banner container are both hidden.
            assertNull(activity.pickRandomNativeAd());
            assertEquals(View.GONE, list(activity).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.adListLayout).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.layout_ad_container).getVisibility());
            // Each list load makes one native ad request, so the refresh must bring the logged
            // failure count from 1 to 2.
            assertEquals(1, nativeAdFailures());
            SwipeRefreshLayout swipe = page(activity).findViewById(R.id.topSwipeContainer);
            dragDown(swipe);
            waitFor(() -> nativeAdFailures() == 2 && !swipe.isRefreshing());

            // isAdIntervalElapsed works on the stored last-click time. A zero is replaced by now
            // minus 30 min, which does not count as elapsed. One hour and 5 s back counts as
            // elapsed. 20 s ahead also counts, as the clock went back. 5 s ahead does not count.
            long now = System.currentTimeMillis();
            DBStoreUtils.INSTANCE.saveLastClick(context, 0);
            assertFalse(activity.isAdIntervalElapsed()); // the first call seeds a time 30 minutes back
            // The 5000 ms tolerance covers the time between reading now and making the call.
            assertEquals(now - 30 * 60 * 1000L, DBStoreUtils.INSTANCE.getLastClick(context), 5000);
            assertFalse(activity.isAdIntervalElapsed());
            DBStoreUtils.INSTANCE.saveLastClick(context, now - 3600 * 1000L - 5000);
            assertTrue(activity.isAdIntervalElapsed());
            DBStoreUtils.INSTANCE.saveLastClick(context, now + 20000); // the clock went back 20 s
            assertTrue(activity.isAdIntervalElapsed());
            DBStoreUtils.INSTANCE.saveLastClick(context, now + 5000);
            assertFalse(activity.isAdIntervalElapsed());
        } finally {
            ForumPrefKeys.adDebugMode = false;
        }
    }

    @Test
    public void theMenuReachesEveryScreenAndAsksForLoginFirst() {
        ForumActivity activity = startAndWait();
        // Before sign-in, both item 0 and item 6 lead to the login screen.
        menuItem(activity, 0);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menuItem(activity, 6);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        signIn("1", "Ada", "ada-pass");
        // The pause and resume lets the activity pick up the sign-in before the menu is used
        // again.
        controller.pause().resume();
        // Once signed in, menu item ids 0 to 6 open these screens in order. Item 0 also passes the
        // shown region's code and label.
        Class<?>[] screens = {NewTopicActivity.class, SettingActivity.class, MsgBoxActivity.class, BlockTopicUserBoxActivity.class,
                UserSearchActivity.class, LoginActivity.class, MyInfoActivity.class};
        for (int i = 0; i < screens.length; i++) {
            menuItem(activity, i);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            if (i == 0) {
                assertEquals("tw", opened.getStringExtra("region"));
                assertEquals("Taiwan", opened.getStringExtra("region_label"));
            }
        }
    }

    @Test
    public void returningAfterAPostOrABlockUpdatesTheList() {
        ForumActivity activity = startAndWait();
        postTopic("tw", "Posted just now");
        MyApplication.isFirstLaunch = true; // as NewTopicActivity leaves it after posting
        controller.pause().resume();
        waitFor(() -> row(activity, "Posted just now") != null);

        // The tag on the row's download button holds the topic's fields as a map, and its topic_id
        // is the value blocked here.
        blockTopic(((Map<String, String>) row(activity, "Welcome to the forum").findViewById(R.id.downloadButton).getTag()).get("topic_id"));
        // These static flags are what tell the activity, when it resumes, that a block list
        // changed.
        MyApplication.topicBlockChanged = true;
        blockUser("2");
        MyApplication.userBlockChanged = true;
        controller.pause().resume();
        // Idling the main looper runs any work queued by the resume before the rows are checked.
        shadowOf(getMainLooper()).idle();
        // Blocked rows are still found by title, but their adViewLayout is gone, while an
        // unblocked topic stays visible.
        assertEquals(View.GONE, row(activity, "Welcome to the forum").findViewById(R.id.adViewLayout).getVisibility());
        assertEquals(View.GONE, row(activity, "Weekend plans").findViewById(R.id.adViewLayout).getVisibility());
        assertEquals(View.VISIBLE, row(activity, "Posted just now").findViewById(R.id.adViewLayout).getVisibility());
    }

    /** Lets replies and image loads still under way land in this test, not in the next one. */
    @After
    public void settle() throws InterruptedException {
        // Ten rounds of a 30 ms sleep followed by an idle give background replies time to post
        // back and run.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(getMainLooper()).idle();
        }
    }

    private ForumActivity start() {
        // The package's launch intent starts the activity as the launcher would.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(ForumActivity.class, launch).setup();
        return controller.get();
    }

    private ForumActivity startAndWait() {
        ForumActivity activity = start();
        // The seeded welcome topic showing on the first tab marks the end of the first load.
        waitFor(() -> row(activity, "Welcome to the forum") != null);
        return activity;
    }

    /** The shown tab's ForumFragment view. */
    private static View page(ForumActivity activity) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>, so this
        // finds the shown tab's fragment.
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
        return page.getView();
    }

    private static RecyclerView list(ForumActivity activity) {
        return page(activity).findViewById(R.id.recyclerView);
    }

    /** The shown tab's row with this title, or null. */
    private static View row(ForumActivity activity, String title) {
        RecyclerView list = list(activity);
        // Only attached children are searched, so a row that is scrolled off or recycled gives
        // null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(R.id.titleView);
            if (titleView != null && titleView.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A finger pulls the swipe area down and lets go. The spinner's view animation, whose end calls the listener,
     * does not run under Robolectric, so its end is played here.
     */
    private static void dragDown(SwipeRefreshLayout swipe) {
        long time = SystemClock.uptimeMillis();
        // Each pair is an action and a y position: down at 10, moves to 100 and then 400, and up
        // at 400. All events are at x 50, a drag long enough to start a refresh.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}};
        for (int[] move : moves) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, move[0], 50, move[1], 0));
        }
        // The release alone must already have put the layout into refreshing before pull runs.
        assertTrue(swipe.isRefreshing());
        pull(swipe);
    }

    private static void menuItem(Activity activity, int id) {
        // Queued main-looper work runs first, so the toolbar menu is in place before the item is
        // performed.
        shadowOf(getMainLooper()).idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    private void postTopic(String region, String title) {
        // The title goes into the JSON unescaped, so titles must not hold quotes or backslashes.
        // The content repeats the title, and the picture list is empty.
        request("TOPIC", "{\"action\":\"jskc_topic_new\",\"user_id\":\"1\",\"password\":\"ada-pass\",\"region\":\"" + region
                + "\",\"title\":\"" + title + "\",\"content\":\"" + title + "\",\"pic_list\":[]}");
    }

    private static long nativeAdFailures() {
        // Counts over the whole log buffer, so the count grows with each load within a test.
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains("native ad onAdFailedToLoad")).count();
    }
}
