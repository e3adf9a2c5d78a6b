package hk.dorvira.forum;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ForumActivityTest extends ForumTestBase {

    @Test
    public void startShowsTheDefaultRegionsSeededTopics() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ForumActivity activity = Robolectric.buildActivity(ForumActivity.class, launch).setup().get();
        waitFor(() -> shows(activity, "Welcome to the forum"));
        assertTrue(shows(activity, "Weekend plans"));
    }
}
