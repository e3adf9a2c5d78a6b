/*
 * Handles incoming Firebase data messages according to their data_type value. Reply and follow
 * messages must name the signed-in user and a sender who is not blocked; replies also need a topic
 * that is not blocked. Each accepted message has its my_json payload parsed and put at the front
 * of that user's stored list, which is capped at 30 and saved through DBStoreUtils. It may then
 * raise a notification, unless do-not-disturb hours apply. After a reply or follow handler returns
 * without throwing, a badge_update broadcast is sent; system messages only raise a simple
 * notification, and new tokens are stored.
 */
package hk.braderix.m6.service;

import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.bean.BlockTopic;
import hk.braderix.m6.bean.BlockUser;
import hk.braderix.m6.bean.SystemSetting;
import hk.braderix.m6.json.forum.MyUserProfileItem;
import hk.braderix.m6.obj.PushMsgObj;
import hk.braderix.m6.utils.CollectionUtils;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.JsonUtils;
import hk.braderix.m6.utils.Logger;
import hk.braderix.m6.utils.NotificationHelper;
import hk.braderix.m6.utils.ResourceHelper;
import hk.braderix.m6.utils.ValueUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

public class FcmMsgService extends FirebaseMessagingService {

    private long lastNotifyTime = 0;

    private ResourceHelper resourceHelper;

    /**
     * These strings are matched against the payload's data_type and also serve as the list keys
     * inside each user's stored message map.
     */
    public static String SYS_MSG_TYPE = "tt_sys_msg";
    public static String FOLLOW_MSG_TYPE = "tt_follow_msg";
    public static String REPLY_MSG_TYPE = "tt_reply_msg";

    /**
     * Holds the last non-null SystemSetting read from storage, so a later read that returns null
     * keeps using the earlier value for as long as this service instance lives.
     */
    private SystemSetting systemSetting;

    private Intent badgeUpdateIntent = new Intent("badge_update");

    private Random random;

    private ObjectMapper mapper;

    public FcmMsgService() {
        // Restricts the badge_update broadcast to receivers inside this app's own package.
        badgeUpdateIntent.setPackage(MyApplication.packageName);
        resourceHelper = new ResourceHelper();
        random = new Random(System.currentTimeMillis());
        mapper = JsonUtils.getMapper();
    }

    /**
     * Checks a reply push, stores it at the front of the user's reply list, and notifies only when
     * a setting exists, the hour is outside do-not-disturb, and reply alerts are on. Each failed
     * check returns quietly; exceptions not caught here propagate to onMessageReceived, which logs
     * them.
     */
    private void handleReplyMessage(Map<String, String> dataMap) {
        Context context = getApplicationContext();
        String currentUserId = dataMap.get("user_id");
        String fromUserId = dataMap.get("from_user_id");

        String myTitle = dataMap.get("my_title");
        String myBody = dataMap.get("my_body");
        String myJsonStr = dataMap.get("my_json");

        if (StringUtils.isEmpty(currentUserId) || StringUtils.isEmpty(fromUserId)) {
            // must have user id
            return;
        }

        // getMyUserId returns "0" when no usable profile is stored, so in that state only a
        // payload whose user_id is "0" gets past this check.
        if (!getMyUserId().equals(currentUserId)) {
            // msg not for myself
            return;
        }

        if (isUserBlocked(fromUserId)) {
            // blocked user, omit msg
            return;
        }

        PushMsgObj pushMsgObj = null;

        // A parse failure is logged and leaves pushMsgObj null, which the next check turns into a
        // silent drop.
        try {
            pushMsgObj = mapper.readValue(myJsonStr, PushMsgObj.class);
        } catch (Exception e) {
            Logger.printDebug("my_json", "" + myJsonStr);
            Logger.printErrorDetail("my_json error", "read string to PushMsgObj", e, this);
        }

        if (pushMsgObj == null) {
            // json error, omit push msg
            return;
        }

        String topicId = pushMsgObj.topic_id;

        if (isTopicBlocked(topicId)) {
            // hide msg from blocked topic
            return;
        }

        DBStoreUtils dbUtils = DBStoreUtils.INSTANCE;

        // A missing, unreadable or empty stored map is replaced by one holding empty follow and
        // reply lists, and that map is saved at once.
        Map<String, List<PushMsgObj>> msgMap = dbUtils.getForumMsgUser(context, currentUserId);
        if (CollectionUtils.isMapEmpty(msgMap)) {
            msgMap = createEmptyMsgMap();
            dbUtils.saveForumMsgUser(context, currentUserId, msgMap);
        }

        // Assumes the map holds a list under REPLY_MSG_TYPE, which createEmptyMsgMap guarantees
        // for new maps; inserting at index 0 keeps the newest message first.
        List<PushMsgObj> replyList = msgMap.get(REPLY_MSG_TYPE);
        replyList.add(0, pushMsgObj);

        // Trims from the tail, which drops the oldest entries. With 31 entries, removeCount is 1
        // and the last element goes, leaving 30; the loop also shortens a stored list that was
        // already longer than the limit.
        int msgCount = replyList.size();
        final int LIMIT = 30;
        if (msgCount > LIMIT) {
            int removeCount = msgCount - LIMIT;
            for (int i = removeCount; i > 0; i--) {
                int removeIndex = replyList.size() - 1;
                replyList.remove(removeIndex);
            }
        }

        // Saves again because the list was changed in place after the earlier save.
        dbUtils.saveForumMsgUser(context, currentUserId, msgMap);

        SystemSetting setting = DBStoreUtils.INSTANCE.getSystemSetting(getApplicationContext());
        if (setting != null) {
            systemSetting = setting;
        }

        // With no setting ever loaded, the message stays stored but no notification is shown.
        if (systemSetting != null) {
            boolean isDoNotDisturb = systemSetting.is_dont_disturb;
            boolean isReplyAlert = systemSetting.is_alert_reply;

            if (isDoNotDisturbNow(context, isDoNotDisturb)) {
                // in DND mode, skip notification
                return;
            }

            // Reply notifications need is_alert_reply; follow messages have no such toggle.
            if (isReplyAlert) {
                // create notification
                Map<String, String> extras = new HashMap<>();
                extras.put("topic_id", pushMsgObj.topic_id);
                extras.put("data_type", dataMap.get("data_type"));
                extras.put("user_id", currentUserId);

                NotificationHelper.notifyWithExtras(getApplicationContext(), myTitle, myTitle, myBody, extras);
            }
        }

    }

    /**
     * Builds the default per-user store, with mutable empty lists under both message-type keys, so
     * the handlers can insert into them directly.
     */
    private Map<String, List<PushMsgObj>> createEmptyMsgMap() {
        Map<String, List<PushMsgObj>> emptyMap = new HashMap<>();
        emptyMap.put(FOLLOW_MSG_TYPE, new ArrayList<>());
        emptyMap.put(REPLY_MSG_TYPE, new ArrayList<>());
        return emptyMap;
    }

    /**
     * Same flow as handleReplyMessage, except that the topic is not checked against the block
     * list. The notification depends only on a setting existing and on do-not-disturb, not on an
     * alert toggle.
     */
    private void handleFollowMessage(Map<String, String> dataMap) {
        Context context = getApplicationContext();
        String currentUserId = dataMap.get("user_id");
        String fromUserId = dataMap.get("from_user_id");

        String myTitle = dataMap.get("my_title");
        String myBody = dataMap.get("my_body");
        String myJsonStr = dataMap.get("my_json");

        if (StringUtils.isEmpty(currentUserId) || StringUtils.isEmpty(fromUserId)) {
            // must have user id
            return;
        }

        if (!getMyUserId().equals(currentUserId)) {
            // msg not for myself
            return;
        }

        if (isUserBlocked(fromUserId)) {
            // blocked user, omit msg
            return;
        }

        PushMsgObj pushMsgObj = null;

        try {
            pushMsgObj = mapper.readValue(myJsonStr, PushMsgObj.class);
        } catch (Exception e) {
            Logger.printDebug("my_json", "" + myJsonStr);
            Logger.printErrorDetail("my_json error", "read string to PushMsgObj", e, this);
        }

        if (pushMsgObj == null) {
            // json error, omit push msg
            return;
        }

        DBStoreUtils dbUtils = DBStoreUtils.INSTANCE;

        Map<String, List<PushMsgObj>> msgMap = dbUtils.getForumMsgUser(context, currentUserId);
        if (CollectionUtils.isMapEmpty(msgMap)) {
            msgMap = createEmptyMsgMap();
            dbUtils.saveForumMsgUser(context, currentUserId, msgMap);
        }

        // The newest follow message goes to index 0, and the same 30-entry trim from the tail
        // follows.
        List<PushMsgObj> followList = msgMap.get(FOLLOW_MSG_TYPE);
        followList.add(0, pushMsgObj);

        int msgCount = followList.size();
        final int LIMIT = 30;
        if (msgCount > LIMIT) {
            int removeCount = msgCount - LIMIT;
            for (int i = removeCount; i > 0; i--) {
                int removeIndex = followList.size() - 1;
                followList.remove(removeIndex);
            }
        }

        dbUtils.saveForumMsgUser(context, currentUserId, msgMap);

        SystemSetting setting = DBStoreUtils.INSTANCE.getSystemSetting(getApplicationContext());
        if (setting != null) {
            systemSetting = setting;
        }

        if (systemSetting != null) {
            boolean isDoNotDisturb = systemSetting.is_dont_disturb;

            if (isDoNotDisturbNow(context, isDoNotDisturb)) {
                // in DND mode, skip notification
                return;
            }

            // create notification
            Map<String, String> extras = new HashMap<>();
            extras.put("topic_id", pushMsgObj.topic_id);
            extras.put("data_type", dataMap.get("data_type"));
            extras.put("user_id", currentUserId);

            NotificationHelper.notifyWithExtras(getApplicationContext(), myTitle, myTitle, myBody, extras);
        }

    }

    /**
     * System messages skip the user and block checks and store nothing; they are shown only when
     * both title and body are non-blank.
     */
    private void handleSysMessage(Map<String, String> dataMap) {

        String myTitle = dataMap.get("my_title");
        String myBody = dataMap.get("my_body");

        if (StringUtils.isNotBlank(myTitle) && StringUtils.isNotBlank(myBody)) {
            NotificationHelper.notifySimple(getApplicationContext(), myTitle, myTitle, myBody);
        }

    }

    /**
     * Scans the stored blocked-topic list by id, reread from storage on every call; a missing or
     * empty list means nothing is blocked.
     */
    private boolean isTopicBlocked(String topicId) {
        boolean result = false;
        List<BlockTopic> blockTopicList = DBStoreUtils.INSTANCE.getBlockTopics(getApplicationContext());
        if (CollectionUtils.isListEmpty(blockTopicList)) {
            blockTopicList = new ArrayList<>();
        }

        for (int i = 0; i < blockTopicList.size(); i++) {
            BlockTopic bt = blockTopicList.get(i);
            if (bt.id.equals(topicId)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Same scan as isTopicBlocked, but over the blocked-user list, comparing each id with the
     * sender id.
     */
    private boolean isUserBlocked(String userId) {
        boolean result = false;
        List<BlockUser> blockUserList = DBStoreUtils.INSTANCE.getBlockUsers(getApplicationContext());
        if (CollectionUtils.isListEmpty(blockUserList)) {
            blockUserList = new ArrayList<>();
        }

        for (int i = 0; i < blockUserList.size(); i++) {
            BlockUser bu = blockUserList.get(i);
            if (bu.id.equals(userId)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Formats the current hour in the device's default time zone as two digits, 00 to 23. Returns
     * true only when DND is on and the hour is 23 or below 7: 23:30 and 06:59 are quiet, 07:00 is
     * not.
     */
    private boolean isDoNotDisturbNow(Context context, boolean isDoNotDisturb) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH");
        int currentHour = ValueUtils.parseIntOrNull(sdf.format(Calendar.getInstance().getTime()));

        return isDoNotDisturb && (currentHour >= 23 || currentHour < 7);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Logger.logInfoWithSource("onMessageReceived", this);
        Map<String, String> dataPayloadMap = message.getData();
        Logger.logInfoWithSource("dataPayload " + dataPayloadMap, this);

        if (dataPayloadMap == null) {
            return;
        }

        // Any other or missing data_type is ignored.
        String dataType = dataPayloadMap.get("data_type");
        if (REPLY_MSG_TYPE.equals(dataType)) {
            try {
                handleReplyMessage(dataPayloadMap);
                // Sent whenever the handler returns normally, including its early returns for
                // blocked or mismatched messages; an exception skips it.
                sendBroadcast(badgeUpdateIntent);
            } catch (Exception e) {
                Logger.logException("onMessageReceived error", e);
            }
        } else if (FOLLOW_MSG_TYPE.equals(dataType)) {
            try {
                handleFollowMessage(dataPayloadMap);
                sendBroadcast(badgeUpdateIntent);
            } catch (Exception e) {
                Logger.logException("onMessageReceived error", e);
            }
        } else if (SYS_MSG_TYPE.equals(dataType)) {
            try {
                // System messages change no stored list, so no badge broadcast follows.
                handleSysMessage(dataPayloadMap);
            } catch (Exception e) {
                Logger.logException("onMessageReceived error", e);
            }
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Logger.logDebug("onNewToken");
        // Only non-empty tokens are stored, overwriting the earlier one.
        if (! StringUtils.isEmpty(token)) {
            final Context context = getApplicationContext();

            DBStoreUtils dbUtils = DBStoreUtils.INSTANCE;
            dbUtils.saveFcmToken(context, token);
        }

    }

    /**
     * Returns the stored profile's user id, or "0" when the profile, its inner item or the id is
     * missing or blank.
     */
    protected String getMyUserId() {
        String result = "0";
        MyUserProfileItem item = DBStoreUtils.INSTANCE.getMyUserProfile(getApplicationContext());
        if (item != null && item.userProfileItem != null && StringUtils.isNotBlank(item.userProfileItem.id)) {
            result = item.userProfileItem.id;
        }
        return result;
    }

}
