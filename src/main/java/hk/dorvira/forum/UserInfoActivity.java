/*
 * Shows one forum user's profile and lets the viewer follow or unfollow that user. onCreate reads
 * the target id from the "user_id" intent extra and binds every view. Unless that user is blocked,
 * it starts FetchUserInfoTask, which posts a JSON form to the forum USER endpoint on a background
 * thread. When the reply's status_code is "0", the task stores user_profile in the shared profile
 * field and calls bindProfile to fill the screen. The follow button runs FollowUserTask, which
 * sends add_follow or remove_follow depending on profile.has_followed and rebinds from the
 * returned profile. Every click action does nothing until profile has been loaded at least once.
 */
package hk.dorvira.forum;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.ObjectMapper;

import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.json.forum.req.UserReqForm;
import hk.braderix.m6.json.forum.resp.UserProfileItem;
import hk.braderix.m6.json.forum.resp.User_UserInfoLayout;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.JsonUtils;
import hk.braderix.m6.utils.Logger;
import hk.braderix.m6.widget.previewlibrary.GPreviewBuilder;
import hk.braderix.m6.widget.previewlibrary.ZoomMediaLoader;
import hk.braderix.m6.widget.previewlibrary.entity.ThumbViewInfo;
import hk.braderix.m6.widget.previewlibrary.widget.TopicDetailPopImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.image.ImageLoader;
import app.support.DialogUtils;
import app.support.ImageUtils;
import app.support.OkHttpRequester;
import app.support.ServerConfig;

public class UserInfoActivity extends BaseActivity {

    /**
     * One mapper serves both jobs: it serializes each UserReqForm and parses each reply into
     * User_UserInfoLayout.
     */
    private ObjectMapper mapper = JsonUtils.getMapper();
    private FrameLayout avatarFrame;
    private ImageView avatarImage;
    private TextView badgeView;
    private TextView levelTitle;
    private TextView followButton;
    private TextView nickName;
    private RelativeLayout followLayout;
    private TextView followCount;
    private RelativeLayout fanLayout;
    private RelativeLayout nickRow;
    private TextView fanCount;
    private RelativeLayout lineRow;
    private TextView lineText;
    private RelativeLayout wechatRow;
    private TextView wechatText;
    private RelativeLayout whatsappRow;
    private TextView whatsappText;
    private RelativeLayout topicLayout;
    private TextView topicCount;
    private RelativeLayout replyRow;
    private TextView replyCount;
    private RelativeLayout likeRow;
    private TextView likeCount;
    private RelativeLayout dateRow;
    private TextView createdDate;
    private ScrollView scrollView;
    private LinearLayout emptyLayout;

    /**
     * Id of the user being viewed, or null if the intent lacks the "user_id" extra. It is sent as
     * target_user_id and checked against the block list in onCreate, onResume and the refresh
     * menu.
     */
    private String userId;

    private String baseUrl;

    /**
     * Stays null until a fetch or follow reply succeeds, and each success replaces it completely.
     * Every click handler returns early while it is null, and sendFollowRequest reads has_followed
     * from it.
     */
    private UserProfileItem profile;
    private Toolbar toolbar;
    private TextView titleView;
    public UserInfoActivity() {
        super(true);
    }

    /**
     * Runs on the AsyncTask background thread because it does network I/O. It builds a form with
     * action "user_info", serializes it, posts it and parses the reply. Serialization failure, a
     * blank reply or a parse failure each log and return null, and the caller shows null as a
     * connection error.
     */
    private User_UserInfoLayout fetchUserInfo(OkHttpRequester client) {
        // build request String
        Context context = getApplicationContext();
        String subUrl = "/hkm6/forum/USER";
        String url = "https://" + ServerConfig.getHost(context) + subUrl;
        String token = DBStoreUtils.INSTANCE.getFcmToken(context);
        String devId = DBStoreUtils.INSTANCE.getDevId(context);
        // The same locale string goes into the form and is passed to postForm: "zh-TW" when
        // traditional Chinese is active, otherwise "zh-CN".
        String lang = !MyApplication.isTraditionalChinese ? "zh-CN" : "zh-TW";

        UserReqForm req = new UserReqForm();
        req.lang = lang;
        req.country_code = "TW";
        req.install_id = "0";
        req.os = "android";
        req.version = "JSKC";
        req.app_name = "forum";
        req.subversion = "";
        req.version_code = "" + MyApplication.versionCode;
        req.app_version = "" + MyApplication.versionName;
        req.version_secret = "";
        req.token = token;
        req.dev_id = devId;
        req.last_connect_date = "";
        req.choose_loc = "TW";
        req.action = "user_info";
        req.target_user_id = userId;
        req.user_id = getLoggedInUserId();

        String json_form = null;
        try {
            json_form = mapper.writeValueAsString(req);
        } catch (Exception e) {
            Logger.logException("retrieve json_form error", e);
        }
        // Null here means writeValueAsString threw, so nothing is sent.
        if (json_form == null) {
            return null;
        }

        // post request
        String resp = null;
        try {
            resp = client.postForm(url, lang, json_form);
        } catch (Exception e) {
            Logger.logException("retrieve syncForumPost error", e);
        }
        // isBlank catches both a null left by a failed or cancelled post and a body that is empty
        // or only whitespace.
        if (StringUtils.isBlank(resp)) {
            return null;
        }

        // parse response
        User_UserInfoLayout result = null;
        try {
            result = mapper.readValue(resp, User_UserInfoLayout.class);
        } catch (Exception e) {
            Logger.logException("retrieve User_UserInfoLayout error", e);
        }
        // A parse exception leaves result null, and the method reports that the same way as a
        // network failure.
        if (result == null) {
            return null;
        }

        return result;
    }

    /**
     * Builds the same form as fetchUserInfo but with a toggling action and the account password,
     * and fails in the same three places. It dereferences profile, so it must only run after a
     * profile has loaded; onFollowClicked checks this before starting the task.
     */
    private User_UserInfoLayout sendFollowRequest(OkHttpRequester client) {
        // build request String
        Context context = getApplicationContext();
        String subUrl = "/hkm6/forum/USER";
        String url = "https://" + ServerConfig.getHost(getApplicationContext()) + subUrl;
        String token = DBStoreUtils.INSTANCE.getFcmToken(context);
        String devId = DBStoreUtils.INSTANCE.getDevId(context);
        // The password is sent only for a logged-in user and is an empty string otherwise.
        // onFollowClicked already sends logged-out users to the login screen, so in practice the
        // first branch is taken.
        String password = isLoggedIn() ? userProfile.password : "";
        // The action is a toggle on the current state. With has_followed equal to "Y" this sends
        // remove_follow; with "N", null or any other value it sends add_follow.
        String action = "Y".equals(profile.has_followed) ? "remove_follow" : "add_follow";
        String lang = !MyApplication.isTraditionalChinese ? "zh-CN" : "zh-TW";

        UserReqForm req = new UserReqForm();
        req.lang = lang;
        req.country_code = "TW";
        req.install_id = "0";
        req.os = "android";
        req.version = "JSKC";
        req.app_name = "forum";
        req.subversion = "";
        req.version_code = "" + MyApplication.versionCode;
        req.app_version = "" + MyApplication.versionName;
        req.version_secret = "";
        req.token = token;
        req.dev_id = devId;
        req.last_connect_date = "";
        req.choose_loc = "TW";
        req.action = action;
        req.target_user_id = userId;
        req.user_id = getLoggedInUserId();
        req.password = password;

        String json_form = null;
        try {
            json_form = mapper.writeValueAsString(req);
        } catch (Exception e) {
            Logger.logException("retrieve json_form error", e);
        }
        if (json_form == null) {
            return null;
        }

        // post request
        String resp = null;
        try {
            resp = client.postForm(url, lang, json_form);
        } catch (Exception e) {
            Logger.logException("retrieve syncForumPost error", e);
        }
        if (StringUtils.isBlank(resp)) {
            return null;
        }

        // parse response
        User_UserInfoLayout result = null;
        try {
            result = mapper.readValue(resp, User_UserInfoLayout.class);
        } catch (Exception e) {
            Logger.logException("retrieve User_UserInfoLayout error", e);
        }
        if (result == null) {
            return null;
        }

        return result;
    }

    /**
     * Lifecycle: onPreExecute runs on the main thread and shows a cancelable progress dialog.
     * doInBackground creates the HTTP client and calls fetchUserInfo. onPostExecute runs back on
     * the main thread, closes the dialog and either binds the profile or shows a message.
     */
    private class FetchUserInfoTask extends AsyncTask<Void, Void, Boolean> {
        private User_UserInfoLayout layout;
        private ProgressDialog dialog;
        private OkHttpRequester client;

        @Override
        protected Boolean doInBackground(Void... params) {
            Logger.printDebug("doInBackground", "start connect url");
            client = new OkHttpRequester();
            layout = fetchUserInfo(client);
            return layout != null;
        }

        @Override
        protected void onPreExecute() {
            dialog = DialogUtils.showProgressDialog(UserInfoActivity.this, getString(R.string.text_connecting), true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // client is only assigned inside doInBackground. If the dialog is cancelled
                    // before the background work starts, client is still null and nothing is
                    // cancelled.
                    if (client != null) {
                        client.cancel();
                    }
                }
            });
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (dialog != null) {
                dialog.dismiss();
            }

            // There are three outcomes. No layout shows the generic server error. A status_code
            // other than "0" shows the server's own status_msg. "0" stores the profile and binds
            // it.
            if (layout != null) {
                if ("0".equals(layout.status_code)) {
                    // If the reply carries no user_profile, profile becomes null. bindProfile then
                    // leaves the screen unchanged, and the click actions stop working until the
                    // next successful load.
                    profile = layout.user_profile;
                    bindProfile();
                } else {
                    showLongSnacker(layout.status_msg);
                }
            } else {
                showLongSnacker(getString(R.string.error_connect_server));
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Same flow as FetchUserInfoTask, but the background call is sendFollowRequest. On success the
     * returned profile replaces the stored one, so the follow label, the counts and the
     * has_followed value used by the next toggle all come from the server's reply.
     */
    private class FollowUserTask extends AsyncTask<Void, Void, Boolean> {
        private User_UserInfoLayout layout;
        private ProgressDialog dialog;
        private OkHttpRequester client;

        @Override
        protected Boolean doInBackground(Void... params) {
            Logger.printDebug("doInBackground", "start connect url");
            client = new OkHttpRequester();
            layout = sendFollowRequest(client);
            return layout != null;
        }

        @Override
        protected void onPreExecute() {
            dialog = DialogUtils.showProgressDialog(UserInfoActivity.this, getString(R.string.text_connecting), true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (client != null) {
                        client.cancel();
                    }
                }
            });
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (dialog != null) {
                dialog.dismiss();
            }

            if (layout != null) {
                if ("0".equals(layout.status_code)) {
                    // The follow reply is treated as a full profile. Updating has_followed here is
                    // what makes the next tap send the opposite action.
                    profile = layout.user_profile;
                    bindProfile();
                } else {
                    showLongSnacker(layout.status_msg);
                }
            } else {
                showLongSnacker(getString(R.string.error_connect_server));
            }
            super.onPostExecute(result);
        }
    }

    private void showAvatarPreview() {
        // The tag is only set by bindProfile when the profile has a non-blank small avatar, and it
        // holds the full URL of the large avatar.
        String bigAvatarLink = (String) avatarFrame.getTag();
        // No tag until a profile with an avatar has loaded: there is no picture to preview.
        if (bigAvatarLink == null) {
            return;
        }
        ArrayList<ThumbViewInfo> infos = new ArrayList<>();
        ThumbViewInfo info = new ThumbViewInfo(bigAvatarLink);

        Rect bounds = new Rect();
        // Records where the thumbnail currently sits on screen and attaches that rectangle to the
        // preview entry.
        avatarImage.getGlobalVisibleRect(bounds);
        info.setBounds(bounds);

        infos.add(info);
        // The preview gets a one-item list, so the current index is always 0.
        GPreviewBuilder.from(this)
                .setData(infos)
                .setCurrentIndex(0)
                .setType(GPreviewBuilder.IndicatorType.Number)
                .start();
    }

    /**
     * Each refresh builds a new task because an AsyncTask instance can only be executed once.
     */
    private void refreshProfile() {
        FetchUserInfoTask task = new FetchUserInfoTask();
        task.execute();
    }

    /**
     * Copies every profile field into its view. Missing text fields show R.string.none, except the
     * nickname and join date, which are set as they are.
     */
    private void bindProfile() {
        if (profile == null) {
            return;
        }

        String smallAvatarLink = profile.avatar_small;
        String levelName = profile.lv_title;
        String nickNameTxt = profile.nick_name;
        String lineTxt = profile.line;
        String wechatTxt = profile.wechat;
        String whatsappTxt = profile.whatsapp;
        String num_topic = profile.num_topic;
        String num_reply = profile.num_reply;
        String likeTxt = profile.like;
        String createdDateTxt = profile.created_date;
        String num_follow = profile.num_follow;
        String num_fan = profile.num_fan;
        String has_followed = profile.has_followed;

        // Without a small avatar the default head image is shown, and the avatar frame's tag is
        // left as it was.
        if (StringUtils.isBlank(smallAvatarLink)) {
            ImageUtils.setRoundedImage(getApplicationContext(), avatarImage, R.mipmap.default_head);
        } else {
            String bigAvatarLink = profile.avatar_big;

            smallAvatarLink = "http://" + baseUrl + smallAvatarLink;
            bigAvatarLink = "http://" + baseUrl + bigAvatarLink;
            Logger.logDebug("image url " + smallAvatarLink);
            Logger.logDebug("big image url " + bigAvatarLink);
            avatarFrame.setTag(bigAvatarLink);
            ImageLoader.loadImage(getApplicationContext(), smallAvatarLink, avatarImage, R.mipmap.default_head);
        }

        // Hides the follow button on the viewer's own profile. INVISIBLE keeps its space in the
        // layout, and nothing in this class makes the button visible again. This line requires
        // profile.id to be non-null.
        if (isLoggedIn() && profile.id.equals(getLoggedInUserId())) {
            followButton.setVisibility(View.INVISIBLE);
        }
        // Only the exact value "Y" counts as already followed. Null, "N" or anything else shows
        // the follow label.
        if ("Y".equals(has_followed)) {
            followButton.setText(R.string.label_followed);
        } else {
            followButton.setText(R.string.label_follow);
        }
        // isEmpty covers both null and "", so a missing count shows the none text instead of a
        // blank field.
        if (StringUtils.isEmpty(num_follow)) {
            followCount.setText(R.string.none);
        } else {
            followCount.setText(num_follow);
        }
        if (StringUtils.isEmpty(num_fan)) {
            fanCount.setText(R.string.none);
        } else {
            fanCount.setText(num_fan);
        }

        // The level badge is always hidden no matter what the profile contains.
        badgeView.setVisibility(View.GONE);

        // An empty level title removes the view from the layout entirely. A non-empty one sets the
        // text and explicitly shows the view again, in case an earlier bind had hidden it.
        if (StringUtils.isEmpty(levelName)) {
            levelTitle.setVisibility(View.GONE);
        } else {
            levelTitle.setText(levelName);
            levelTitle.setVisibility(View.VISIBLE);
        }

        nickName.setText(nickNameTxt);

        if (StringUtils.isEmpty(lineTxt)) {
            lineText.setText(R.string.none);
        } else {
            lineText.setText(lineTxt);
        }

        if (StringUtils.isEmpty(wechatTxt)) {
            wechatText.setText(R.string.none);
        } else {
            wechatText.setText(wechatTxt);
        }

        if (StringUtils.isEmpty(whatsappTxt)) {
            whatsappText.setText(R.string.none);
        } else {
            whatsappText.setText(whatsappTxt);
        }

        if (StringUtils.isEmpty(num_topic)) {
            topicCount.setText(R.string.none);
        } else {
            topicCount.setText(num_topic);
        }

        if (StringUtils.isEmpty(num_reply)) {
            replyCount.setText(R.string.none);
        } else {
            replyCount.setText(num_reply);
        }

        if (StringUtils.isEmpty(likeTxt)) {
            likeCount.setText(R.string.none);
        } else {
            likeCount.setText(likeTxt);
        }

        createdDate.setText(createdDateTxt);
    }

    /**
     * Attaches the click handlers for the avatar, the topic row, the follow button and the follow
     * and fan rows. onCreate calls it only for users who are not blocked, so a blocked profile's
     * rows never respond.
     */
    private void initView() {
        avatarFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarPreview();
            }
        });
        topicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTopicList();
            }
        });
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFollowClicked();
            }
        });
        followLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFollowList();
            }
        });
        fanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFanList();
            }
        });
    }

    /**
     * Taps before the profile loads are ignored. A logged-out viewer is sent to LoginActivity and
     * no request is made. Otherwise a new FollowUserTask toggles the follow state.
     */
    public void onFollowClicked() {
        if (profile == null) {
            return;
        }
        if (!isLoggedIn()) {
            openActivity(LoginActivity.class, false);
            return;
        }

        FollowUserTask task = new FollowUserTask();
        task.execute();
    }

    /**
     * Both the fan and follow lists open UserListActivity. The string extra "action" selects which
     * list it shows: "get_fan" here and "get_follow" in openFollowList.
     */
    public void openFanList() {
        if (profile == null) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("target_user_id", profile.id);
        params.put("action", "get_fan");
        startActivityWithExtras(UserListActivity.class, params, false);
    }

    public void openFollowList() {
        if (profile == null) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("target_user_id", profile.id);
        params.put("action", "get_follow");
        startActivityWithExtras(UserListActivity.class, params, false);
    }

    /**
     * The topic screen also receives the nickname alongside the target id.
     */
    public void openTopicList() {
        if (profile == null) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("target_user_id", profile.id);
        params.put("nick_name", profile.nick_name);
        startActivityWithExtras(UserTopicActivity.class, params, false);
    }

    /**
     * The order of steps matters. The target id and host are read first, the preview image loader
     * is initialized, the toolbar is set up, and all views are looked up. Only then do initView
     * and the first fetch run, because both use those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        initAdView();

        Intent intent = getIntent();
        userId = intent.getStringExtra("user_id");

        baseUrl = ServerConfig.getHost(getApplicationContext());
        // The zoom preview loader is configured here, before any avatar tap can open the preview.
        ZoomMediaLoader.getInstance().init(new TopicDetailPopImageLoader());

        toolbar = (Toolbar) findViewById(R.id.id_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back)); //自定义返回图标
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The scroll view is looked up with an id from the com.jph.takephoto R class, not this
        // app's R.
        scrollView = (ScrollView) findViewById(com.jph.takephoto.R.id.scrollView);
        emptyLayout = (LinearLayout) findViewById(R.id.emptyLayout);

        snackerView = findViewById(R.id.layoutSnacker);
        titleView = (TextView) findViewById(R.id.id_title);
        avatarFrame = (FrameLayout) findViewById(R.id.id_frame_head);
        avatarImage = (ImageView) findViewById(R.id.id_image_head);
        badgeView = (TextView) findViewById(R.id.id_text_level_badge);
        levelTitle = (TextView) findViewById(R.id.id_text_level_title);
        followButton = (TextView) findViewById(R.id.id_text_follow);
        nickRow = (RelativeLayout) findViewById(R.id.id_row_nick);
        nickName = (TextView) findViewById(R.id.id_text_nick);
        followLayout = (RelativeLayout) findViewById(R.id.id_row_follow);
        followCount = (TextView) findViewById(R.id.id_text_follow_count);
        fanLayout = (RelativeLayout) findViewById(R.id.id_row_fan);
        fanCount = (TextView) findViewById(R.id.id_text_fan);
        lineRow = (RelativeLayout) findViewById(R.id.id_row_line);
        lineText = (TextView) findViewById(R.id.id_text_line);
        wechatRow = (RelativeLayout) findViewById(R.id.id_row_wechat);
        wechatText = (TextView) findViewById(R.id.id_text_wechat);
        whatsappRow = (RelativeLayout) findViewById(R.id.id_row_whatsapp);
        whatsappText = (TextView) findViewById(R.id.id_text_whatsapp);
        topicLayout = (RelativeLayout) findViewById(R.id.id_row_topic);
        topicCount = (TextView) findViewById(R.id.id_text_topic);
        replyRow = (RelativeLayout) findViewById(R.id.id_row_reply);
        replyCount = (TextView) findViewById(R.id.id_text_reply);
        likeRow = (RelativeLayout) findViewById(R.id.id_row_like);
        likeCount = (TextView) findViewById(R.id.id_text_like);
        dateRow = (RelativeLayout) findViewById(R.id.id_row_date);
        createdDate = (TextView) findViewById(R.id.id_text_joined_date);

        // For a blocked user the profile area is replaced by the empty layout. No listeners are
        // attached and no request is sent.
        if (isBlockedUser(userId)) {
            scrollView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            scrollView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);

            initView();

            // The first load starts only after every view field is assigned, because onPostExecute
            // binds into them.
            FetchUserInfoTask task = new FetchUserInfoTask();
            task.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Refresh is ignored while the user is blocked. The event is always passed on to super,
        // which also handles the home/up item.
        if (itemId == R.id.id_menu_refresh) {
            if (!isBlockedUser(userId)) {
                refreshProfile();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The block check runs again each time the screen returns to the foreground, so a block
        // applied in the meantime hides the profile. This method never switches back to the
        // profile view.
        if (isBlockedUser(userId)) {
            scrollView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }
}
