/*
 * Tests FcmMsgService by calling onMessageReceived with data maps shaped like real pushes, then
 * checks two things: the per-user PushMsgObj lists DBStoreUtils stores, and the notification
 * posted under id 9528, read through the Robolectric shadow. Messages for another user, from a
 * blocked user or about a blocked topic are dropped. Kept messages are stored newest first, 30 at
 * most. Quiet hours and the reply-alert setting hold back only the notification, never the
 * storage. The last test checks that a token given to onNewToken is sent in ForumActivity's first
 * request, using helpers from ForumTestBase.
 */
package hk.braderix.m6.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpsServer;

import hk.braderix.m6.bean.SystemSetting;
import hk.braderix.m6.obj.PushMsgObj;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.dorvira.forum.ForumActivity;
import hk.dorvira.forum.ForumTestBase;
import hk.dorvira.forum.TopicDetailActivity;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Push data messages delivered to the service as the system does, and the notifications NotificationHelper posts. */
public class FcmMsgServiceTest extends ForumTestBase {
    private FcmMsgService service;
    private NotificationManager notifications;

    @Before
    public void createService() {
        service = Robolectric.buildService(FcmMsgService.class).create().get();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers a data message for user_id from from_user_id about topicId. */
    public static void push(FcmMsgService service, String type, String userId, String fromUserId, String topicId, String title) {
        Map<String, String> data = new HashMap<>();
        data.put("data_type", type);
        data.put("user_id", userId);
        data.put("from_user_id", fromUserId);
        data.put("my_title", title);
        data.put("my_body", "Body of " + title);
        // The ids and the title are pasted into the JSON text unescaped, so they must not contain
        // quotes or backslashes.
        data.put("my_json", "{\"topic_id\":\"" + topicId + "\",\"title\":\"" + title + "\",\"nick_name\":\"Ben\",\"is_new\":\"Y\"}");
        // The builder needs a destination address; the service reads only the data map set here.
        service.onMessageReceived(new RemoteMessage.Builder("x@gcm").setData(data).build());
    }

    private List<PushMsgObj> stored(String type) {
        // Messages are stored per user, and every test signs in as "1"; null means nothing has
        // been stored for that user yet.
        Map<String, List<PushMsgObj>> map = DBStoreUtils.INSTANCE.getForumMsgUser(context, "1");
        return map == null ? null : map.get(type);
    }

    /** The notification shown (null if none), taken away so that the next push starts clean. */
    private Notification shown() {
        // cancelAll after reading means a push that posts nothing leaves this returning null next
        // time.
        Notification notification = shadowOf(notifications).getNotification(9528);
        notifications.cancelAll();
        return notification;
    }

    /** The activity a tap on the notification starts. */
    private Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        // getNextStartedActivity removes the intent it returns, so each tap sees only the activity
        // it started itself.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void setting(boolean quiet, boolean replyAlert) {
        // The stored setting is read, changed and saved back, so its other fields keep their
        // values.
        SystemSetting setting = DBStoreUtils.INSTANCE.getSystemSetting(context);
        setting.is_dont_disturb = quiet;
        setting.is_alert_reply = replyAlert;
        DBStoreUtils.INSTANCE.saveSystemSetting(context, setting);
    }

    /** Sets the default time zone to one where it is now the given hour. */
    private static void clockAt(int hour) {
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // For example, at 20 UTC a wanted hour of 3 gives floorMod(3 - 20 + 12, 24) - 12 = 19 - 12
        // = 7, and 20 + 7 is 27, which is 3 o'clock. The shift by 12 keeps every offset between
        // -12 and +11.
        int offset = Math.floorMod(hour - utcHour + 12, 24) - 12;
        // %+03d always writes a sign and two digits, as in "GMT+07:00" or "GMT-05:00".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    @Test
    public void replyAndFollowForMeAreStoredFirstAndNotifiedATapOpensTheTopic() throws Exception {
        signIn("1", "Ada", "ada-pass");
        push(service, FcmMsgService.REPLY_MSG_TYPE, "1", "2", "3", "Ben replied");
        push(service, FcmMsgService.REPLY_MSG_TYPE, "1", "2", "7", "Ben replied again");
        // The newest message goes to index 0, so the second push comes first.
        assertEquals("Ben replied again", stored(FcmMsgService.REPLY_MSG_TYPE).get(0).title);
        assertEquals("Ben replied", stored(FcmMsgService.REPLY_MSG_TYPE).get(1).title);

        Notification notification = shown();
        // Only the latest push is on show, because it replaced the first one under the same id.
        assertEquals("Ben replied again", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body of Ben replied again", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opened = tap(notification);
        assertEquals(TopicDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The tap opens the topic of the latest push, 7, with its type and user id as extras.
        assertEquals("7", opened.getStringExtra("topic_id"));
        assertEquals(FcmMsgService.REPLY_MSG_TYPE, opened.getStringExtra("data_type"));
        assertEquals("1", opened.getStringExtra("user_id"));

        push(service, FcmMsgService.FOLLOW_MSG_TYPE, "1", "2", "7", "Ben follows you");
        assertEquals("Ben follows you", stored(FcmMsgService.FOLLOW_MSG_TYPE).get(0).title);
        // A follow message is stored and notified the same way, and its tap carries its own
        // data_type.
        assertEquals(FcmMsgService.FOLLOW_MSG_TYPE, tap(shown()).getStringExtra("data_type"));
    }

    @Test
    public void onlyTheThirtyNewestAreKept() {
        signIn("1", "Ada", "ada-pass");
        for (int i = 1; i <= 31; i++) {
            push(service, FcmMsgService.REPLY_MSG_TYPE, "1", "2", "3", "Reply " + i);
        }
        // After 31 pushes the oldest, "Reply 1", has been dropped, which leaves "Reply 31" through
        // "Reply 2".
        assertEquals(30, stored(FcmMsgService.REPLY_MSG_TYPE).size());
        assertEquals("Reply 31", stored(FcmMsgService.REPLY_MSG_TYPE).get(0).title);
        assertEquals("Reply 2", stored(FcmMsgService.REPLY_MSG_TYPE).get(29).title);
    }

    @Test
    public void messagesForAnotherUserFromABlockedUserOrAboutABlockedTopicAreDropped() {
        signIn("1", "Ada", "ada-pass");
        blockUser("5");
        blockTopic("7");

        // user_id "2" is not the signed-in "1", so this push is dropped.
        push(service, FcmMsgService.REPLY_MSG_TYPE, "2", "1", "3", "For Ben");
        // The sender "5" is on the blocked-user list.
        push(service, FcmMsgService.FOLLOW_MSG_TYPE, "1", "5", "3", "From a blocked user");
        // A reply about the blocked topic 7.
        push(service, FcmMsgService.REPLY_MSG_TYPE, "1", "2", "7", "About a blocked topic");
        // None of the three was stored or notified.
        assertNull(stored(FcmMsgService.REPLY_MSG_TYPE));
        assertNull(shown());

        // Only a reply is checked against the blocked topics.
        push(service, FcmMsgService.FOLLOW_MSG_TYPE, "1", "2", "7", "Ben follows you");
        assertEquals(1, stored(FcmMsgService.FOLLOW_MSG_TYPE).size());
        // The reply list now exists but is empty, so storing the follow created the user's map
        // with an empty list for replies too.
        assertTrue(stored(FcmMsgService.REPLY_MSG_TYPE).isEmpty());
    }

    @Test
    public void quietHoursAndTheReplyAlertSettingHoldBackTheNotification() {
        signIn("1", "Ada", "ada-pass");
        TimeZone zone = TimeZone.getDefault();
        try {
            // Quiet hours on, reply alerts on.
            setting(true, true);
            // At 3 o'clock quiet hours hold back both the reply and the follow notification.
            clockAt(3);
            push(service, FcmMsgService.REPLY_MSG_TYPE, "1", "2", "3", "At night");
            push(service, FcmMsgService.FOLLOW_MSG_TYPE, "1", "2", "3", "At night too");
            assertNull(shown());
            // At noon, with the same settings, the notification shows, so quiet hours depend on
            // the hour.
            clockAt(12);
            push(service, FcmMsgService.REPLY_MSG_TYPE, "1", "2", "3", "At noon");
            assertNotNull(shown());
        } finally {
            // The default zone is JVM-wide, so it is put back even if an assert fails.
            TimeZone.setDefault(zone);
        }
        setting(false, false);
        push(service, FcmMsgService.REPLY_MSG_TYPE, "1", "2", "3", "Alert off");
        // With reply alerts off no notification shows, yet the reply is still stored: the list
        // holds three replies (night, noon and this one).
        assertNull(shown());
        assertEquals(3, stored(FcmMsgService.REPLY_MSG_TYPE).size());
        push(service, FcmMsgService.FOLLOW_MSG_TYPE, "1", "2", "3", "Follows still alert");
        // The reply-alert setting does not affect follow messages.
        assertNotNull(shown());
    }

    @Test
    public void aSystemMessageIsNotifiedAndOpensTheLauncher() throws Exception {
        // No user is signed in and every id is empty, yet a system message is still notified.
        push(service, FcmMsgService.SYS_MSG_TYPE, "", "", "", "News");
        Notification notification = shown();
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ForumActivity.class.getName(), tap(notification).getComponent().getClassName());
    }

    @Test
    public void theNewTokenIsSentWithRequests() throws Exception {
        // The token is stored before any request goes out.
        service.onNewToken("token-42");
        AtomicReference<String> form = new AtomicReference<>();
        // The server records the URL-decoded request body, then answers 500 with no body (length
        // -1).
        HttpsServer server = useServer(exchange -> {
            form.set(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        try {
            Robolectric.buildActivity(ForumActivity.class).setup();
            // Blocks until the activity's first request has reached the server.
            waitFor(() -> form.get() != null);
            // The form the activity sent is JSON that carries the new token.
            assertTrue(form.get().contains("\"token\":\"token-42\""));
        } finally {
            server.stop(0);
        }
    }
}
