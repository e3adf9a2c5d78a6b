/*
 * Helpers the topic input tests share on top of ForumTestBase. layOut gives the window a fixed
 * 480x1600 size so that adapter views create their cells. tapFirstSticker and pickPicture rely on
 * it to tap cells that exist only after that layout pass. pickPicture also drives the picker round
 * trip through Robolectric's ShadowActivity, so the upload grid must already be bound. postList
 * reads back from the server what it stored for a topic.
 */
package hk.dorvira.forum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;


import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowActivity;

/** Helpers of the topic input screens' tests (new topic, edit, topic drafts): lay out, tap, pick a photo. */
public abstract class TopicInputTestBase extends ForumTestBase {

    /** Measures and lays the window out on a phone-sized screen, so list cells exist to be tapped. */
    protected static void layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force this size whatever the views ask for. Without a measure and layout
        // pass, a GridView or RecyclerView under Robolectric has no children, so the taps below
        // would find none.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
    }

    /** Taps the first sticker of the shown sticker page. */
    protected static void tapFirstSticker(Activity activity, GridView grid) {
        layOut(activity);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
    }

    /**
     * Taps the picture tile (the last fixed tile) of the upload grid, answers the picker's
     * ACTION_GET_CONTENT as the system does with a small PNG, and waits for the upload's thumbnail.
     */
    protected void pickPicture(Activity activity, RecyclerView grid) throws Exception {
        int before = grid.getAdapter().getItemCount();
        layOut(activity);
        // The picture tile is the last adapter position before the pick; with 3 items it is
        // position 2. findViewHolderForAdapterPosition returns a holder here only because of the
        // layOut above.
        grid.findViewHolderForAdapterPosition(before - 1).itemView.findViewById(R.id.pic).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File png = File.createTempFile("picked", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // Hands back the result as the system picker would, with the PNG's file Uri as the data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The upload counts as done when one item is added; with before at 3, the wait ends at 4.
        waitFor(() -> grid.getAdapter().getItemCount() == before + 1);
    }

    /** The stand-in's post_list page 0 of a topic, asked over its own HTTP API. */
    protected JsonNode postList(String topicId) throws Exception {
        String form = "{\"action\":\"post_list\",\"topic_id\":\"" + topicId + "\",\"pager\":\"0\",\"ascending\":\"Y\"}";
        String reply = request("TOPIC", form);
        return new ObjectMapper().readTree(reply);
    }
}
