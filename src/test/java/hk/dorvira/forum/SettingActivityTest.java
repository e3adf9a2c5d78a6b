/*
 * Checks the settings screen end to end. Its check boxes write into the SystemSetting that
 * DBStoreUtils keeps, and a new screen reads them back. The font size picked from a dialog is
 * stored and changes the main list's row text once the main screen restarts. The feedback, website
 * and privacy rows start their intents, and the version badge follows the stored version code.
 * settings() builds a fully set-up activity on each call, so a second call sees only what was
 * persisted.
 */
package hk.dorvira.forum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import hk.braderix.m6.bean.SystemSetting;
import hk.braderix.m6.utils.BadgeMenuFactory;
import hk.braderix.m6.utils.DBStoreUtils;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingActivityTest extends ForumTestBase {

    private SettingActivity settings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static boolean checked(SettingActivity activity, int id) {
        // Casts without a check, so the id must name a CheckBox in the layout.
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    /** The shown TextView holding the text, or null. */
    private static TextView find(View view, String text) {
        // Depth-first: a match is a TextView that is shown and whose whole text equals the
        // argument, and the first match in child order wins. A hidden view never matches, even
        // with the right text.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        // The instanceof test sits in the loop condition, so a plain View skips the loop without a
        // bad cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theAlertVibrationAndQuietHoursBoxesFlipAndPersist() {
        SettingActivity activity = settings();
        // One click each flips the boxes, so the defaults must be reply alerts on, vibration on
        // and quiet hours off for the assertions below to hold.
        activity.findViewById(R.id.is_alert_reply).performClick();
        activity.findViewById(R.id.is_vibra).performClick();
        activity.findViewById(R.id.is_dont_disturb).performClick();
        SystemSetting stored = DBStoreUtils.INSTANCE.getSystemSetting(context);
        assertFalse(stored.is_alert_reply);
        assertFalse(stored.is_vibra);
        assertTrue(stored.is_dont_disturb);
        // The box label follows its state and reads the status_off string once unchecked.
        assertEquals(context.getString(R.string.status_off), ((CheckBox) activity.findViewById(R.id.is_vibra)).getText().toString());

        // A second activity reads only the stored setting, which proves the clicks were persisted
        // and not just kept in the first activity's views.
        SettingActivity again = settings();
        assertFalse(checked(again, R.id.is_alert_reply));
        assertFalse(checked(again, R.id.is_vibra));
        assertTrue(checked(again, R.id.is_dont_disturb));
    }

    @Test
    public void theFontSizeIsStoredAndTheMainListUsesItsRows() {
        ActivityController<ForumActivity> main = Robolectric.buildActivity(ForumActivity.class).setup();
        // The main list must have bound the "Weekend plans" row before its menu is used, and the
        // same row is measured after the restart.
        waitFor(() -> find(main.get().getWindow().getDecorView(), "Weekend plans") != null);
        // Menu item 1 opens settings for a result; the started intent is kept so the result can be
        // routed back to the main activity below.
        shadowOf(main.get()).clickMenuItem(1);
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, started.intent).setup().get();
        String[] values = {"XXLS", "XLS", "LS"};
        // Walking the items from last to first ends on index 0, so "XXLS" is the size left stored.
        // Each pass reopens the dialog from the font size row and idles the looper so the choice
        // is saved before it is read.
        for (int i = values.length - 1; i >= 0; i--) {
            activity.findViewById(R.id.font_size_layout).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(values[i], DBStoreUtils.INSTANCE.getSystemSetting(context).forum_font_size);
        }
        // The shown label is entry 0 of forum_font_size_labels, matching the last choice.
        assertEquals(context.getResources().getStringArray(R.array.forum_font_size_labels)[0],
                ((TextView) activity.findViewById(R.id.text_font_size)).getText().toString());
        // Backing out sets the result. Handing it to the main activity makes that activity finish
        // and start a new instance, and the new instance's rows carry the new size.
        activity.onBackPressed();
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertTrue(main.get().isFinishing());
        ForumActivity anew = Robolectric.buildActivity(ForumActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        waitFor(() -> find(anew.getWindow().getDecorView(), "Weekend plans") != null);
        float size = find(anew.getWindow().getDecorView(), "Weekend plans").getTextSize();
        // The size at index 0 gives 20 scaled pixels in a list row; scaledDensity converts sp to
        // px, and 0.1 absorbs float rounding.
        assertEquals(20 * context.getResources().getDisplayMetrics().scaledDensity, size, 0.1);
    }

    @Test
    public void feedbackMailsTheAddressWebsiteAndPrivacyOpenTheirPagesAndTheVersionShowsWithItsUpdateBadge() {
        // An activity with a SENDTO filter for the mailto scheme is registered, so the feedback
        // row's mail intent resolves in the test's package manager.
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        SettingActivity activity = settings();

        activity.findViewById(R.id.feedback_layout).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // EXTRA_EMAIL carries exactly one recipient, the email_msg string.
        assertArrayEquals(new String[] {context.getString(R.string.email_msg)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        activity.findViewById(R.id.website_layout).performClick();
        assertEquals(Uri.parse(context.getString(R.string.app_site_url)), shadowOf(activity).getNextStartedActivity().getData());
        activity.findViewById(R.id.policy_layout).performClick();
        assertEquals(Uri.parse(context.getString(R.string.app_privacy_url)), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.app_version_info)).getText().toString());
        // A stored forum_version_code of "1" leaves the version badge plain, while "2" turns it
        // red. Each check builds a new root badge menu so it reads the setting just saved.
        DBStoreUtils.INSTANCE.saveSetting(context, Collections.singletonMap("forum_version_code", "1"));
        assertFalse(BadgeMenuFactory.createRootBadgeMenu(context).getSubmenuBadge(BadgeMenuFactory.VERSION_BADGE_ID).isRed());
        DBStoreUtils.INSTANCE.saveSetting(context, Collections.singletonMap("forum_version_code", "2"));
        assertTrue(BadgeMenuFactory.createRootBadgeMenu(context).getSubmenuBadge(BadgeMenuFactory.VERSION_BADGE_ID).isRed());
    }
}
