/*
 * Tests the topic editor for a main post and for a reply, with the topic and the post passed as
 * JSON text extras. The main-post test checks that the fields are prefilled, then edits the title
 * and adds a sticker and a picture. It reads the result intent back with Jackson, and reopening
 * the editor from that result must rebuild the sticker as an image span and list the picture. The
 * reply test checks that the title is hidden, that back asks before discarding and ends cancelled,
 * and that a missing post opens an empty form.
 */
package hk.dorvira.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class EditTopicActivityTest extends TopicInputTestBase {

    /** Opens the edit screen with the extras TopicDetailActivity.editClick gives it. */
    private EditTopicActivity open(String topic, String post, String isMain) {
        // The isMain extra is only added when it is given, so null leaves the extra absent.
        Intent intent = new Intent(context, EditTopicActivity.class).putExtra("topic", topic).putExtra("post", post);
        if (isMain != null) {
            intent.putExtra("isMain", isMain);
        }
        return Robolectric.buildActivity(EditTopicActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mainPostEditGoesOutAndComesBackPrefilled() throws Exception {
        signIn("1", "Ada", "ada-pass");
        // The page is read as JSON with topic, post_main and post_list parts; toString on each
        // part gives the JSON text the editor takes.
        JsonNode page = postList("3");
        EditTopicActivity activity = open(page.path("topic").toString(), page.path("post_main").toString(), "Y");
        assertEquals("Welcome to the forum", text(activity, R.id.title_edit));
        assertEquals("Say hello below.", text(activity, R.id.content_edit));

        ((EditText) activity.findViewById(R.id.title_edit)).setText("Welcome all");
        tapFirstSticker(activity, (GridView) activity.findViewById(R.id.emoji_grid));
        activity.findViewById(R.id.frameTab5).performClick();
        pickPicture(activity, (RecyclerView) activity.findViewById(R.id.recyclerView));
        activity.findViewById(R.id.photo_button).performClick();
        waitFor(() -> activity.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        ObjectMapper mapper = new ObjectMapper();
        assertEquals("Welcome all", mapper.readTree(result.getStringExtra("topic")).path("title").asText());
        JsonNode post = mapper.readTree(result.getStringExtra("post"));
        // The sticker comes back as a text code appended to the unchanged content, so the span
        // shown in the editor becomes plain text in the result.
        assertEquals("Say hello below.[:s_101:]", post.path("content").asText());
        assertEquals(1, post.path("pic_url_small").size());

        EditTopicActivity again = open(result.getStringExtra("topic"), result.getStringExtra("post"), "Y");
        EditText content = again.findViewById(R.id.content_edit);
        assertEquals(1, content.getText().getSpans(0, content.length(), ImageSpan.class).length);
        // One attached picture gives 3 adapter items here, so the adapter holds entries besides
        // the pictures; changing that layout changes this number.
        assertEquals(3, ((RecyclerView) again.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void replyEditHasNoTitleAndBackAsksToDiscardAndNoPostOpensAnEmptyForm() throws Exception {
        signIn("1", "Ada", "ada-pass");
        JsonNode page = postList("3");
        // Index 1 of post_list is a reply, and leaving out isMain opens the editor in reply mode
        // with no title field.
        EditTopicActivity activity = open(page.path("topic").toString(), page.path("post_list").get(1).toString(), null);
        assertEquals(View.GONE, activity.findViewById(R.id.title_edit).getVisibility());
        assertEquals("Hi Ben.", text(activity, R.id.content_edit));

        activity.onBackPressed();
        assertTrue(shows(activity, "Discard your changes?"));
        // Confirming the discard dialog finishes the editor with RESULT_CANCELED and no result
        // data is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // With a null post the topic is still needed, and the content field starts empty.
        assertEquals("", text(open(page.path("topic").toString(), null, null), R.id.content_edit));
    }
}
