/*
 * Checks the reply draft that TopicDetailActivity keeps through DBStoreUtils. Typed text and a
 * picked picture come back in a new activity on the same topic, and sending clears them. Back with
 * text asks first, and OK empties the draft. open() always uses topic 3 and waits for its first
 * post, so each call sees what the previous activity stored.
 */
package hk.dorvira.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import hk.braderix.m6.utils.DBStoreUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 6 on TopicDetailActivity: the reply draft (text and pictures) kept, restored, discarded and cleared. */
public class TopicDetailDraftTest extends TopicInputTestBase {

    private TopicDetailActivity open() {
        Intent intent = new Intent(context, TopicDetailActivity.class).putExtra("topic_id", "3");
        TopicDetailActivity activity = Robolectric.buildActivity(TopicDetailActivity.class, intent).setup().get();
        waitFor(() -> shows(activity, "Say hello below."));
        return activity;
    }

    private String draft() {
        // Joins the stored text and picture list, so "" means both are empty; a null part would
        // read as "null".
        return DBStoreUtils.INSTANCE.getForumInputContent(context) + DBStoreUtils.INSTANCE.getForumInputPicUrl(context);
    }

    @Test
    public void draftComesBackAndSendingClearsIt() throws Exception {
        signIn("1", "Ada", "ada-pass");
        TopicDetailActivity first = open();
        ((EditText) first.findViewById(R.id.message_input_edittext)).setText("Half a reply");
        first.findViewById(R.id.emoji_toggle).performClick();
        first.findViewById(R.id.frameTab5).performClick();
        pickPicture(first, (RecyclerView) first.findViewById(R.id.pic_recyclerview));

        TopicDetailActivity again = open();
        assertEquals("Half a reply", ((EditText) again.findViewById(R.id.message_input_edittext)).getText().toString());
        // Three tiles means the picked picture plus the tray's two starting tiles.
        assertEquals(3, ((RecyclerView) again.findViewById(R.id.pic_recyclerview)).getAdapter().getItemCount());
        again.findViewById(R.id.btn_send).performClick();
        waitFor(() -> shows(again, "Reply posted."));
        // After the send succeeds, both the stored text and the stored pictures are empty.
        assertEquals("", draft());
    }

    @Test
    public void leavingWithTextAsksAndOkDiscardsTheDraft() {
        signIn("1", "Ada", "ada-pass");
        TopicDetailActivity activity = open();
        ((EditText) activity.findViewById(R.id.message_input_edittext)).setText("Never mind");
        // Back with unsent text raises a discard question instead of closing at once.
        activity.onBackPressed();
        assertTrue(shows(activity, "Discard the reply you are writing?"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.isFinishing());
        // OK both finishes the screen and empties the stored draft.
        assertEquals("", draft());
    }
}
