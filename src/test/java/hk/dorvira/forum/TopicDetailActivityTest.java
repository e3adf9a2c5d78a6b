/*
 * Exercises the topic detail screen against the forum server the tests run. It covers loading and
 * pull-to-refresh, stickers and links in post text, paging with retry, likes, and replies with
 * stickers and pictures. It also covers the picture tray's upload, preview, drag and delete, the
 * row menus for report and block, editing, and the result handed back to the main list. open()
 * keeps the ActivityController in a field so a test can pause and resume the activity later, and
 * most tests wait for the first rows before acting. The helpers act as a user would, then idle the
 * main looper so posted work runs before any assertion.
 */
package hk.dorvira.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;
import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.obj.PushMsgObj;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.widget.previewlibrary.GPreviewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Topic detail jobs against the forum stand-in; a tall screen lays a topic's first rows out together. */
@Config(qualifiers = "h1000dp")
public class TopicDetailActivityTest extends ForumTestBase {

    /**
     * Replaced by every open(), so a test that opens twice can only reach the latest activity's
     * controller.
     */
    private ActivityController<TopicDetailActivity> controller;

    private Intent topic(String topicId) {
        return new Intent(context, TopicDetailActivity.class).putExtra("topic_id", topicId);
    }

    private TopicDetailActivity open(String topicId) {
        return open(topic(topicId));
    }

    private TopicDetailActivity open(Intent intent) {
        controller = Robolectric.buildActivity(TopicDetailActivity.class, intent).setup();
        return controller.get();
    }

    /** Lets the main looper's clock run (snackbars and animations take their time). */
    private void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static RecyclerView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static View row(Activity activity, int position) {
        // Only rows that are laid out have a view holder, so an off-screen position makes this
        // throw a NullPointerException; tests scroll first when they need a far row.
        return list(activity, R.id.topic_list).findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(View view) {
        // performClick returns false when the view has no click listener, so this also asserts
        // that the view is clickable.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void okTheDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts a reply as Ben through the stand-in's own API. */
    private void benReplies(String topicId, String content) {
        // The JSON is joined by hand, so content must hold no quote or backslash. Success is
        // judged only by "post_id" appearing in the response.
        String form = "{\"action\":\"jskc_post_new\",\"user_id\":\"2\",\"password\":\"ben-pass\",\"topic_id\":\"" + topicId
                + "\",\"content\":\"" + content + "\"}";
        assertTrue(request("TOPIC", form).contains("post_id"));
    }

    /** Picks an item of the popup menu the anchor opened, as a tap on that line does. */
    private void chooseFromMenu(View anchor, int titleId) {
        click(anchor);
        // A popup menu lives in its own window, so the last root registered with
        // WindowManagerGlobal is taken to be the popup the click just opened.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        ListView menu = findList(windows.getRootView(names[names.length - 1]));
        // Every item whose title matches the resource string is clicked. getChildAt(i) lines up
        // with position i only while the popup's list starts at its first item.
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getTitle().equals(context.getString(titleId))) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView findList(View view) {
        // The same depth-first walk as the settings test's text search, returning the first
        // ListView in child order or null.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void openShowsTheTopicWithRegionTitleAndPullReloads() throws Exception {
        TopicDetailActivity activity = open("3");
        waitFor(() -> shows(activity, "Hello!"));
        assertTrue(shows(activity, "Say hello below.") && shows(activity, "Hi Ben."));
        // The title bar joins the section and the region with " - ".
        assertEquals("Forum - Taiwan", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());

        // The reply is posted past the activity, so it appears only after the pull reloads the
        // topic.
        benReplies("3", "Pulled in");
        pull(activity.findViewById(R.id.topic_swipe_refresh_layout));
        waitFor(() -> shows(activity, "Pulled in"));

        // With the server down, a reload shows network_error but keeps the rows already loaded.
        serverDown();
        pull(activity.findViewById(R.id.topic_swipe_refresh_layout));
        waitFor(() -> shows(activity, activity.getString(R.string.network_error)));
        assertTrue(shows(activity, "Pulled in"));
    }

    @Test
    public void aPostsStickerCodeShowsAsAPictureAndItsWebAddressAsALink() {
        // Only the first ImageSpan is checked. It starts at offset 5, just after "Look ", so the
        // first sticker code turns into a picture where it stands. The URLSpan keeps the address
        // exactly as written.
        benReplies("3", "Look [:s_104:] at http://example.com [:s_99999999999:]");
        TopicDetailActivity activity = open("3");
        waitFor(() -> shows(activity, "Look"));
        // Row 0 is the topic itself, so row 1 is the newest reply, the one just posted.
        Spanned text = (Spanned) ((TextView) row(activity, 1).findViewById(R.id.content)).getText();
        assertEquals(5, text.getSpanStart(text.getSpans(0, text.length(), ImageSpan.class)[0]));
        assertEquals("http://example.com", text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
    }

    @Test
    public void aRefusedTopicShowsTheServersMessageAndTheEmptyState() {
        // The server refuses topic 999 with "topic not found", and the empty-state layout is shown
        // in place of content.
        TopicDetailActivity activity = open("999");
        waitFor(() -> shows(activity, "topic not found"));
        assertTrue(activity.findViewById(R.id.empty_state_layout).isShown());
    }

    @Test
    public void theLastReplyLoadsTheNextPageWithRetryOnFailureAndEndsWithTheEndText() {
        // The first load gives 21 rows without "reply 1", which arrives only with the next page,
        // so the last row is where paging starts.
        for (int i = 1; i <= 21; i++) {
            benReplies("7", "reply " + i);
        }
        TopicDetailActivity activity = open("7");
        waitFor(() -> shows(activity, "reply 21"));
        RecyclerView topics = list(activity, R.id.topic_list);
        assertEquals(21, topics.getAdapter().getItemCount());

        // With the server down, reaching the last row fails to load the next page and leaves that
        // row's reply_button shown as a retry control.
        serverDown();
        topics.scrollToPosition(20);
        waitFor(() -> row(activity, 20).findViewById(R.id.reply_button).isShown());

        serverUp();
        // With the server back, the retry appends the missing page as one more row. The new last
        // row then shows status_text as the end marker.
        click(row(activity, 20).findViewById(R.id.reply_button));
        waitFor(() -> topics.getAdapter().getItemCount() == 22);
        topics.scrollToPosition(21);
        waitFor(() -> shows(activity, "reply 1") && row(activity, 21).findViewById(R.id.status_text).isShown());
    }

    @Test
    public void likeNeedsLoginThenCountsOnceAndIsRefusedLocallyTheSecondTime() {
        TopicDetailActivity activity = open("3");
        waitFor(() -> shows(activity, "Hello!"));
        // With nobody signed in, a like opens LoginActivity instead.
        click(row(activity, 0).findViewById(R.id.top_like));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        signIn("2", "Ben", "ben-pass");
        // The pause and resume let the activity pick up the session that signIn just stored.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        click(row(activity, 0).findViewById(R.id.top_like));
        waitFor(() -> shows(activity, activity.getString(R.string.like_done)));
        waitFor(() -> "1".equals(((TextView) row(activity, 0).findViewById(R.id.top_like_count)).getText().toString()));

        // Three seconds let the like_done message pass, so the already_liked check below cannot
        // succeed on leftover text.
        pass(3000);
        // A second like is refused on the device: already_liked shows and no activity is started.
        click(row(activity, 0).findViewById(R.id.top_like));
        pass(1000);
        assertTrue(shows(activity, activity.getString(R.string.already_liked)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void replyToAFloorWithStickersSendsClearsAndReloads() {
        signIn("1", "Ada", "ada-pass");
        TopicDetailActivity activity = open("3");
        waitFor(() -> shows(activity, "Hello!"));
        EditText input = activity.findViewById(R.id.message_input_edittext);
        // Whitespace-only input is not sent, and no dialog is raised.
        input.setText("   ");
        click(activity.findViewById(R.id.btn_send));
        assertNull(ShadowDialog.getLatestDialog());

        // Tapping a reply row's num_reply_text seeds the input with "@", that writer's name and a
        // space.
        click(row(activity, 2).findViewById(R.id.num_reply_text));
        assertEquals("@Ben ", input.getText().toString());

        // emoji_toggle shows the sticker grid. frameTab2 switches to another sticker set, so the
        // same grid position adds a different code.
        click(activity.findViewById(R.id.emoji_toggle));
        GridView stickers = activity.findViewById(R.id.emoji_grid);
        assertTrue(stickers.isShown());
        stickers.performItemClick(stickers.getChildAt(0), 0, stickers.getItemIdAtPosition(0));
        click(activity.findViewById(R.id.frameTab2));
        stickers.performItemClick(stickers.getChildAt(0), 0, stickers.getItemIdAtPosition(0));
        // frameTab6 removes the "!" typed after the two stickers and acts as a backspace here.
        input.getText().append("!");
        click(activity.findViewById(R.id.frameTab6));
        // Stickers live in the text as codes, with an ImageSpan over each one so two pictures
        // show.
        assertEquals("@Ben [:s_101:][:s_01:]", input.getText().toString());
        assertEquals(2, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
        // frameTab5 swaps the sticker grid for the picture tray.
        click(activity.findViewById(R.id.frameTab5));
        assertTrue(activity.findViewById(R.id.pic_recyclerview).isShown() && !stickers.isShown());

        // After sending, the input empties and the reloaded topic shows the new reply with its
        // codes.
        click(activity.findViewById(R.id.btn_send));
        waitFor(() -> shows(activity, activity.getString(R.string.reply_sent)));
        assertEquals("", input.getText().toString());
        waitFor(() -> shows(activity, "@Ben [:s_101:][:s_01:]"));
    }

    /** Answers the picker's request for an image as the system would, with a small PNG. */
    private void pick(TopicDetailActivity activity, int color) throws Exception {
        // The last tile is the add-picture tile. Its click starts a GET_CONTENT request, which is
        // answered with a file URI to an 8×8 PNG filled with the given colour, so each call gives
        // a different file.
        RecyclerView tiles = list(activity, R.id.pic_recyclerview);
        int count = tiles.getAdapter().getItemCount();
        click(tiles.findViewHolderForAdapterPosition(count - 1).itemView.findViewById(R.id.pic));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        File png = File.createTempFile("picked", ".png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // receiveResult delivers the answer against the same request intent, as the system would.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    private List<?> draftPictures() {
        // The draft keeps uploaded picture addresses as one comma-joined string in tray order. An
        // empty draft splits into one empty entry, not an empty list.
        return Arrays.asList(DBStoreUtils.INSTANCE.getForumInputPicUrl(context).split(","));
    }

    private void longPressAndDrag(RecyclerView tiles, int from, int to, long settleMillis) {
        // The press is held for a second to start the drag, moves in four 50 ms steps and then
        // lifts. A settleMillis of 0 leaves the drop animation running.
        View start = tiles.findViewHolderForAdapterPosition(from).itemView, end = tiles.findViewHolderForAdapterPosition(to).itemView;
        long down = SystemClock.uptimeMillis();
        // Start at the tile's centre in the RecyclerView's own frame, since getX and getY are
        // relative to the parent.
        float x = start.getX() + start.getWidth() / 2f, y = start.getY() + start.getHeight() / 2f;
        tiles.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        pass(1000);
        // A dragged tile takes another's place once it has passed that tile's far edge.
        float toX = x + (end.getX() - start.getX()) * 1.3f, toY = y + (end.getY() - start.getY()) * 1.3f;
        for (int i = 1; i <= 4; i++) {
            long now = SystemClock.uptimeMillis();
            // Each step covers a quarter of the way; for example, i = 2 lands halfway between the
            // start centre and the overshoot target.
            tiles.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 4, y + (toY - y) * i / 4, 0));
            pass(50);
        }
        tiles.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        if (settleMillis > 0) pass(settleMillis);
    }

    @Test
    public void picturesArePickedUploadedPreviewedDraggedAndDeleted() throws Exception {
        signIn("1", "Ada", "ada-pass");
        TopicDetailActivity activity = open("3");
        waitFor(() -> shows(activity, "Hello!"));
        click(activity.findViewById(R.id.emoji_toggle));
        click(activity.findViewById(R.id.frameTab5));
        RecyclerView tiles = list(activity, R.id.pic_recyclerview);
        // The tray has two tiles before any pick, and each uploaded picture adds one.
        assertEquals(2, tiles.getAdapter().getItemCount());

        pick(activity, 0xFFFF0000);
        waitFor(() -> tiles.getAdapter().getItemCount() == 3);
        pick(activity, 0xFF0000FF);
        waitFor(() -> tiles.getAdapter().getItemCount() == 4);
        // After two picks the draft holds two uploaded addresses. Pictures fill positions 0 and 1
        // and carry a delete control, and the tile at position 2 does not.
        pass(100);
        List<?> uploaded = draftPictures();
        assertEquals(2, uploaded.size());
        assertTrue(tiles.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.deleteView).isShown());
        assertFalse(tiles.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.deleteView).isShown());

        // Tapping a picture opens GPreviewActivity at that tile's index.
        click(tiles.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.pic));
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(GPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(1, preview.getIntExtra("position", -1));

        // Dragging tile 0 onto tile 1 swaps the two pictures in the stored draft.
        longPressAndDrag(tiles, 0, 1, 1000);
        assertEquals(Arrays.asList(uploaded.get(1), uploaded.get(0)), draftPictures());
        // Dragging the last tile, or dropping a picture onto position 2, leaves the order
        // unchanged, so pictures move only among themselves.
        longPressAndDrag(tiles, 3, 0, 1000);
        longPressAndDrag(tiles, 1, 2, 1000);
        assertEquals(Arrays.asList(uploaded.get(1), uploaded.get(0)), draftPictures());

        // The delete is tapped while the dropped tile still settles, before the rows are bound again.
        longPressAndDrag(tiles, 1, 0, 0);
        // The drag put uploaded.get(0) back at position 0, so deleting that tile leaves only
        // uploaded.get(1). The stored draft must follow the dropped order even though the rows
        // were not bound again.
        click(tiles.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deleteView));
        assertEquals(3, tiles.getAdapter().getItemCount());
        assertEquals(Arrays.asList(uploaded.get(1)), draftPictures());
    }

    @Test
    public void aMissingPickedFileAndAFailedUploadShowTheirErrors() throws Exception {
        signIn("1", "Ada", "ada-pass");
        TopicDetailActivity activity = open("3");
        waitFor(() -> shows(activity, "Hello!"));
        // The path under the cache dir was never created, so taking it as a picked image shows
        // input_file_empty.
        activity.takeSuccess(TResult.of(TImage.of(new File(context.getCacheDir(), "gone.png").getPath())));
        assertTrue(shows(activity, activity.getString(R.string.input_file_empty)));
        okTheDialog();

        click(activity.findViewById(R.id.emoji_toggle));
        click(activity.findViewById(R.id.frameTab5));
        // With the server down, the upload fails with network_error and the tray keeps only its
        // two starting tiles.
        serverDown();
        pick(activity, 0xFF00FF00);
        waitFor(() -> shows(activity, activity.getString(R.string.network_error)));
        assertEquals(2, list(activity, R.id.pic_recyclerview).getAdapter().getItemCount());
    }

    @Test
    public void blockingAReplysWriterHidesTheirRowsAndReportOpensTheReportScreen() {
        signIn("1", "Ada", "ada-pass");
        TopicDetailActivity activity = open("3");
        waitFor(() -> shows(activity, "Hello!"));
        // A row's load_more_text opens its popup menu. Reporting reply row 2 starts ReportActivity
        // with the post's JSON, its text included.
        chooseFromMenu(row(activity, 2).findViewById(R.id.load_more_text), R.string.action_report);
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getStringExtra("post").contains("Hello!"));

        // Blocking needs two OKs, one to confirm and one for the notice. Afterwards user "2" is
        // stored and that row's action_layout is hidden, while the screen stays open because the
        // topic's starter is a different user.
        chooseFromMenu(row(activity, 2).findViewById(R.id.load_more_text), R.string.action_block_user);
        okTheDialog();
        assertTrue(shows(activity, "Ben is blocked."));
        okTheDialog();
        assertEquals("2", DBStoreUtils.INSTANCE.getBlockUsers(context).get(0).id);
        assertFalse(row(activity, 2).findViewById(R.id.action_layout).isShown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void blockingTheTopicOrItsStarterClosesTheScreen() {
        // Signed in as user 2, row 0's menu offers blocking the topic and blocking its starter,
        // user "1".
        signIn("2", "Ben", "ben-pass");
        TopicDetailActivity activity = open("3");
        waitFor(() -> shows(activity, "Hello!"));
        chooseFromMenu(row(activity, 0).findViewById(R.id.load_more_text), R.string.action_block_topic);
        okTheDialog();
        okTheDialog();
        // The blocked topic id is kept in MyApplication.blockedTopicIds, and blocking it closes
        // the screen.
        assertTrue(MyApplication.blockedTopicIds.contains("3"));
        assertTrue(activity.isFinishing());

        // A new screen on the same topic still loads, and blocking the starter also finishes it.
        TopicDetailActivity other = open("3");
        waitFor(() -> shows(other, "Hello!"));
        chooseFromMenu(row(other, 0).findViewById(R.id.load_more_text), R.string.action_block_user);
        okTheDialog();
        okTheDialog();
        assertEquals("1", DBStoreUtils.INSTANCE.getBlockUsers(context).get(0).id);
        assertTrue(other.isFinishing());
    }

    @Test
    public void editingOwnPostOpensTheEditorAndItsResultUpdatesThePost() throws Exception {
        signIn("1", "Ada", "ada-pass");
        TopicDetailActivity activity = open("3");
        waitFor(() -> shows(activity, "Hello!"));
        // On the signed-in user's own topic, num_read_text opens EditTopicActivity for a result
        // with request code 9528.
        click(row(activity, 0).findViewById(R.id.num_read_text));
        IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EditTopicActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(9528, edit.requestCode);

        // The result reuses the "topic" and "post" extras the editor was given, with only the
        // content changed, as the editor would return them.
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode post = (ObjectNode) mapper.readTree(edit.intent.getStringExtra("post"));
        post.put("content", "Edited welcome");
        Intent result = new Intent().putExtra("topic", edit.intent.getStringExtra("topic")).putExtra("post", post.toString());
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, result);
        waitFor(() -> shows(activity, "Edited welcome"));
    }

    @Test
    public void avatarScrollBackInFlightAndTheResultForTheMainList() throws Exception {
        for (int i = 1; i <= 8; i++) {
            benReplies("7", "reply " + i);
        }
        // The requestCode and position extras are set here, and position comes back unchanged in
        // the result.
        TopicDetailActivity activity = open(topic("7").putExtra("requestCode", 9529).putExtra("position", "4"));
        waitFor(() -> shows(activity, "reply 8"));
        // Tapping row 0's frame_container opens UserTopicActivity for the starter, target_user_id
        // "2".
        click(row(activity, 0).findViewById(R.id.frame_container));
        Intent userTopics = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserTopicActivity.class.getName(), userTopics.getComponent().getClassName());
        assertEquals("2", userTopics.getStringExtra("target_user_id"));

        RecyclerView topics = list(activity, R.id.topic_list);
        topics.scrollToPosition(8);
        pass(100);
        // The scroll-to-top button brings position 0 back to the top of the list.
        click(activity.findViewById(R.id.topic_detail_scroll_to_top_button));
        pass(100);
        assertEquals(0, ((LinearLayoutManager) topics.getLayoutManager()).findFirstVisibleItemPosition());

        // While a pull is still refreshing, Back shows request_in_progress and does not finish.
        pull(activity.findViewById(R.id.topic_swipe_refresh_layout));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(activity, activity.getString(R.string.request_in_progress)));
        assertFalse(activity.isFinishing());
        // When loading ends, the swipe layout is either hidden or no longer refreshing; either one
        // means the request is done.
        waitFor(() -> !activity.findViewById(R.id.topic_swipe_refresh_layout).isShown()
                || !((SwipeRefreshLayout) activity.findViewById(R.id.topic_swipe_refresh_layout)).isRefreshing());
        // Once the request is done, Back finishes with RESULT_OK, returning the position given and
        // the topic as JSON.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("4", shadowOf(activity).getResultIntent().getStringExtra("position"));
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("topic_item_json").contains("Weekend plans"));
    }

    @Test
    public void openingFromAPushMarksThatTopicsStoredMessagesRead() {
        signIn("1", "Ada", "ada-pass");
        // Push messages for user 1 under "reply" cover topics 3 and 9. Opening topic 3 from such a
        // push marks only topic 3's message "N" and leaves topic 9's as "Y". The check runs right
        // after setup, so the marking happens while the screen is created.
        Map<String, List<PushMsgObj>> stored = new HashMap<>();
        stored.put("reply", Arrays.asList(message("3"), message("9")));
        DBStoreUtils.INSTANCE.saveForumMsgUser(context, "1", stored);
        open(topic("3").putExtra("data_type", "reply").putExtra("user_id", "1"));
        List<PushMsgObj> messages = DBStoreUtils.INSTANCE.getForumMsgUser(context, "1").get("reply");
        assertEquals("N", messages.get(0).is_new);
        assertEquals("Y", messages.get(1).is_new);
    }

    private static PushMsgObj message(String topicId) {
        PushMsgObj message = new PushMsgObj();
        message.topic_id = topicId;
        message.is_new = "Y";
        return message;
    }
}
