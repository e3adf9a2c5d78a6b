/*
 * Shows one forum topic with its posts and lets the user reply with text, stickers and attached
 * pictures, like the topic, edit, block or report posts. onCreate wires the views and starts
 * RefreshTask, which fetches page 0 through requestPostList off the main thread and hands the
 * result to topicAdapter. Reaching the list bottom runs LoadMoreTask for the next page, and
 * sendClick runs SendPostTask, which posts the input text and picture URLs and then refreshes. The
 * isLoading flag keeps list loads from overlapping, and isPosting marks a request in flight so
 * back handling can react. The reply text and picture URLs are kept as a draft in DBStoreUtils, so
 * they survive until a send succeeds or the user discards them.
 */
package hk.dorvira.forum;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.bean.BlockTopic;
import hk.braderix.m6.bean.BlockUser;
import hk.braderix.m6.bean.ImageUpLoadItemBean;
import hk.braderix.m6.json.forum.req.TopicReqForm;
import hk.braderix.m6.json.forum.resp.PostItem;
import hk.braderix.m6.json.forum.resp.TopicItem;
import hk.braderix.m6.json.forum.resp.Topic_LikeLayout;
import hk.braderix.m6.json.forum.resp.Topic_PostListLayout;
import hk.braderix.m6.json.forum.resp.Topic_PostNewLayout;
import hk.braderix.m6.json.forum.resp.Upload_UploadLayout;
import hk.braderix.m6.json.forum.resp.UserProfileItem;
import hk.braderix.m6.obj.PushMsgObj;
import hk.braderix.m6.utils.CollectionUtils;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.JsonUtils;
import hk.braderix.m6.utils.Logger;
import hk.braderix.m6.utils.ResourceHelper;
import hk.braderix.m6.utils.ValueUtils;
import hk.braderix.m6.widget.MyEditText;
import hk.braderix.m6.widget.dragRecyclerview.helper.MyItemTouchCallback;
import hk.braderix.m6.widget.dragRecyclerview.helper.OnRecyclerItemClickListener;
import hk.braderix.m6.widget.dragRecyclerview.utils.ACache;
import hk.braderix.m6.widget.dragRecyclerview.utils.VibratorUtil;
import hk.braderix.m6.widget.previewlibrary.ZoomMediaLoader;
import hk.braderix.m6.widget.previewlibrary.widget.TopicDetailPopImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.forum.adapter.ImageUploadAdapter;
import app.forum.adapter.PostReplyHolder;
import app.forum.adapter.StickerGridAdapter;
import app.forum.adapter.TopicDetailAdapter;
import app.forum.adapter.ViewHolderCallback;
import app.support.DialogUtils;
import app.support.EmojiUtils;
import app.support.OkHttpRequester;
import app.support.ServerConfig;

public class TopicDetailActivity extends DraggableBaseActivity {
    /**
     * Backing list handed to picAdapter, which reads it directly. After resetPicItems it holds the
     * user pictures first, then the camera cell and the note cell as its last two entries, so new
     * pictures are inserted at size() - 2.
     */
    private List<ImageUpLoadItemBean> picItems = new ArrayList<>();
    /**
     * Shared Jackson mapper for every request form, response and the JSON extras passed between
     * activities.
     */
    private ObjectMapper objectMapper = JsonUtils.getMapper();
    private ResourceHelper resUtils = new ResourceHelper();
    private String serverHost;
    private GridLayoutManager picLayoutManager;
    private Toolbar toolbar;
    private LinearLayout emptyStateLayout;
    private ProgressBar loadingBar;
    private TextView titleText;
    private ImageView avatarView;
    /**
     * topicId and addRegionToTitle come from the launching intent; addRegionToTitle falls back to
     * "" when absent. currentUserId is "0" while logged out once onResume has run.
     */
    private String topicId, addRegionToTitle, currentUserId, dataType;
    private FloatingActionButton scrollToTopButton;
    /**
     * Set by RefreshTask or LoadMoreTask when a load starts and cleared in their onPostExecute. A
     * load that finds it set returns false without sending a request.
     */
    private boolean isLoading;
    /**
     * True while a refresh, send or like is in flight. handleBack reads it to show a notice
     * instead of leaving.
     */
    private boolean isPosting;
    private SwipeRefreshLayout topicRefreshLayout, emptyRefreshLayout;
    private RecyclerView topicList;
    private TopicDetailAdapter topicAdapter;
    private LinearLayout panelLayout;
    private ImageView emojiToggle, sendButton;
    private MyEditText inputEdit;
    private InputMethodManager inputMethodManager;
    private GridView emojiGrid;
    private StickerGridAdapter emojiAdapter;
    /**
     * Pixel size for the bounds of each emoji ImageSpan inserted into the input.
     */
    private int emojiSize;

    // Custom emoji/pic panel
    private LinearLayout tabLayout, customPanel;
    /**
     * Indices 0 to 3 are sticker tabs and 4 is the picture tab. The last index, 5, acts as a
     * delete key in selectTab and is never selected.
     */
    private int tabCount = 6;
    /**
     * These four arrays are filled in onCreate by resource-name lookup, one entry per tab index.
     */
    private FrameLayout[] tabFrames;
    private LinearLayout[] tabUnderUp;
    private LinearLayout[] tabUnderBottom;
    private ImageView[] tabBadges;
    /**
     * -1 means no tab is selected. showPanel resets it to -1 so that selectTab(0) always repaints
     * the tab underlines.
     */
    private int selectedTab = -1;

    // For pics
    private RecyclerView picRecyclerView;
    /**
     * Created once in setupPicList. The long-press listener starts drags through it.
     */
    private ItemTouchHelper itemTouchHelper;
    private ImageUploadAdapter picAdapter;

    public TopicDetailActivity() {
        super("jskc_upload_post", false, true);
    }

    /**
     * Click listener for the emoji toggle. It flips between the panel and the soft keyboard based
     * on the toggle's tag.
     */
    private View.OnClickListener toggleListener = new View.OnClickListener() {
        public void onClick(View v) {
            togglePanel();
        }
    };

    /**
     * Attaches an EmojiUtils watcher tied to the send button and restores the draft text. It then
     * rebuilds picItems from the stored comma-joined list of small picture URLs.
     */
    public void initInputDraft() {
        inputEdit.addTextChangedListener(EmojiUtils.createDbWatcherWithIcon(this, sendButton));
        EmojiUtils.restoreText(this, inputEdit);

        // Restore the pictures of the saved draft
        List<String> pathList = CollectionUtils.splitCommaList(DBStoreUtils.INSTANCE.getForumInputPicUrl(getApplicationContext()));
        // The fixed cells must exist before the loop, because each insert uses size() - 2. On an
        // empty list that index would be -2 and add would throw IndexOutOfBoundsException.
        resetPicItems();
        for (int i = 0; i < pathList.size(); i++) {
            ImageUpLoadItemBean uploadImageBean = new ImageUpLoadItemBean();
            uploadImageBean.setData_type("image");
            String picSmall = pathList.get(i);
            // Each stored entry is a small URL, and the big URL is that string with every "thumb_"
            // removed. For example, "p/thumb_a.jpg" gives "p/a.jpg".
            String picBig = picSmall.replaceAll("thumb_", "");
            uploadImageBean.setPic_big(picBig);
            uploadImageBean.setPic_small(picSmall);
            // This keeps the stored order. With only the two fixed cells (size 2) the first
            // picture goes to index 0; at size 3 the next goes to index 1, still ahead of camera
            // and note.
            picItems.add(picItems.size() - 2, uploadImageBean);
        }

        // Creates or refreshes the grid, then saves the same list back as the draft and updates
        // the picture-tab badge.
        setupPicList();
    }

    public void refreshTopic() {
        Logger.logInfo("initRefresh");
        new RefreshTask().execute();
    }

    @Override
    public void onBackPressed() {
        // An open panel swallows the first back press. Only the next back press reaches
        // handleBack.
        if (isPanelShown()) {
            hidePanel();
            return;
        }

        handleBack();
    }

    /**
     * A null result shows the network error and any status other than "0" shows the server
     * message; only status "0" attaches the uploaded picture.
     */
    @Override
    public void onUploadFinished(Upload_UploadLayout uploadData) {
        if (uploadData == null) {
            DialogUtils.showMessageDialog(this, "", getString(R.string.network_error), null, null);
            return;
        }
        if (!"0".equals(uploadData.status_code)) {
            DialogUtils.showMessageDialog(this, "", uploadData.status_msg, null, null);
            return;
        }
        if ("0".equals(uploadData.status_code)) {
            String picSmall = uploadData.pic_small;
            String picBig = uploadData.pic_big;
            ImageUpLoadItemBean uploadImageBean = new ImageUpLoadItemBean();
            uploadImageBean.setData_type("image");
            uploadImageBean.setPic_big(picBig);
            uploadImageBean.setPic_small(picSmall);

            // Adds the upload as the last user picture, just before the camera and note cells.
            picItems.add(picItems.size() - 2, uploadImageBean);

            setupPicList();
        }
    }

    @Override
    public void bindDraggableViews() {
        // Called by DraggableBaseActivity. It builds the picture grid on first use and otherwise
        // refreshes it.
        setupPicList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_topic_detail);
        // Used only for loading the avatar in onResume. The request methods read the host again on
        // each call.
        serverHost = ServerConfig.getHost(getApplicationContext());
        initAdView();
        // Registers the loader that the picture preview started from the picture grid uses to
        // fetch images.
        ZoomMediaLoader.getInstance().init(new TopicDetailPopImageLoader());

        topicId = getIntent().getStringExtra("topic_id");
        addRegionToTitle = getIntent().getStringExtra("add_region_to_title");
        // Defaulting to "" means every request form carries a non-null add_region_to_title.
        if (addRegionToTitle == null) {
            addRegionToTitle = "";
        }

        isPosting = false;
        snackerView = findViewById(R.id.snacker_root_view);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.back));
        // The toolbar's up arrow takes the same path as a hardware back press when the panel is
        // closed.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });

        LinearLayout loadingLayout = (LinearLayout) findViewById(R.id.loading_and_emtpy_state_layout);
        loadingBar = (ProgressBar) loadingLayout.findViewById(R.id.loading_progress_bar);
        emptyStateLayout = (LinearLayout) loadingLayout.findViewById(R.id.empty_state_layout);
        emojiSize = resUtils.getDimensionPixels(getApplication(), R.dimen.input_emoji_size);

        // Find views and inject handlers
        panelLayout = (LinearLayout) findViewById(R.id.messages_panel_layout);
        emojiGrid = (GridView) panelLayout.findViewById(R.id.emoji_grid);
        customPanel = (LinearLayout) panelLayout.findViewById(R.id.custom_panel);
        picRecyclerView = (RecyclerView) panelLayout.findViewById(R.id.pic_recyclerview);
        tabLayout = (LinearLayout) panelLayout.findViewById(R.id.tab_layout);

        tabFrames = new FrameLayout[tabCount];
        tabUnderUp = new LinearLayout[tabCount];
        tabUnderBottom = new LinearLayout[tabCount];
        tabBadges = new ImageView[tabCount];

        // Tab views are found by name with a 1-based suffix. For example, i = 4 looks up
        // "frameTab5", "tab_under_up_5", "tab_under_bottom_5" and "tab_badge_5".
        for (int i = 0; i < tabCount; i++) {
            int tabFrameId = resUtils.getIdByName(getApplicationContext(), "frameTab" + (i + 1));
            int tabUnderUpId = resUtils.getIdByName(getApplicationContext(), "tab_under_up_" + (i + 1));
            int tabUnderBottomId = resUtils.getIdByName(getApplicationContext(), "tab_under_bottom_" + (i + 1));
            int tabBadgesId = resUtils.getIdByName(getApplicationContext(), "tab_badge_" + (i + 1));
            tabFrames[i] = (FrameLayout) tabLayout.findViewById(tabFrameId);
            tabUnderUp[i] = (LinearLayout) tabLayout.findViewById(tabUnderUpId);
            tabUnderBottom[i] = (LinearLayout) tabLayout.findViewById(tabUnderBottomId);
            tabBadges[i] = (ImageView) tabLayout.findViewById(tabBadgesId);

            // The tag stores the 0-based index, so each click listener can pass its own tab number
            // to selectTab.
            tabFrames[i].setTag(i);
            tabFrames[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab((int) v.getTag());
                }
            });
        }

        titleText = (TextView) findViewById(R.id.title_text);
        avatarView = (ImageView) findViewById(R.id.my_info_avatar_view);
        emojiToggle = (ImageView) findViewById(R.id.emoji_toggle);
        sendButton = (ImageView) findViewById(R.id.btn_send);
        inputEdit = (MyEditText) findViewById(R.id.message_input_edittext);
        topicList = (RecyclerView) findViewById(R.id.topic_list);
        scrollToTopButton = (FloatingActionButton) findViewById(R.id.topic_detail_scroll_to_top_button);

        // The title starts as the app name. RefreshTask appends " - region" when the response has
        // a region label.
        titleText.setText(getString(com.jph.takephoto.R.string.app_name));

        topicList.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        topicList.setLayoutManager(layoutManager);
        topicAdapter = new TopicDetailAdapter(this);
        // The adapter calls back with the bottom holder, and loadMorePosts casts it to
        // PostReplyHolder. The holder delivered here must be of that type.
        topicAdapter.setOnBottomReachListener(new ViewHolderCallback() {
            @Override
            public void onViewHolderReady(RecyclerView.ViewHolder holder) {
                Logger.logInfo("onBottomReach");
                loadMorePosts(holder);
            }
        });
        topicList.setAdapter(topicAdapter);
        scrollToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                topicList.scrollToPosition(0);
            }
        });

        topicRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.topic_swipe_refresh_layout);
        emptyRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.empty_swipe_refresh_layout);
        // One listener serves both refresh layouts, because updateViewState and showLoadingState
        // keep only one of them visible at a time.
        SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new RefreshTask().execute();
            }
        };
        topicRefreshLayout.setOnRefreshListener(refreshListener);
        emptyRefreshLayout.setOnRefreshListener(refreshListener);

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityIfLoggedIn(MyInfoActivity.class, false);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendClick(v);
            }
        });
        // Captured before the first load so the first post_list request carries it. onResume later
        // keeps it in step with the login state.
        currentUserId = getLoggedInUserId();
        // AsyncTask.execute runs onPreExecute synchronously on this thread, so showLoadingState
        // needs the refresh layouts, loading bar and empty state, which are all found above.
        refreshTopic();

        /* Panel stuff */
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        emojiToggle.setOnClickListener(toggleListener);
        // Starts on sticker type 0. selectTab switches the type for tabs 0 to 3.
        emojiAdapter = new StickerGridAdapter(this, 0);
        emojiGrid.setAdapter(emojiAdapter);

        emojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cell's tag holds the emoji's text code, and the item id is its drawable
                // resource. The span covers the whole code (a 5-character tag gets span 0 to 5),
                // so the field shows the image while its text keeps the code.
                SpannableString ss = new SpannableString(view.getTag().toString());
                Drawable d = getResources().getDrawable((int) emojiAdapter.getItemId(position));
                d.setBounds(0, 0, emojiSize, emojiSize);
                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                ss.setSpan(span, 0, view.getTag().toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                inputEdit.getText().insert(inputEdit.getSelectionStart(), ss);
            }
        });

        // A click or gaining focus on the input goes through togglePanelFromInput, which always
        // hides the panel and raises the keyboard.
        inputEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                togglePanelFromInput();
            }
        });
        inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean focused) {
                if (focused) {
                    togglePanelFromInput();
                }
            }
        });

        // When launched with a data_type and logged in, this marks the stored push messages for
        // this topic as read. It reads the user's message map, takes the list under dataType, and
        // sets is_new to "N" on entries whose topic_id equals topicId.
        dataType = getIntent().getStringExtra("data_type");
        if (StringUtils.isNotBlank(dataType) && isLoggedIn()) {
            String userId = getIntent().getStringExtra("user_id");
            Map<String, List<PushMsgObj>> currentObject = DBStoreUtils.INSTANCE.getForumMsgUser(getApplicationContext(), userId);
            if (!CollectionUtils.isMapEmpty(currentObject)) {
                List<PushMsgObj> topicArray = currentObject.get(dataType);
                if (!CollectionUtils.isListEmpty(topicArray)) {
                    for (int i = 0; i < topicArray.size(); i++) {
                        PushMsgObj pushMsgObj = topicArray.get(i);
                        if (pushMsgObj.topic_id.equals(topicId)) {
                            pushMsgObj.is_new = "N";
                        }
                    }
                    // The whole map is saved back whenever the list is non-empty, even if no entry
                    // matched.
                    DBStoreUtils.INSTANCE.saveForumMsgUser(getApplicationContext(), userId, currentObject);
                }
            }
        }

        // Runs last because it needs inputEdit and sendButton, plus picRecyclerView and tabBadges,
        // which setupPicList and updateTabBadge use.
        initInputDraft();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the avatar on every resume, so a login or profile change made elsewhere shows up
        // when the user returns.
        loadAvatar(serverHost, avatarView);

        // newID is "0" when logged out and the profile id otherwise. The adapter receives the
        // profile item, or null when logged out.
        String newID;
        if (!isLoggedIn()) {
            newID = "0";
            topicAdapter.setUserProfile(null);
        } else {
            UserProfileItem item = userProfile.userProfileItem;
            newID = item.id;
            topicAdapter.setUserProfile(item);
        }

        // First time flag
        if (currentUserId == null) {
            currentUserId = newID;
        }

        // Follow a changed login state
        if (!currentUserId.equals(newID)) {
            currentUserId = newID;
        }

        // Redraws every row so rows that depend on the profile reflect the new login state.
        topicAdapter.notifyDataSetChanged();
    }

    public void avatarClick(View v) {
        // Both variables hold the same tag map. The puts below add target_user_id and nick_name to
        // the view's own tag, and every key in it is sent as an extra.
        Map<String, String> topicProfileObj = (Map<String, String>) v.getTag();
        Map<String, String> extras = (Map<String, String>) v.getTag();
        String activate_ind = topicProfileObj.get("activate_ind");
        // Opens the user's topic list only when activate_ind is exactly "Y"; any other value, or a
        // missing key, does nothing.
        if ("Y".equals(activate_ind)) {
            extras.put("target_user_id", topicProfileObj.get("user_id"));
            extras.put("nick_name", topicProfileObj.get("nick_name"));
            startActivityWithExtras(UserTopicActivity.class, extras, false);
        }
    }

    public void editClick(View v) {
        if (!isLoggedIn()) {
            openActivity(LoginActivity.class, false);
            return;
        }

        // The tag map may carry "isMain", "topic" and "post". The method stops if neither topic
        // nor post is present.
        Map<String, Object> actionObj = (Map<String, Object>) v.getTag();
        if (actionObj == null) {
            return;
        }
        String isMain = null;
        if (actionObj.containsKey("isMain")) {
            isMain = (String) actionObj.get("isMain");
        }
        TopicItem atopic = null;
        PostItem post = null;
        if (actionObj.containsKey("topic")) {
            atopic = (TopicItem) actionObj.get("topic");
        }
        if (actionObj.containsKey("post")) {
            post = (PostItem) actionObj.get("post");
        }
        if (atopic == null && post == null) {
            return;
        }
        Map<String, String> extras = new HashMap<String, String>();
        if (atopic != null) {
            String topicJson = null;
            // A failed serialization leaves the JSON null, and that item is left out of the extras
            // instead of aborting.
            try {
                topicJson = objectMapper.writeValueAsString(atopic);
            } catch (Exception ignored) { // Ignored
            }
            if (StringUtils.isNotBlank(topicJson)) {
                extras.put("topic", topicJson);
            }
        }
        if (post != null) {
            String postJson = null;
            try {
                postJson = objectMapper.writeValueAsString(post);
            } catch (Exception ignored) { // Ignored
            }
            if (StringUtils.isNotBlank(postJson)) {
                extras.put("post", postJson);
            }
        }
        if (isMain != null) {
            extras.put("isMain", isMain);
        }
        // onActivityResult handles this request code and reads the edited topic and post back.
        openActivityForResultWithExtras(EditTopicActivity.class, 9528, extras, false);
    }

    public void likeClick(View v) {
        if (!isLoggedIn()) {
            openActivity(LoginActivity.class, false);
            return;
        }

        Map<String, String> mTag = (Map<String, String>) v.getTag();
        // This local topicId comes from the tapped row's tag and hides the field of the same name.
        String topicId = mTag.get("topic_id");
        String targetUserId = mTag.get("user_id");

        // The key joins user and topic ids, for example "42+1001". Any stored record under it
        // means this user already liked the topic on this device, so no request is sent.
        String likeKey = "" + currentUserId + '+' + topicId;
        String data = DBStoreUtils.INSTANCE.getLikeRecord(getApplicationContext(), likeKey);
        if (!StringUtils.isEmpty(data)) {
            showShortSnacker(getString(R.string.already_liked));
            return;
        }

        new LikeTask(topicId, currentUserId, targetUserId).execute();
    }

    public void replyClick(View v) {
        if (!isLoggedIn()) {
            openActivity(LoginActivity.class, false);
            return;
        }

        // The tag map supplies the nick_name that fills the placeholder in the reply prefix
        // string.
        Map<String, String> replyPostObj = (Map<String, String>) v.getTag();
        String nickName = replyPostObj.get("nick_name");

        String content = ValueUtils.replacePlaceholder(getString(R.string.reply_prefix), nickName);
        // Any text already typed is replaced by the prefix. The cursor goes to its end so typing
        // continues after it.
        inputEdit.getText().clear();
        inputEdit.getText().append(content);
        inputEdit.requestFocus();
        inputEdit.setSelected(true);
        inputEdit.setSelection(content.length());
    }

    public void reportClick(View view) {
        // Opens the report screen only when the tag carries a "post". The post's JSON is passed
        // when it serializes.
        Map<String, Object> postContent = (Map<String, Object>) view.getTag();
        if (postContent == null) {
            return;
        }

        PostItem post = null;
        post = postContent.containsKey("post") ? (PostItem) postContent.get("post") : null;
        if (post == null) {
            return;
        }

        Map<String, String> extras = new HashMap<String, String>();
        String postJson = null;
        try {
            postJson = objectMapper.writeValueAsString(post);
        } catch (Exception ignored) { // Ignored
        }
        if (StringUtils.isNotBlank(postJson)) {
            extras.put("post", postJson);
        }
        startActivityWithExtras(ReportActivity.class, extras, false);
    }

    public void sendClick(View v) {
        // The panel and keyboard are closed before the login and blank checks, so they close even
        // when nothing is sent.
        hidePanel();
        inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);

        if (!isLoggedIn()) {
            openActivity(LoginActivity.class, false);
            return;
        }

        // Whitespace-only text is never sent, even when pictures are attached.
        if (StringUtils.isBlank(inputEdit.getText().toString())) {
            return;
        }

        new SendPostTask().execute();
    }

    public void topicUserActionClick(View view) {
        // Both buttons share showPostMenu and differ only in which menu resource they inflate.
        showPostMenu(view, R.menu.menu_topic_post);
    }

    public void userActionClick(View view) {
        showPostMenu(view, R.menu.menu_topic_reply);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 9528 is the request code editClick uses for EditTopicActivity. Both JSON extras must be
        // non-blank. A parse failure passes null for that item to updatePost.
        if (requestCode == 9528 && resultCode == RESULT_OK) {
            String topicJson = data.getStringExtra("topic");
            String postJson = data.getStringExtra("post");

            if (StringUtils.isNotBlank(topicJson) && StringUtils.isNotBlank(postJson)) {
                TopicItem topicItem = null;
                PostItem postItem = null;
                try {
                    topicItem = objectMapper.readValue(topicJson, TopicItem.class);
                } catch (Exception ignored) { // Ignored
                }
                try {
                    postItem = objectMapper.readValue(postJson, PostItem.class);
                } catch (Exception ignored) { // Ignored
                }

                // If parsing failed, the null item goes to updatePost as it is.
                int position = topicAdapter.updatePost(topicItem, postItem);
                // Only a non-negative position from updatePost is passed on.
                if (position >= 0) {
                    topicAdapter.notifyItemChanged(position);
                }
            }
        }
    }

/**
 * Loads page 0 and replaces the adapter's page. onPreExecute marks a request in flight and shows
 * the spinner. onPostExecute applies the result or a message, then restores the views and clears
 * both flags.
 */
private class RefreshTask extends AsyncTask<Void, Integer, Boolean> {
    Topic_PostListLayout mForumResp;
    OkHttpRequester requester;

    @Override
    protected Boolean doInBackground(Void[] params) {
        Logger.printDebug("doInBackground", "start connect url");
        // A load already in flight makes this return false with mForumResp still null.
        // onPostExecute then takes the failure path.
        if (isLoading) {
            return false;
        }

        isLoading = true;
        requester = new OkHttpRequester();
        // A null from requestPostList covers serialization, network and parse failures alike.
        mForumResp = requestPostList(requester,0);
        return (mForumResp != null);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (mForumResp != null) {
            if ("0".equals(mForumResp.status_code)) {
                // The title is changed only when the label is non-blank. Otherwise it keeps its
                // earlier text.
                String locationText = getRegionLabel(mForumResp.topic.region);
                if (StringUtils.isNotBlank(locationText)) {
                    String region = " - " + locationText;
                    titleText.setText(getString(com.jph.takephoto.R.string.app_name) + region);
                }

                topicAdapter.setTopicPage(mForumResp);
                topicAdapter.notifyDataSetChanged();
            } else {
                showShortSnacker(mForumResp.status_msg);
            }
        } else if (topicAdapter.getItemCount() != 0) { // An empty list shows the empty state instead
            showShortSnacker(getString(R.string.network_error));
        }
        
        // Runs for every outcome, so the spinners stop and the right refresh layout shows even
        // after a failure.
        updateViewState();
        isLoading = false;
        isPosting = false;
        super.onPostExecute(success);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        isPosting = true;
        showLoadingState();
    }
}

/**
 * Fetches the page after the posts already shown and appends it. The holder is the list's bottom
 * row, which switches between a progress view and a retry button.
 */
private class LoadMoreTask extends AsyncTask<Void, Integer, Boolean> {
    PostReplyHolder holder;
    Topic_PostListLayout mForumResp;
    OkHttpRequester requester;

    public LoadMoreTask(PostReplyHolder holderBean) {
        holder = holderBean;
    }

    @Override
    protected Boolean doInBackground(Void[] params) {
        Logger.printDebug("doInBackground", "start connect url");
        if (isLoading) {
            return false;
        }

        isLoading = true;
        requester = new OkHttpRequester();
        // The page index is integer division of loaded posts by page size. For example, 20 posts
        // at size 20 request page 1, and 45 posts at size 20 request page 2.
        int totalChildrenCount = topicAdapter.getPostCount();
        int pageSize = topicAdapter.getPageSize();
        // When either count is 0, no request is made and mForumResp stays null, which
        // onPostExecute treats as a failure.
        if(pageSize > 0 && totalChildrenCount > 0) {
            mForumResp = requestPostList(requester, totalChildrenCount / pageSize);
        }
        return (mForumResp != null);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (mForumResp != null && "0".equals(mForumResp.status_code)) {
            // appendPosts returns the first position of the new rows, and the notification starts
            // there.
            int startPosition = topicAdapter.appendPosts(mForumResp);
            topicAdapter.notifyItemRangeChanged(startPosition, topicAdapter.getItemCount());
        } else {
            // Fill up holder when error happens
            holder.replyButton.setVisibility(View.VISIBLE);
            holder.replyProgress.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.GONE);
            holder.contentLayout.setVisibility(View.VISIBLE);
            holder.replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadMorePosts(holder);
                }
            });
        }

        updateViewState();
        isLoading = false;
        super.onPostExecute(success);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Hides the button and shows the row's progress view while the page loads.
        holder.replyButton.setVisibility(View.GONE);
        holder.replyProgress.setVisibility(View.VISIBLE);
        holder.statusText.setVisibility(View.GONE);
        holder.contentLayout.setVisibility(View.VISIBLE);
    }
}

/**
 * Sends the reply. Text and picture URLs are read in onPreExecute on the main thread, the request
 * goes out in doInBackground, and onPostExecute clears the draft and reloads on success.
 */
private class SendPostTask extends AsyncTask<Void, Integer, Boolean> {
    String content;
    List<String> picList;
    ProgressDialog progressDialog;
    Topic_PostNewLayout layout;
    OkHttpRequester requester;

    @Override
    protected Boolean doInBackground(Void[] params) {
        Logger.printDebug("doInBackground", "start connect url");
        requester = new OkHttpRequester();
        // The content and picList used here were captured in onPreExecute, before this method
        // runs.
        layout = requestSendPost(requester, content, picList);
        return (layout != null);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The progress dialog is always dismissed first, whatever the outcome.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        isPosting = false;
        if (layout != null) {
            if ("0".equals(layout.status_code)) {
                showShortSnacker(getString(R.string.reply_sent));
                // A new startTime means the next reply's request carries a fresh timestamp value.
                startTime = System.currentTimeMillis();
                inputEdit.setText("");
                // The text, picture list and stored draft are all cleared. setupPicList then saves
                // the emptied URL list and hides the badge.
                resetPicItems();
                DBStoreUtils.INSTANCE.clearInputDraft(getApplicationContext());
                setupPicList();

                // Reloads page 0 so the new reply appears.
                new RefreshTask().execute();
            } else {
                showAlert(null, layout.status_msg);
            }
        } else {
            showAlert(null, getString(R.string.network_error));
        }
        super.onPostExecute(success);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = DialogUtils.showProgressDialog(TopicDetailActivity.this, getString(R.string.please_wait), true);
        // Cancelling the dialog cancels the request only if doInBackground has already created the
        // requester; an earlier cancel has nothing to stop.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                if (requester != null) {
                    requester.cancel();
                }
            }
        });
        content = inputEdit.getText().toString();
        // The small URLs come from the adapter and become the pic_list sent with the reply.
        picList = picAdapter.getSmallPicUrls();
        isPosting = true;
    }
}

/**
 * Sends a like for one topic. The ids are copied at click time, so a later login change does not
 * alter this request.
 */
private class LikeTask extends AsyncTask<Void, Integer, Boolean> {
    ProgressDialog progressDialog;
    Topic_LikeLayout layout;
    OkHttpRequester requester;

    String topicId, currentUserId, targetUserId;

    public LikeTask(String tId, String uId, String targetId) {
        topicId = tId;
        currentUserId = uId;
        targetUserId = targetId;
    }

    @Override
    protected Boolean doInBackground(Void[] params) {
        Logger.printDebug("doInBackground", "start connect url");
        requester = new OkHttpRequester();
        layout = requestLike(requester, topicId, targetUserId);
        return (layout != null);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (layout != null) {
            if ("0".equals(layout.status_code)) {
                showShortSnacker(getString(R.string.like_done));

                // Same key format as likeClick. Storing any non-empty value blocks a second like
                // of this topic by this user.
                String likeKey = "" + currentUserId + '+' + topicId;
                DBStoreUtils.INSTANCE.saveLikeRecord(getApplicationContext(), likeKey, "dummy");

                // The server's updated topic and post replace the adapter's copies. Only row 0 is
                // redrawn.
                topicAdapter.updatePost(layout.topic_item, layout.post_item);
                topicAdapter.notifyItemChanged(0);
            } else {
                showShortSnacker(layout.status_msg);
            }
        } else {
            showShortSnacker(getString(R.string.network_error));
        }
        isPosting = false;
        super.onPostExecute(success);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = DialogUtils.showProgressDialog(TopicDetailActivity.this, getString(R.string.please_wait), true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                if (requester != null) {
                    requester.cancel();
                }
            }
        });
        isPosting = true;
    }
}

/**
 * Stops both spinners after a load. With no rows it shows the empty layout and message; otherwise
 * it shows the list layout.
 */
private void updateViewState() {
    topicRefreshLayout.setRefreshing(false);
    emptyRefreshLayout.setRefreshing(false);
    if (topicAdapter.getItemCount() == 0) {
        topicRefreshLayout.setVisibility(View.GONE);
        emptyRefreshLayout.setVisibility(View.VISIBLE);
        emptyStateLayout.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
    } else {
        topicRefreshLayout.setVisibility(View.VISIBLE);
        emptyRefreshLayout.setVisibility(View.GONE);
    }
}

/**
 * Asks the user to confirm blocking a topic or a user, chosen by the menu item id. On OK it stores
 * the block and reloads the blocked ids kept in MyApplication. It then shows a result alert whose
 * OK may leave the screen. Cancel and a back press do nothing.
 */
private void confirmBlockAction(final MenuItem item, BlockTopic blockTopic, BlockUser blockUser, boolean isGoBackFeeds) {
    // On confirm OK
    final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            String topicInfo = "";
            switch (item.getItemId()) {
                case R.id.block_topic:
                    DBStoreUtils.INSTANCE.addBlockTopic(
                            getApplicationContext(),
                            blockTopic
                    );
                    // Sets the change flag and refreshes the in-memory blocked-topic ids from the
                    // store, where other screens can read them.
                    MyApplication.topicBlockChanged = true;
                    MyApplication.blockedTopicIds = MyApplication.getBlockedTopicIds(getApplicationContext());
                    topicInfo = getString(R.string.block_topic_done);
                    showResultAlert(topicInfo, isGoBackFeeds);
                    break;
                case R.id.block_user:
                    DBStoreUtils.INSTANCE.addBlockUser(
                            getApplicationContext(),
                            blockUser
                    );
                    MyApplication.userBlockChanged = true;
                    MyApplication.blockedUserIds = MyApplication.getBlockedUserIds(getApplicationContext());
                    String user = blockUser.nick_name;
                    String format = getString(R.string.block_user_done);
                    // The result text is the block_user_done string with its placeholder replaced
                    // by the blocked user's nick name.
                    topicInfo = ValueUtils.replacePlaceholder(format, user);
                    showResultAlert(topicInfo, isGoBackFeeds);
                    break;
            }
        }
    };

    // On confirm cancel
    final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // Do nothing
        }
    };

    // On alert canceled by back button
    DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Do nothing
        }
    };

    // For a block_user item the title embeds the nick name. The same item ids drive the OK
    // listener's switch above.
    String title = null;
    switch (item.getItemId()) {
        case R.id.block_topic:
            title = getString(R.string.block_topic_confirm);
            break;
        case R.id.block_user:
            String user = blockUser.nick_name;
            String format = getString(R.string.block_user_confirm);
            title = ValueUtils.replacePlaceholder(format, user);
            break;
    }

    DialogUtils.showConfirmDialog(this, null, title, null, null, okListener, cancelListener, onCancel);
}

/**
 * Asks before discarding an unsent reply. OK clears the stored draft and leaves; cancel keeps the
 * user on the screen.
 */
private void confirmExitDialog() {
    final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            DBStoreUtils.INSTANCE.clearInputDraft(getApplicationContext());
            finishWithResult();
        }
    };

    // On confirm cancel
    final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // Do nothing
        }
    };

    // On alert canceled by back button
    DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Do nothing
        }
    };

    String format = getString(R.string.discard_reply_confirm);
    DialogUtils.showConfirmDialog(this, null, format, null, null, okListener, cancelListener, onCancel);
}

private void deleteLastChar() {
    // Sends a synthetic DEL key-down to the input, so it deletes at the cursor like a keyboard
    // backspace.
    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
    inputEdit.onKeyDown(KeyEvent.KEYCODE_DEL, event);
}

/**
 * Exactly one refresh layout is shown and spinning, split on topicAdapter.getItemCount() the same way as
 * updateViewState.
 */
private void showLoadingState() {
    // With an empty list the empty layout's spinner and loading bar show. Otherwise the list
    // layout's own spinner shows.
    if (topicAdapter.getItemCount() == 0) {
        topicRefreshLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        emptyStateLayout.setVisibility(View.GONE);

        emptyRefreshLayout.setVisibility(View.VISIBLE);

        topicRefreshLayout.setRefreshing(false);
        emptyRefreshLayout.setRefreshing(true);
    } else {
        topicRefreshLayout.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        emptyStateLayout.setVisibility(View.GONE);

        emptyRefreshLayout.setVisibility(View.GONE);

        topicRefreshLayout.setRefreshing(true);
        emptyRefreshLayout.setRefreshing(false);
    }
}

/**
 * Empties the list and adds the camera cell, then the note cell. hasUserPics and the long-press
 * check depend on these two being last.
 */
private void resetPicItems() {
    picItems.clear();
    ImageUpLoadItemBean intBean = new ImageUpLoadItemBean();
    intBean.setData_type("camera");
    intBean.setData(R.drawable.camera);
    picItems.add(intBean);

    ImageUpLoadItemBean dragBean = new ImageUpLoadItemBean();
    dragBean.setData_type("note");
    dragBean.setData(R.drawable.note);
    picItems.add(dragBean);
}

private void loadMorePosts(RecyclerView.ViewHolder holder) {
    // The cast throws if the adapter delivers any other holder type.
    PostReplyHolder bean = (PostReplyHolder) holder;
    new LoadMoreTask(bean).execute();
}

private void hidePanel() {
    // A null tag on the toggle is the "panel hidden" marker that isPanelShown and togglePanel
    // read.
    emojiToggle.setImageResource(R.drawable.ic_emoji);
    emojiToggle.setTag(null);
    panelLayout.setVisibility(View.GONE);
}

private boolean hasUserPics() {
    if (CollectionUtils.isListEmpty(picItems)) {
        return false;
    }
    // The two fixed cells do not count as pictures. A size of 3 means one user picture.
    return picItems.size() > 2;
}

private boolean isPanelShown() {
    return (emojiToggle.getTag() != null);
}

/**
 * The first call builds the adapter, a five-column grid, drag support and listeners. Later calls
 * only notify the adapter. Every call then saves the URL list as the draft and updates the badge.
 */
private void setupPicList() {
    if (picAdapter == null) {
        picAdapter = new ImageUploadAdapter(this, R.layout.item_upload_pic, picItems);
        ImageUploadAdapter.ItemActionListener listener = new ImageUploadAdapter.ItemActionListener() {
            @Override
            public void onImageClick(View holderView, final int position, ArrayList imageUrls) {
                // The first visible position is passed along so the thumbnails' bounds can be
                // computed before the preview opens at the tapped position.
                int firstVisiblePosition = picLayoutManager.findFirstVisibleItemPosition();
                updateThumbBounds(firstVisiblePosition, picLayoutManager, imageUrls);
                showImagePreview(position, imageUrls);
            }
            @Override
            public void onNoteClick(View holderView, int position) {
                // The note cell starts the take-photo flow for a logged-in user; otherwise it
                // sends them to login.
                if (isLoggedIn()) {
                    compressSettings.takePhoto(getTakePhoto());
                } else {
                    openActivity(LoginActivity.class, false);
                }
            }
        };
        MyItemTouchCallback.OnDragListener dragListener = new MyItemTouchCallback.OnDragListener() {
            @Override
            public void onFinishDrag() {
                // After a drag, picItems in its new order is stored in ACache under "items".
                // setupPicList then only notifies the adapter and saves the reordered URLs.
                ACache aCache = ACache.get(TopicDetailActivity.this);
                aCache.put("items", (ArrayList<ImageUpLoadItemBean>) picItems);
                if (picAdapter != null)
                    setupPicList();
            }
        };
        picAdapter.setOnItemClickListener(listener);

        picRecyclerView.setHasFixedSize(false);
        picRecyclerView.setAdapter(picAdapter);
        picLayoutManager = new GridLayoutManager(this, 5);
        picRecyclerView.setLayoutManager(picLayoutManager);
        itemTouchHelper = new ItemTouchHelper(new MyItemTouchCallback(picAdapter)
                .setOnDragListener(dragListener));
        itemTouchHelper.attachToRecyclerView(picRecyclerView);

        picRecyclerView.addOnItemTouchListener(new OnRecyclerItemClickListener(picRecyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh) { }

            @Override
            public void onLongClick(RecyclerView.ViewHolder vh) {
                // Long-press drag is refused on the last two positions, so the camera and note
                // cells cannot be dragged.
                if (vh.getAdapterPosition() != picItems.size() - 1 && vh.getAdapterPosition() != picItems.size() - 2) {
                    itemTouchHelper.startDrag(vh);
                    VibratorUtil.Vibrate(TopicDetailActivity.this, 70);
                }
            }
        });
    } else {
        picAdapter.notifyDataSetChanged();
    }

    List<String> picList = picAdapter.getSmallPicUrls();
    // Every change to the picture list passes through here, so the stored draft follows the
    // current list in list order. After a successful send this saves the emptied list right after
    // clearInputDraft.
    DBStoreUtils.INSTANCE.saveForumInputPicUrl(getApplicationContext(), CollectionUtils.joinList(picList));
    updateTabBadge();
}

private void showPanel() {
    emojiToggle.setImageResource(R.drawable.ic_keyboard);
    // Any non-null tag marks the panel shown. The value 1 has no other use.
    emojiToggle.setTag(1);
    panelLayout.setVisibility(View.VISIBLE);

    // Resetting first makes selectTab(0) repaint even if tab 0 was already selected.
    selectedTab = -1;
    selectTab(0);
}

private void showPostMenu(View v, int menuResId) {
    // The menu opens only when the tag carries both "post" and "topic". Without either, nothing
    // happens.
    Map<String, Object> postContent = (Map<String, Object>) v.getTag();
    if (postContent == null) {
        return;
    }

    PostItem post = null;
    post = postContent.containsKey("post") ? (PostItem) postContent.get("post") : null;
    if (post == null) {
        return;
    }

    TopicItem atopic = null;
    atopic = postContent.containsKey("topic") ? (TopicItem) postContent.get("topic") : null;
    if (atopic == null) {
        return;
    }

    final String authorId = atopic.creater_id;
    final String postUserId = post.user_id;

    // BlockTopic object
    final BlockTopic blockTopic = new BlockTopic();
    blockTopic.id = atopic.id;
    blockTopic.title = atopic.title;
    blockTopic.creater_id = atopic.creater_id;
    blockTopic.creater_nickname = atopic.creater_nickname;
    blockTopic.creater_avatar_small = atopic.creater_avatar_small;
    blockTopic.create_time = atopic.create_time;

    // BlockUser object
    final BlockUser blockUser = new BlockUser();
    blockUser.id = post.user_id;
    blockUser.nick_name = post.user_nick_name;
    blockUser.avatar_small = post.user_avatar_small;

    Map<String, String> extras = new HashMap<String, String>();
    // The post's JSON is built before the menu opens, so a later report tap passes it as an extra.
    String postJson = null;
    try {
        postJson = objectMapper.writeValueAsString(post);
    } catch (Exception ignored) { // Ignored
    }
    if (StringUtils.isNotBlank(postJson)) {
        extras.put("post", postJson);
    }

    PopupMenu popup = new PopupMenu(v.getContext(), v);
    popup.getMenuInflater().inflate(menuResId, popup.getMenu());
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.block_topic:
                    confirmBlockAction(item, blockTopic, blockUser, true);
                    break;
                case R.id.block_user:
                    // Leaving the screen after the block follows only when the blocked post author
                    // is the topic creator. For example, creator "7" and post user "7" give true.
                    boolean isGoBackFeeds = authorId.equals(postUserId);
                    confirmBlockAction(item, blockTopic, blockUser, isGoBackFeeds);
                    break;
                case R.id.report:
                    startActivityWithExtras(ReportActivity.class, extras, false);
                    break;
            }
            return true;
        }
    });
    popup.show();
}

private void togglePanelFromInput() {
    // Forcing the tag non-null makes togglePanel take its hide branch, whatever the panel's
    // current state.
    emojiToggle.setTag(1);
    togglePanel();
}

private void togglePanel() {
    // Hidden panel: the keyboard goes away and the panel opens. Open panel: the reverse.
    if (emojiToggle.getTag() == null) {
        inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
        showPanel();
    } else {
        hidePanel();
        inputMethodManager.showSoftInput(inputEdit, 0);
    }
}

private void handleBack() {
    // Clearing the flag here means a second back press during a request goes on to the draft check
    // or finishes.
    if (isPosting) {
        isPosting = false;
        showShortSnacker(getString(R.string.request_in_progress));
    } else if (StringUtils.isNotBlank(inputEdit.getText().toString()) || hasUserPics()) {
        confirmExitDialog();
    } else {
        finishWithResult();
    }
}

private void finishWithResult() {
    // The caller passes "requestCode" as an intent extra; -1 means it was absent.
    int requestCode = getIntent().getIntExtra("requestCode", -1);

    // Only for 9529 is a result sent. It carries the current topic as JSON and echoes the caller's
    // "position" extra. RESULT_OK is set even when the topic is null or fails to serialize, with
    // no extras then.
    if (requestCode == 9529) {
        Intent intent = new Intent();

        TopicItem topic = topicAdapter.getTopic();
        if (topic != null) {
            String topicJson = null;
            try {
                topicJson = objectMapper.writeValueAsString(topic);
            } catch (Exception e) {
                Logger.logErrorWithSource("topicItem error", e, this);
            }
            if (topicJson != null) {
                String position = getIntent().getStringExtra("position");
                intent.putExtra("topic_item_json", topicJson);
                intent.putExtra("position", position);
            }
        }

        setResult(RESULT_OK, intent);
        // Calls the base back handling directly, skipping this class's onBackPressed and its panel
        // check.
        super.onBackPressed();
    } else {
        super.onBackPressed();
    }
}

private void selectTab(int tabNumber) {
    // Updates the badge on every tab tap, even the delete key.
    updateTabBadge();

    // Delete button needs special handling
    if (tabNumber == tabCount - 1) {
        deleteLastChar();
        return;
    }

    if (tabNumber != selectedTab) {
        // Colours the underlines of tabs 0 to tabCount - 2 only, so the delete tab's underline
        // never changes.
        for (int i = 0; i < tabCount - 1; i++) {
            if (tabNumber == i) {
                tabUnderUp[i].setBackgroundColor(getResources().getColor(R.color.logo_color));
                tabUnderBottom[i].setBackgroundColor(getResources().getColor(R.color.logo_color));
            } else {
                tabUnderUp[i].setBackgroundColor(getResources().getColor(R.color.divide));
                tabUnderBottom[i].setBackgroundColor(getResources().getColor(R.color.bg_white));
            }
        }

        selectedTab = tabNumber;
        // Tabs 0 to 3 show the sticker grid with the adapter type set to the tab number. Tab 4
        // shows the picture panel. Tapping the selected tab again does nothing.
        if (tabNumber == 0) {
            customPanel.setVisibility(View.GONE);
            emojiGrid.setVisibility(View.VISIBLE);
            emojiAdapter.setType(0);
            emojiAdapter.notifyDataSetChanged();

        } else if (tabNumber == 1) {
            customPanel.setVisibility(View.GONE);
            emojiGrid.setVisibility(View.VISIBLE);
            emojiAdapter.setType(1);
            emojiAdapter.notifyDataSetChanged();

        } else if (tabNumber == 2) {
            customPanel.setVisibility(View.GONE);
            emojiGrid.setVisibility(View.VISIBLE);
            emojiAdapter.setType(2);
            emojiAdapter.notifyDataSetChanged();

        } else if (tabNumber == 3) {
            customPanel.setVisibility(View.GONE);
            emojiGrid.setVisibility(View.VISIBLE);
            emojiAdapter.setType(3);
            emojiAdapter.notifyDataSetChanged();

        } else if (tabNumber == 4) {
            customPanel.setVisibility(View.VISIBLE);
            emojiGrid.setVisibility(View.GONE);
        }
    }
}

private void showResultAlert(String message, boolean isGoBackFeeds) {
    // On confirm OK
    final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // On OK, either the screen finishes with its result or the list is redrawn to reflect
            // the block.
            if (isGoBackFeeds) {
                finishWithResult();
            } else {
                topicAdapter.notifyDataSetChanged();
            }
        }
    };
    DialogUtils.showConfirmDialog(this, null, message, null, null, okListener, null, null);
}

private void updateTabBadge() {
    if (hasUserPics()) {
        // Index 4 is the picture tab's badge, shown while at least one picture is attached.
        tabBadges[4].setVisibility(View.VISIBLE);
    } else {
        tabBadges[4].setVisibility(View.GONE);
    }
}

/**
 * Builds a topic_like form for the topic and the post author, posts it as JSON and parses a
 * Topic_LikeLayout. Every failure is logged and returns null, which LikeTask shows as a network
 * error.
 */
private Topic_LikeLayout requestLike(OkHttpRequester requester, String topicId, String postUserId) {
    String server = ServerConfig.getHost(getApplicationContext());
    String finalUrl = "https://" + server + "/hkm6/forum/TOPIC";

    String token = DBStoreUtils.INSTANCE.getFcmToken(getApplicationContext());

    String devId = DBStoreUtils.INSTANCE.getDevId(getApplicationContext());

    String userId = "0";
    String password = "";
    // Logged out, the form carries user id "0" and an empty password. Logged in, it carries the
    // profile's id and stored password.
    if (isLoggedIn()) {
        userId = userProfile.userProfileItem.id;
        password = userProfile.password;
    }
    // The language also goes to postForm with the body. It is zh-TW when
    // MyApplication.isTraditionalChinese is set and zh-CN otherwise.
    String language = MyApplication.isTraditionalChinese ? "zh-TW" : "zh-CN";

    TopicReqForm topicReqForm = new TopicReqForm();
    topicReqForm.lang = language;
    topicReqForm.country_code = "TW";
    topicReqForm.install_id = "0";
    topicReqForm.user_id = userId;
    topicReqForm.os = "android";
    topicReqForm.version = "JSKC";
    topicReqForm.app_name = "forum";
    topicReqForm.subversion = "";
    topicReqForm.version_code = MyApplication.versionCode + "";
    topicReqForm.app_version = MyApplication.versionName + "";
    topicReqForm.version_secret = "";
    topicReqForm.add_region_to_title = addRegionToTitle;
    topicReqForm.token = token;
    topicReqForm.dev_id = devId;
    topicReqForm.last_connect_date = "";
    topicReqForm.choose_loc = "TW";
    topicReqForm.action = "topic_like";
    topicReqForm.region = "";
    topicReqForm.pager = "";
    topicReqForm.topic_id = topicId;
    topicReqForm.target_user_id = postUserId;
    topicReqForm.password = password;

    String jsonString = null;
    try {
        jsonString = objectMapper.writeValueAsString(topicReqForm);
    } catch (Exception e) {
        Logger.logException("_like json_form error", e);
    }
    if (jsonString == null) {
        return null;
    }

    String resJson = null;
    try {
        // An exception leaves resJson null, and the blank check below turns it into a null return.
        resJson = requester.postForm(finalUrl, language, jsonString);
    } catch (Exception e) {
        Logger.logException("_like syncForumPost error", e);
    }

    if (StringUtils.isBlank(resJson)) {
        return null;
    }

    Topic_LikeLayout mLikeResp = null;
    try {
        mLikeResp = objectMapper.readValue(resJson, Topic_LikeLayout.class);
    } catch (Exception e) {
        Logger.logException("_like Topic_LikeLayout error", e);
    }

    if (mLikeResp == null) {
        return null;
    }

    return mLikeResp;
}

/**
 * Builds a post_list form for one page of this topic's posts and parses the reply. Serialization,
 * network, blank-body and parse failures all log and return null.
 */
private Topic_PostListLayout requestPostList(OkHttpRequester requester, int pager) {
    String server = ServerConfig.getHost(getApplicationContext());
    String finalUrl = "https://" + server + "/hkm6/forum/TOPIC";

    String token = DBStoreUtils.INSTANCE.getFcmToken(getApplicationContext());

    String devId = DBStoreUtils.INSTANCE.getDevId(getApplicationContext());

    String language = MyApplication.isTraditionalChinese ? "zh-TW" : "zh-CN";

    TopicReqForm topicReqForm = new TopicReqForm();
    topicReqForm.lang = language;
    topicReqForm.country_code = "TW";
    topicReqForm.install_id = "0";
    // Sends currentUserId, set at create and followed by onResume, rather than the profile id, and
    // no password, unlike the like and send requests.
    topicReqForm.user_id = currentUserId;
    topicReqForm.os = "android";
    topicReqForm.version = "JSKC";
    topicReqForm.app_name = "forum";
    topicReqForm.subversion = "";
    topicReqForm.version_code = MyApplication.versionCode + "";
    topicReqForm.app_version = MyApplication.versionName + "";
    topicReqForm.version_secret = "";
    topicReqForm.add_region_to_title = addRegionToTitle;
    topicReqForm.token = token;
    topicReqForm.dev_id = devId;
    topicReqForm.last_connect_date = "";
    topicReqForm.choose_loc = "TW";
    topicReqForm.action = "post_list";
    topicReqForm.region = "";
    // The page index is sent as text, for example 2 becomes "2". RefreshTask always asks for "0".
    topicReqForm.pager = pager + "";
    topicReqForm.topic_id = topicId;
    topicReqForm.ascending = "N";

    String jsonString = null;
    try {
        jsonString = objectMapper.writeValueAsString(topicReqForm);
    } catch (Exception e) {
        Logger.logException("retrieve json_form error", e);
    }
    if (jsonString == null) {
        return null;
    }

    String resJson = null;
    try {
        resJson = requester.postForm(finalUrl, language, jsonString);
    } catch (Exception e) {
        Logger.logException("retrieve syncForumPost error", e);
    }

    if (StringUtils.isBlank(resJson)) {
        return null;
    }

    Topic_PostListLayout mForumResp = null;
    try {
        mForumResp = objectMapper.readValue(resJson, Topic_PostListLayout.class);
    } catch (Exception e) {
        Logger.logException("retrieve Topic_PostListLayout error", e);
    }

    if (mForumResp == null) {
        return null;
    }

    return mForumResp;
}

/**
 * Builds a jskc_post_new form with the reply text, the small picture URLs and startTime as its
 * timestamp, posts it and parses a Topic_PostNewLayout. Each failure step logs and returns null,
 * which SendPostTask shows as a network error.
 */
private Topic_PostNewLayout requestSendPost(OkHttpRequester requester, String content, List<String> picList) {
    String server = ServerConfig.getHost(getApplicationContext());
    String finalUrl = "https://" + server + "/hkm6/forum/TOPIC";

    String token = DBStoreUtils.INSTANCE.getFcmToken(getApplicationContext());

    String devId = DBStoreUtils.INSTANCE.getDevId(getApplicationContext());

    String userId = "0";
    String password = "";
    if (isLoggedIn()) {
        userId = userProfile.userProfileItem.id;
        password = userProfile.password;
    }
    String language = MyApplication.isTraditionalChinese ? "zh-TW" : "zh-CN";

    TopicReqForm topicReqForm = new TopicReqForm();
    topicReqForm.lang = language;
    topicReqForm.country_code = "TW";
    topicReqForm.install_id = "0";
    topicReqForm.user_id = userId;
    topicReqForm.os = "android";
    topicReqForm.version = "JSKC";
    topicReqForm.app_name = "forum";
    topicReqForm.subversion = "";
    topicReqForm.version_code = MyApplication.versionCode + "";
    topicReqForm.app_version = MyApplication.versionName + "";
    topicReqForm.version_secret = "";
    topicReqForm.add_region_to_title = addRegionToTitle;
    topicReqForm.token = token;
    topicReqForm.dev_id = devId;
    topicReqForm.last_connect_date = "";
    topicReqForm.choose_loc = "TW";
    topicReqForm.action = "jskc_post_new";
    topicReqForm.password = password;
    topicReqForm.region = "";
    topicReqForm.pager = "";
    topicReqForm.topic_id = topicId;
    topicReqForm.content = content;
    topicReqForm.pic_list = picList;
    // startTime is sent as decimal text. SendPostTask sets a new value after each successful
    // reply.
    topicReqForm.timestamp = "" + startTime;

    String jsonString = null;
    try {
        jsonString = objectMapper.writeValueAsString(topicReqForm);
    } catch (Exception e) {
        Logger.logException("_send json_form error", e);
    }
    if (jsonString == null) {
        return null;
    }

    String resJson = null;
    try {
        resJson = requester.postForm(finalUrl, language, jsonString);
    } catch (Exception e) {
        Logger.logException("_send syncForumPost error", e);
    }

    if (StringUtils.isBlank(resJson)) {
        return null;
    }

    Topic_PostNewLayout mNewResp = null;
    try {
        mNewResp = objectMapper.readValue(resJson, Topic_PostNewLayout.class);
    } catch (Exception e) {
        Logger.logException("_send Topic_PostNewLayout error", e);
    }

    if (mNewResp == null) {
        return null;
    }

    return mNewResp;
}
}
