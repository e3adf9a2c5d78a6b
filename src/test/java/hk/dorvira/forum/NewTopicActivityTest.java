package hk.dorvira.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;

import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.utils.DBStoreUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Tests NewTopicActivity, the screen for writing a topic in a region given by intent extras. The
 * typed text, a sticker and a picture go to the stub, and the new topic then opens. The stub's
 * post list for that topic confirms what was sent, and the stored draft is empty afterwards. A
 * draft left by one instance comes back in the next one, and back asks whether to throw it away.
 * The sticker, picture and post-list helpers come from TopicInputTestBase.
 */
public class NewTopicActivityTest extends TopicInputTestBase {

    private NewTopicActivity open() {
        // "region" is the code sent with the topic, and "region_label" the text the screen shows,
        // checked on the next lines.
        Intent intent = new Intent(context, NewTopicActivity.class).putExtra("region", "tw").putExtra("region_label", "Taiwan");
        return Robolectric.buildActivity(NewTopicActivity.class, intent).setup().get();
    }

    @Test
    public void titleStickerAndPictureGoOutAndTheNewTopicOpens() throws Exception {
        signIn("1", "Ada", "ada-pass");
        NewTopicActivity activity = open();
        assertTrue(shows(activity, "Taiwan"));
        ((EditText) activity.findViewById(R.id.content_message_edit)).append("Sunny here ");
        // The sticker is added after the typed text, so it ends up as a token after "Sunny here ".
        tapFirstSticker(activity, (GridView) activity.findViewById(R.id.emoji_gv));
        // Picks the picture tab, which must be open before pickPicture can use the image grid.
        activity.findViewById(R.id.frameTab5).performClick();
        pickPicture(activity, (RecyclerView) activity.findViewById(R.id.image_gv));

        activity.findViewById(R.id.note_button).performClick();
        // Sending with content but no title is refused with the server's message, so the test
        // waits for the reply.
        waitFor(() -> shows(activity, "title and content are required"));

        ((EditText) activity.findViewById(R.id.title_message_edit)).setText("Weather");
        activity.findViewById(R.id.note_button).performClick();
        // Success finishes this screen and starts TopicDetailActivity for the new topic's id.
        waitFor(() -> activity.isFinishing());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TopicDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The topic is read back from the stub, so the checks cover what the server stored, not
        // what the screen showed.
        JsonNode main = postList(opened.getStringExtra("topic_id")).path("post_main");
        assertEquals("Weather", main.path("title").asText());
        assertEquals("Sunny here [:s_101:]", main.path("content").asText());
        // Exactly one small picture URL is stored for the one picture picked.
        assertEquals(1, main.path("pic_url_small").size());
        // Concatenating the two getters checks both are empty in one assertion; a null would
        // become "null" and fail.
        assertEquals("", DBStoreUtils.INSTANCE.getForumInputContent(context) + DBStoreUtils.INSTANCE.getForumInputPicUrl(context));
        MyApplication.isFirstLaunch = false; // the flag left for the launcher's next resume (ForumActivityTest), reset for later tests
    }

    @Test
    public void draftComesBackAndBackAsksToDiscardIt() throws Exception {
        signIn("1", "Ada", "ada-pass");
        NewTopicActivity first = open();
        ((EditText) first.findViewById(R.id.title_message_edit)).setText("Draft title");
        ((EditText) first.findViewById(R.id.content_message_edit)).setText("Draft body");
        first.findViewById(R.id.frameTab5).performClick();
        // Leaving this instance without sending keeps the title, content and picture as a stored
        // draft.
        pickPicture(first, (RecyclerView) first.findViewById(R.id.image_gv));

        // A second instance on the same context restores the draft during setup.
        NewTopicActivity again = open();
        assertEquals("Draft title", ((EditText) again.findViewById(R.id.title_message_edit)).getText().toString());
        assertEquals("Draft body", ((EditText) again.findViewById(R.id.content_message_edit)).getText().toString());
        // The restored image grid must report 3 items.
        assertEquals(3, ((RecyclerView) again.findViewById(R.id.image_gv)).getAdapter().getItemCount());

        // Back with a draft present raises a confirmation instead of finishing at once.
        again.onBackPressed();
        assertTrue(shows(again, "Discard the topic you are writing?"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> again.isFinishing());
        // After discarding, the stored title and picture URLs must both be empty.
        assertEquals("", DBStoreUtils.INSTANCE.getForumInputTitle(context) + DBStoreUtils.INSTANCE.getForumInputPicUrl(context));
    }
}
