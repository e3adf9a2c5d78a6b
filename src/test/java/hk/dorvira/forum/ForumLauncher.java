/*
 * Starts the app as its launcher would and reports what its first screen shows. The server's port
 * is written into the forum preferences as server_host before any activity is built, so the app's
 * first requests go there. The launch class is taken from the package's own launch intent. The
 * main looper is then polled until a shown RecyclerView has rows with text, and the run waits for
 * the avatars. It prints the tabs and rows, and draws the decor view twice into a bitmap that is
 * saved as a PNG.
 */
package hk.dorvira.forum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import forumstub.ForumStubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not a CI test: its name fits no surefire pattern). It plays the host's part: starts
 * the forum stand-in seeded from -Dforum.seed (default stubs/server/seed.json), lets Robolectric create the
 * manifest's Application, starts the MAIN/LAUNCHER activity, waits for the first tab's list, prints the tab
 * titles and topic rows, and saves a screenshot to target/forum-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class ForumLauncher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String seed = System.getProperty("forum.seed", "stubs/server/seed.json");
        // The port returned here, not the 0 passed in, is the one written to the preferences.
        int port = ForumStubServer.start(0, seed);
        System.out.println("Forum stand-in on localhost:" + port + ", seeded from " + seed);
        // commit writes synchronously, so the host is stored before the activity makes its first
        // request.
        context.getSharedPreferences("forum", Context.MODE_PRIVATE).edit().putString("server_host", "localhost:" + port).commit();

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Resolving the class from the launch intent makes the run follow whichever activity the
        // manifest marks as the launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Application: " + context.getClass().getName() + ", launcher: " + launcher.getName());

        View root = activity.getWindow().getDecorView();
        // Waits up to 20 s, sleeping 50 ms and idling the main looper each round so background
        // replies can post their results.
        long end = System.currentTimeMillis() + 20000;
        List<String> rows = new ArrayList<>();
        while (rows.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            rows = rows(root);
        }
        // An empty list at the deadline fails the run rather than saving a blank screenshot.
        if (rows.isEmpty()) {
            throw new AssertionError("the first tab's list did not load");
        }
        for (int i = 0; i < 40; i++) { // the avatars load from the server and fade in
            Thread.sleep(50);
            // Moving the looper clock forward as well as sleeping lets clock-driven work such as
            // the fade run, not only work already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The rows are read again after the settling, so the printed rows match the final layout.
        rows = rows(root);

        TabLayout tabs = activity.findViewById(R.id.tab_layout_regions);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + tabs.getTabAt(i).getText() + (tabs.getSelectedTabPosition() == i ? " (selected)" : ""));
        }
        for (String row : rows) {
            System.out.println("Row: " + row);
        }

        // The bitmap takes the decor view's laid-out size, which the qualifiers' screen size and
        // density set.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap)); // starts the avatars' fade-in, which runs on the clock
        // Moving the clock forward one second lets the fade begun by the first draw finish before
        // the second draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream fails if
        // target does not exist there.
        File shot = new File("target/forum-start.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }

    /** The shown rows of the shown topic list, each as its shown texts. */
    private static List<String> rows(View view) {
        List<String> rows = new ArrayList<>();
        // Only a shown RecyclerView counts, so lists on hidden tabs are skipped, and the first one
        // found depth first is used.
        if (view instanceof RecyclerView && view.isShown()) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(list.getChildAt(i), row);
                // Rows with no shown text are left out.
                if (row.length() > 0) {
                    rows.add(row.toString());
                }
            }
        } else if (view instanceof ViewGroup) {
            // The search stops at the first child that yields any rows.
            for (int i = 0; i < ((ViewGroup) view).getChildCount() && rows.isEmpty(); i++) {
                rows = rows(((ViewGroup) view).getChildAt(i));
            }
        }
        return rows;
    }

    private static void texts(View view, StringBuilder row) {
        // Hidden and empty text views are skipped, and texts are joined with " | " in child order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            row.append(row.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
