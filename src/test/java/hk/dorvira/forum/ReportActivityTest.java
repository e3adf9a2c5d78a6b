/*
 * Drives the report screen through its outcomes. Blank text is held back with a dialog. Text that
 * the server accepts ends in a success dialog whose OK button finishes the activity. A refusal
 * leaves the server's message on screen and the activity open. Each test builds the screen through
 * report(), which hands it a post as JSON, and types and sends through submit().
 */
package hk.dorvira.forum;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ReportActivityTest extends ForumTestBase {

    /** The report screen as a topic's post menu opens it: the post as JSON in the "post" extra. */
    private ReportActivity report(String postId) {
        // The JSON is joined by hand, so postId must hold no quote or backslash; the post's
        // user_id is always "2".
        Intent intent = new Intent(context, ReportActivity.class).putExtra("post", "{\"post_id\":\"" + postId + "\",\"user_id\":\"2\"}");
        return Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
    }

    private static void submit(ReportActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.content)).setText(text);
        activity.findViewById(R.id.submit_button).performClick();
    }

    @Test
    public void aReportNeedsTextIsStoredAndTheSuccessDialogClosesTheScreen() {
        signIn("1", "Ada", "ada-pass");
        // Post 5 is Ben's reply "Hello!" (the stand-in numbers users, topics and posts in seed order).
        ReportActivity activity = report("5");
        // A lone space must already count as blank content, or the blank dialog would not show.
        submit(activity, " ");
        assertTrue(shows(activity, context.getString(R.string.report_dialog_content_blank)));

        submit(activity, "Spam");
        waitFor(() -> shows(activity, context.getString(R.string.report_dialog_report_success)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's handler run before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedReportShowsTheServersMessage() {
        // The server answers post id 999 with "post not found", and the screen stays open for
        // another try.
        ReportActivity activity = report("999");
        submit(activity, "Spam");
        waitFor(() -> shows(activity, "post not found"));
        assertFalse(activity.isFinishing());
    }
}
