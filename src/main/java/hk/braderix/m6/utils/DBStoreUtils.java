/*
 * Keeps app state in the private "forum" SharedPreferences file through a single shared instance.
 * Every value is written as a string: objects as JSON through the Jackson mapper, longs as decimal
 * text. Each write is committed synchronously before returning. The JSON readers return null when
 * their key is missing or the text cannot be parsed, and log the error instead of throwing, so
 * callers supply their own defaults. Block lists, per-user message maps, settings, the profile,
 * badge data, drafts and tokens each live under their own key.
 */
package hk.braderix.m6.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import hk.braderix.m6.bean.BlockTopic;
import hk.braderix.m6.bean.BlockUser;
import hk.braderix.m6.bean.SystemSetting;
import hk.braderix.m6.bean.TempTopic;
import hk.braderix.m6.json.forum.MyUserProfileItem;
import hk.braderix.m6.json.forum.resp.UserProfileItem;
import hk.braderix.m6.obj.PushMsgObj;
import hk.braderix.m6.obj.badge.TimestampBadgeMenuData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

public class DBStoreUtils {

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    public static DBStoreUtils INSTANCE = new DBStoreUtils();

    private Random random;

    /**
     * Shared Jackson mapper for every JSON read and write in this class.
     */
    private ObjectMapper mapper;

    private TempTopic tempTopic;

    private DBStoreUtils() {
        random = new Random(System.currentTimeMillis());
        mapper = JsonUtils.getMapper();
        tempTopic = new TempTopic();
    }

    /**
     * An empty or null list removes the hide_user key instead of saving "[]", so getBlockUsers
     * then returns null. Returns false only when serialization fails.
     */
    public boolean saveBlockUsers(Context context, List<BlockUser> list) {
        String json = null;
        try {
            if (CollectionUtils.isListEmpty(list)) {
                removePref(context, "hide_user");
            } else {
                json = mapper.writeValueAsString(list);
                putString(context, "hide_user", json);
            }

            return true;
        } catch (Exception e) {
            Logger.logException("saveBlockUser error", e);
            return false;
        }
    }

    /**
     * Blank ids are rejected without touching storage.
     */
    public boolean saveDevId(Context context, String devId) {
        if (StringUtils.isBlank(devId)) {
            return false;
        }
        return INSTANCE.putString(context, "dev_id", devId);
    }

    /**
     * Each user gets a key of its own, so user 42 maps to db_forum_msg_user_42. The whole map is
     * overwritten on each save.
     */
    public boolean saveForumMsgUser(Context context, String userId, Map<String, List<PushMsgObj>> msgMap) {
        String key = "db_forum_msg_user_" + userId;
        String json = null;
        try {
            json = mapper.writeValueAsString(msgMap);
            putString(context, key, json);

            return true;
        } catch (Exception e) {
            Logger.logException("saveForumMsgUser error " + userId, e);
            return false;
        }
    }

    public boolean saveForumInputContent(Context context, String forumInputContent) {
        return INSTANCE.putString(context, "db_forum_input_content", forumInputContent);
    }

    public boolean saveForumInputPicUrl(Context context, String forumInputPicUrl) {
        return INSTANCE.putString(context, "db_forum_input_pic_url", forumInputPicUrl);
    }

    public boolean saveForumInputTitle(Context context, String forumInputTitle) {
        return INSTANCE.putString(context, "db_forum_input_title", forumInputTitle);
    }

    /**
     * Stores the current time in milliseconds, which isInterstitialExpired later compares against
     * the interval.
     */
    public boolean saveInterstitialTimestamp(Context context) {
        final String key = ForumPrefKeys.INTERSTITIAL_TIMESTAMP_KEY;
        long timestamp = System.currentTimeMillis();
        putLong(context, key, timestamp);
        return true;
    }

    /**
     * Stores the marker "Y"; isLoggedIn only checks that the key holds non-blank text.
     */
    public boolean saveLoginSuccess(Context context) {
        final String key = "login_success";
        return putString(context, key, "Y");
    }

    /**
     * Longs are kept as decimal strings, so 1700 becomes "1700" and getLongOrDefault must parse it
     * back. Always returns true; the commit result is not checked.
     */
    public boolean putLong(Context context, String key, long value) {
        SharedPreferences preferences = context.getSharedPreferences("forum", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value + "");
        editor.commit();
        return true;
    }

    /**
     * A null item is refused; a serialization failure is logged and returns false.
     */
    public boolean saveMyUserProfile(Context context, MyUserProfileItem item) {
        if (item == null) {
            return false;
        }

        try {
            String json = mapper.writeValueAsString(item);

            putString(context, "my_user_profile", json);

            return true;
        } catch (Exception e) {
            Logger.logException("saveMyUserProfile error", e);
            return false;
        }
    }

    /**
     * Replaces the whole settings map under db_setting; getSetting reads single entries from it.
     */
    public boolean saveSetting(Context context, Map<String, String> settingMap) {
        try {
            String json = mapper.writeValueAsString(settingMap);
            putString(context, "db_setting", json);
            return true;
        } catch (Exception e) {
            Logger.logException("saveSetting error", e);
            return false;
        }
    }

    /**
     * Writes synchronously with commit and returns true whatever commit reports. A null value
     * removes the key, as SharedPreferences.Editor defines.
     */
    public boolean putString(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences("forum", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
        return true;
    }

    /**
     * If serialization fails, json stays null and putString then removes the stored setting rather
     * than keeping the old one.
     */
    public boolean saveSystemSetting(Context context, SystemSetting setting) {
        String json = null;
        try {
            json = mapper.writeValueAsString(setting);
        } catch (Exception e) {
            Logger.printDebug("systemSetting", "" + setting);
            Logger.printErrorDetail("json error", "write SystemSetting to json", e, this);
        }
        return putString(context, "SystemSetting", json);
    }

    /**
     * The key is badge_ plus the id, so 302 gives badge_302, matching getBadgeMenuData. A
     * serialization failure removes the key, the same way as in saveSystemSetting.
     */
    public boolean saveBadgeMenuData(Context context, TimestampBadgeMenuData data) {
        String json = null;
        try {
            json = mapper.writeValueAsString(data);
        } catch (Exception e) {
            Logger.printDebug("timestampBadgeMenuData", "" + data);
            Logger.printErrorDetail("json error", "write TimestampBadgeMenuData to json", e, this);
        }
        return putString(context, "badge_" + data.id, json);
    }

    public boolean saveFcmToken(Context context, String fcmToken) {
        return putString(context, "fcm_token", fcmToken);
    }

    /**
     * Replaces only the inner userProfileItem of the stored wrapper and keeps its other fields. A
     * fresh wrapper is used when none is stored or the stored one cannot be read.
     */
    public boolean saveUserProfileItem(Context context, UserProfileItem item) {
        if (item == null) {
            return false;
        }

        MyUserProfileItem myUserProfileItem = getMyUserProfile(context);
        if (myUserProfileItem == null) {
            myUserProfileItem = new MyUserProfileItem();
        }

        myUserProfileItem.userProfileItem = item;

        return saveMyUserProfile(context, myUserProfileItem);
    }

    /**
     * Returns false and writes nothing when a topic with the same id is already blocked. Otherwise
     * it appends the topic and saves, returning true whatever the save result.
     */
    public boolean addBlockTopic(Context context, BlockTopic bt) {
        List<BlockTopic> blockTopicList = getBlockTopics(context);
        if (CollectionUtils.isListEmpty(blockTopicList)) {
            blockTopicList = new ArrayList<>();
        }

        for (int i = 0; i < blockTopicList.size(); i++) {
            BlockTopic b = blockTopicList.get(i);
            if (b.id.equals(bt.id)) {
                return false;
            }
        }

        blockTopicList.add(bt);
        saveBlockTopics(context, blockTopicList);
        return true;
    }

    /**
     * Same duplicate-id rule as addBlockTopic, applied to users.
     */
    public boolean addBlockUser(Context context, BlockUser bu) {
        List<BlockUser> blockUserList = getBlockUsers(context);
        if (CollectionUtils.isListEmpty(blockUserList)) {
            blockUserList = new ArrayList<>();
        }

        for (int i = 0; i < blockUserList.size(); i++) {
            BlockUser b = blockUserList.get(i);
            if (b.id.equals(bu.id)) {
                return false;
            }
        }
        blockUserList.add(bu);
        saveBlockUsers(context, blockUserList);
        return true;
    }

    /**
     * Stores empty strings rather than removing the keys, so the getters return "" afterwards
     * instead of null.
     */
    public void clearInputDraft(Context context) {
        saveForumInputTitle(context, "");
        saveForumInputContent(context, "");
        saveForumInputPicUrl(context, "");
    }

    /**
     * Removes the key synchronously and returns true even when the key was absent.
     */
    public boolean removePref(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences("forum", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
        return true;
    }

    /**
     * Yields 0 when no click time was ever saved or the stored value is not a number.
     */
    public long getLastClick(Context context) {
        final String key = ForumPrefKeys.LAST_CLICK_KEY;
        return getLong(context, key);
    }

    /**
     * Returns null when hide_post is missing, empty or unparseable, never an empty list.
     */
    public List<BlockTopic> getBlockTopics(Context context) {
        String topicsStr = getString(context, "hide_post");
        if (StringUtils.isEmpty(topicsStr)) {
            return null;
        }

        // The anonymous TypeReference keeps the element type at run time, so Jackson builds
        // BlockTopic objects instead of generic maps.
        TypeReference<ArrayList<BlockTopic>> typeRef = new TypeReference<ArrayList<BlockTopic>>(){};

        try {
            return mapper.readValue(topicsStr, typeRef);
        } catch (Exception e) {
            Logger.logException("getBlockTopic error", e);
            return null;
        }
    }

    public List<BlockUser> getBlockUsers(Context context) {
        String usersStr = getString(context, "hide_user");
        if (StringUtils.isEmpty(usersStr)) {
            return null;
        }

        TypeReference<ArrayList<BlockUser>> typeRef = new TypeReference<ArrayList<BlockUser>>(){};

        try {
            return mapper.readValue(usersStr, typeRef);
        } catch (Exception e) {
            Logger.logException("getBlockUser error", e);
            return null;
        }
    }

    public String getDevId(Context context) {
        return INSTANCE.getString(context, "dev_id");
    }

    /**
     * Returns null when the user's key is missing or empty or its JSON fails to parse; the push
     * handlers then rebuild an empty map.
     */
    public Map<String, List<PushMsgObj>> getForumMsgUser(Context context, String userId) {
        String key = "db_forum_msg_user_" + userId;
        String msgStr = getString(context, key);
        if (StringUtils.isEmpty(msgStr)) {
            return null;
        }

        TypeReference<Map<String, List<PushMsgObj>>> typeRef = new TypeReference<Map<String, List<PushMsgObj>>>() {};

        try {
            return mapper.readValue(msgStr, typeRef);
        } catch (Exception e) {
            Logger.logException("getForumMsgUser error " + userId, e);
            return null;
        }
    }

    public String getForumInputContent(Context context) {
        return INSTANCE.getString(context, "db_forum_input_content");
    }

    public String getForumInputPicUrl(Context context) {
        return INSTANCE.getString(context, "db_forum_input_pic_url");
    }

    public String getForumInputTitle(Context context) {
        return INSTANCE.getString(context, "db_forum_input_title");
    }

    /**
     * Blank or unparseable profile JSON yields null.
     */
    public MyUserProfileItem getMyUserProfile(Context context) {
        String jsonStr = getString(context, "my_user_profile");
        if (StringUtils.isNotBlank(jsonStr)) {
            try {
                return mapper.readValue(jsonStr, MyUserProfileItem.class);
            } catch (Exception e) {
                Logger.logException("getMyUserProfile error", e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Parses the whole db_setting map on each call and returns one entry. Returns null when the
     * map is missing or unreadable, or lacks the key.
     */
    public String getSetting(Context context, String key) {
        String settingStr = getString(context, "db_setting");
        if (StringUtils.isEmpty(settingStr)) {
            return null;
        }

        TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String,String>>() {};

        try {
            Map<String, String> settingMap = mapper.readValue(settingStr, typeRef);
            return settingMap.get(key);
        } catch (Exception e) {
            Logger.logException("getSetting error " + key, e);
            return null;
        }
    }

    /**
     * Returns null for a missing or blank key, and also when parsing fails, after logging.
     */
    public TimestampBadgeMenuData getBadgeMenuData(Context context, int badgeId) {
        String key = "badge_" + badgeId;
        String json = getString(context, key);
        if (StringUtils.isBlank(json)) {
            return null;
        }

        TimestampBadgeMenuData data = null;
        try {
            data = mapper.readValue(json, TimestampBadgeMenuData.class);
        } catch (Exception e) {
            Logger.printDebug("json", "" + json);
            Logger.printErrorDetail("json error", "read string to TimestampBadgeMenuData", e, this);
        }
        return data;
    }

    public String getFcmToken(Context context) {
        return getString(context, "fcm_token");
    }

    /**
     * Counts as expired once more than 55 minutes (3,300,000 ms) have passed: saved at T, a check
     * at T + 3,300,001 ms returns true. With no saved timestamp, the default "0" makes the
     * difference the whole epoch time, so it is expired.
     */
    public boolean isInterstitialExpired(Context context) {
        long timestamp = getLongOrDefault(context, ForumPrefKeys.INTERSTITIAL_TIMESTAMP_KEY, "0");
        long diff = System.currentTimeMillis() - timestamp;
        long limit = ForumPrefKeys.INTERSTITIAL_INTERVAL_MS;
        return (diff > limit);
    }

    public boolean isLoggedIn(Context context) {
        return StringUtils.isNotBlank(INSTANCE.getString(context, "login_success"));
    }

    public long getLong(Context context, String key) {
        return getLongOrDefault(context, key, "0");
    }

    /**
     * The default text is used only when the key is absent. Any value that fails to parse, a bad
     * default included, gives 0.
     */
    public long getLongOrDefault(Context context, String key, String defaultStr) {
        SharedPreferences preferences = context.getSharedPreferences("forum", Context.MODE_PRIVATE);
        String valueStr = preferences.getString(key, defaultStr);
        try {
            return Long.parseLong(valueStr);
        } catch (Exception e) {
            return 0;
        }
    }

    public String getString(Context context, String key) {
        return getStringOrDefault(context, key, null);
    }

    public String getStringOrDefault(Context context, String key, String defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences("forum", Context.MODE_PRIVATE);
        return preferences.getString(key, defaultValue);
    }

    /**
     * Returns null when nothing is stored, the text is blank, or parsing fails.
     */
    public SystemSetting getSystemSetting(Context context) {
        String json = getString(context, "SystemSetting");
        if (StringUtils.isBlank(json)) {
            return null;
        }

        SystemSetting setting = null;
        try {
            setting = mapper.readValue(json, SystemSetting.class);
        } catch (Exception e) {
            Logger.printDebug("json", "" + json);
            Logger.printErrorDetail("json error", "read string to SystemSetting", e, this);
        }
        return setting;
    }

    /**
     * After this, getMyUserProfile returns null until a profile is saved again.
     */
    public boolean clearMyUserProfile(Context context) {
        return removePref(context, "my_user_profile");
    }

    public boolean saveLastClick(Context context, long timestamp) {
        final String key = ForumPrefKeys.LAST_CLICK_KEY;
        putLong(context, key, timestamp);
        return true;
    }

    /**
     * Works like saveBlockUsers: an empty or null list removes hide_post.
     */
    public boolean saveBlockTopics(Context context, List<BlockTopic> blockTopicList) {
        String json = null;
        try {
            if (CollectionUtils.isListEmpty(blockTopicList)) {
                removePref(context, "hide_post");
            } else {
                json = mapper.writeValueAsString(blockTopicList);
                putString(context, "hide_post", json);
            }

            return true;
        } catch (Exception e) {
            Logger.logException("saveBlockTopic error", e);
            return false;
        }
    }

    /**
     * The caller supplies the full key; an absent record reads as an empty string.
     */
    public String getLikeRecord(Context context, String key) {
        return getStringOrDefault(context, key, "");
    }

    public boolean saveLikeRecord(Context context, String key, String value) {
        return putString(context, key, value);
    }

}
