/*
 * Shows one user's forum topics in a paged list, using a user id and nickname taken from the
 * launching intent. RefreshTopicsTask fetches page 0 and replaces the adapter's data.
 * LoadMoreTopicsTask, started from the adapter's bottom callback, fetches the next page and merges
 * it. The two tasks share the isLoading flag, and both call fetchTopicPage, which returns null on
 * any failure. After each task, updateViewState picks between the list and an empty panel by
 * adapter row count, and an item returned from the detail screen is written back into its row.
 */
package hk.dorvira.forum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.json.forum.req.TopicReqForm;
import hk.braderix.m6.json.forum.resp.TopicItem;
import hk.braderix.m6.json.forum.resp.Topic_TopicListLayout;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.JsonUtils;
import hk.braderix.m6.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.forum.adapter.TopicViewHolder;
import app.forum.adapter.UserTopicListAdapter;
import app.forum.adapter.ViewHolderCallback;
import app.support.OkHttpRequester;
import app.support.ServerConfig;

public class UserTopicActivity extends BaseActivity
{
    /**
     * Id of the user whose topics are listed; read from the intent extra target_user_id, sent as
     * the request's target_user_id, and checked with isBlockedUser before fetches and item
     * updates.
     */
    private String targetUserId;
    private RecyclerView topicList;
    /**
     * Wraps the topic list; after each state change only one of this and emptyRefreshLayout is
     * visible, chosen by whether the adapter has rows.
     */
    private SwipeRefreshLayout topicRefreshLayout;
    private SwipeRefreshLayout emptyRefreshLayout;
    private LinearLayout emptyStateLayout;
    private TextView emptyMessageView;
    /**
     * Spinner inside the empty panel, shown in place of emptyStateLayout while a refresh runs with
     * no rows.
     */
    private ProgressBar loadingBar;
    private RecyclerView.LayoutManager layoutManager;
    private Toolbar toolbar;
    private TextView nickNameView;
    private FloatingActionButton scrollToTopButton;
    private UserTopicListAdapter adapter;
    /**
     * Shared by both task types: set in doInBackground on a worker thread and cleared in
     * onPostExecute, so a task that starts while it is set cancels itself instead of fetching.
     */
    private boolean isLoading;

    /**
     * Used to write the request form and to read both the page response and the topic item
     * returned from the detail screen.
     */
    private ObjectMapper jsonMapper = JsonUtils.getMapper();

    public UserTopicActivity()
    {
        super(true);
    }

    /**
     * get forum topic page
     *
     * @param httpClient request client
     * @param pageIndex page to load
     * @return Topic_TopicListLayout, or null on failure
     */
    private Topic_TopicListLayout fetchTopicPage(OkHttpRequester httpClient, int pageIndex)
    {
        // Every page request posts to this one endpoint; the form's action and pager fields select
        // the user's topic list and the page.
        String url = "https://" + ServerConfig.getHost(getApplicationContext()) + "/hkm6/forum/TOPIC";

        String fcmToken = DBStoreUtils.INSTANCE.getFcmToken(getApplicationContext());
        String devId = DBStoreUtils.INSTANCE.getDevId(getApplicationContext());

        // Language follows the app-wide flag, zh-TW when isTraditionalChinese is set and zh-CN
        // otherwise, and is sent both in the form and as an argument to postForm.
        String lang;
        if(!MyApplication.isTraditionalChinese) {
            lang = "zh-CN";
        }
        else {
            lang = "zh-TW";
        }

        TopicReqForm params = new TopicReqForm();
        params.lang = lang;
        params.country_code = "TW";
        params.install_id = "0";
        // The viewer's own id, distinct from target_user_id below, which names the user whose
        // topics are requested.
        params.user_id = this.getLoggedInUserId();
        params.os = "android";
        params.version = "JSKC";
        params.app_name = "forum";
        params.subversion = "";
        params.version_code = MyApplication.versionCode + "";
        params.app_version = MyApplication.versionName + "";
        params.version_secret = "";
        params.token = fcmToken;
        params.dev_id = devId;
        params.last_connect_date = "";
        params.choose_loc = "TW";
        params.action = "user_topic_list";
        params.region = "";
        // Zero-based page number as a string: a refresh sends 0, and load-more sends the topic
        // count divided by the page size.
        params.pager = pageIndex + "";
        params.target_user_id = this.targetUserId;

        // Each of the three stages (serialize, post, parse) logs its exception and yields null
        // instead of throwing, so callers only need to test the result for null.
        String jsonText = null;
        try {
            jsonText = jsonMapper.writeValueAsString(params);
        }
        catch(Exception e) {
            Logger.logException("retrieve json_form error", e);
        }
        if(jsonText == null) {
            return null;
        }

        String responseText = null;
        try {
            // Blocks the calling thread; both callers reach this from doInBackground, so the post
            // stays off the UI thread.
            responseText = httpClient.postForm(url, lang, jsonText);
        }
        catch(Exception e) {
            Logger.logException("retrieve syncForumPost error", e);
        }
        // An empty or whitespace-only reply counts as a failure, the same as an exception.
        if(StringUtils.isBlank(responseText)) {
            return null;
        }

        Topic_TopicListLayout layout = null;
        try {
            layout = jsonMapper.readValue(responseText, Topic_TopicListLayout.class);
        }
        catch(Exception e) {
            Logger.logException("retrieve Topic_TopicListLayout error", e);
        }
        if(layout == null) {
            return null;
        }

        return layout;
    }

    /**
     * Ends both pull-to-refresh spinners and picks the visible panel from the adapter's row count;
     * both tasks call it in onPostExecute after the adapter has been updated.
     */
    private void updateViewState()
    {
        topicRefreshLayout.setRefreshing(false);
        emptyRefreshLayout.setRefreshing(false);

        if(adapter.getItemCount() == 0) {
            // EmptyStateLayout
            topicRefreshLayout.setVisibility(View.GONE);
            emptyRefreshLayout.setVisibility(View.VISIBLE);
            emptyStateLayout.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);

            // A blocked user's refresh installs an empty list without a network call, so this
            // branch shows a block-specific message instead of the plain empty text.
            if(isBlockedUser(this.targetUserId)) {
                emptyMessageView.setText(R.string.block_user_empty_topic_title);
            }
            else {
                emptyMessageView.setText(R.string.empty_state_title);
            }
        }
        else {
            topicRefreshLayout.setVisibility(View.VISIBLE);
            emptyRefreshLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only the refresh layout that will be visible gets its spinner turned on. With no rows the
     * empty layout shows the loading bar instead of the empty message.
     */
    private void showLoadingState()
    {
        if(adapter.getItemCount() == 0) {
            // EmptyStateLayout
            topicRefreshLayout.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
            emptyStateLayout.setVisibility(View.GONE);
            emptyRefreshLayout.setVisibility(View.VISIBLE);

            topicRefreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(true);
        }
        else {
            topicRefreshLayout.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
            emptyStateLayout.setVisibility(View.GONE);
            emptyRefreshLayout.setVisibility(View.GONE);

            topicRefreshLayout.setRefreshing(true);
            emptyRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Reloads the first page and replaces the adapter's data, or for a blocked user installs an
     * empty list locally without a request; started by refreshTopics and by either pull-to-refresh
     * layout.
     */
    private class RefreshTopicsTask extends AsyncTask<Void, Void, Boolean>
    {
        private OkHttpRequester httpClient;
        private Topic_TopicListLayout result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the background step, so the spinner shows even when the
            // task then cancels itself as busy.
            showLoadingState();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Logger.printDebug("doInBackground", "start connect url");

            if(isLoading) {
                // Busy: cancelled, so the running fetch alone ends the spinners and clears the flag.
                cancel(false);
                return false;
            }
            isLoading = true;

            if(!isBlockedUser(targetUserId)) {
                httpClient = new OkHttpRequester();
                result = fetchTopicPage(httpClient, 0);
            }
            else {
                // Synthetic layout with status "x" and an empty topic_list; onPostExecute accepts
                // "x" like a success, so the list is cleared and the block message is shown.
                result = new Topic_TopicListLayout();
                result.status_code = "x";
                result.topic_list = new ArrayList<>();
            }

            // The returned flag only mirrors whether result was set; onPostExecute decides from
            // result itself.
            if(result == null) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Three outcomes: status "0" or "x" replaces the whole list; any other status keeps
            // the list and shows the server's status_msg; a null result shows the generic
            // connection error.
            if(result != null) {
                if("0".equals(result.status_code)) {
                    adapter.setTopicListLayout(result);
                    adapter.notifyDataSetChanged();
                }
                else if("x".equals(result.status_code)) {
                    adapter.setTopicListLayout(result);
                    adapter.notifyDataSetChanged();
                }
                else {
                    showLongSnacker(result.status_msg);
                }
            }
            else {
                showLongSnacker(getString(R.string.general_connect_error_message));
            }

            // Runs for each outcome here, so the spinners started by showLoadingState stop.
            updateViewState();

            // Cleared only after the views are settled, so a task that checks the flag before this
            // line cancels itself.
            isLoading = false;

            super.onPostExecute(success);
        }
    }

    /**
     * Fetches the page after the topics already held and appends it, switching the footer row's
     * retry, progress and no-more views held by viewHolder.
     */
    private class LoadMoreTopicsTask extends AsyncTask<Void, Void, Boolean>
    {
        private OkHttpRequester httpClient;
        private Topic_TopicListLayout result;
        private TopicViewHolder viewHolder;

        public LoadMoreTopicsTask(TopicViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The footer shows only its progress view while the next page loads.
            viewHolder.retryView.setVisibility(View.GONE);
            viewHolder.progressView.setVisibility(View.VISIBLE);
            viewHolder.noMoreView.setVisibility(View.GONE);
            viewHolder.containerView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Logger.printDebug("doInBackground", "start connect url");

            if(isLoading) {
                // Busy: cancelled, so the running fetch alone ends the spinners and clears the flag.
                cancel(false);
                return false;
            }
            isLoading = true;

            httpClient = new OkHttpRequester();
            // Integer division gives the next page: with 40 topics and a page size of 20 it
            // requests page 2, the third page. If the page size or topic count is zero, no request
            // is made, result stays null, and the footer offers a retry.
            int totalCount = adapter.getTopicCount();
            int pageSize = adapter.getPageSize();
            if(pageSize > 0 && totalCount > 0) {
                int pageIndex = totalCount / pageSize;
                result = fetchTopicPage(httpClient, pageIndex);
            }

            if(result == null) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Only status "0" merges; any other status, or a null result, shows no snackbar, only
            // the retry view in the footer.
            if(result != null && "0".equals(result.status_code)) {
                // mergeTopics returns the row position where the changed range starts, and the
                // range runs to the current item count: a return of 20 with 41 rows now notifies
                // 21 rows from position 20.
                int previousLen = adapter.mergeTopics(result);
                adapter.notifyItemRangeChanged(previousLen, adapter.getItemCount() - previousLen);
            }
            else {
                viewHolder.retryView.setVisibility(View.VISIBLE);
                viewHolder.progressView.setVisibility(View.GONE);
                viewHolder.noMoreView.setVisibility(View.GONE);
                viewHolder.containerView.setVisibility(View.VISIBLE);

                // Retry starts a new LoadMoreTopicsTask with this same footer holder.
                viewHolder.retryView.setOnClickListener(new View.OnClickListener() { //reload bottom item
                    @Override
                    public void onClick(View v) {
                        loadMoreTopics(viewHolder);
                    }
                });
            }

            // Also stops the pull-to-refresh spinners and reselects the panel, as after a refresh.
            updateViewState();

            isLoading = false;

            super.onPostExecute(success);
        }
    }

    /**
     * Reads the target user id and nickname from the intent, wires the toolbar, nickname link,
     * scroll-to-top button, list adapter and both refresh layouts, then starts the first refresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_user_topic);

        initAdView();

        Intent intent = getIntent();

        targetUserId = intent.getStringExtra("target_user_id");
        String nickName = intent.getStringExtra("nick_name");

        //begin-. View Init
        snackerView = findViewById(R.id.activity_user_topic_layout);
        toolbar = (Toolbar) findViewById(R.id.activity_user_topic_toolbar);
        nickNameView = (TextView) findViewById(R.id.activity_user_topic_nickname);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        LinearLayout emptyLayoutView = (LinearLayout) findViewById(R.id.topic_loading_layout);
        loadingBar = (ProgressBar) emptyLayoutView.findViewById(R.id.spinner_loading);
        emptyStateLayout = (LinearLayout) emptyLayoutView.findViewById(R.id.empty_state_layout);
        emptyMessageView = (TextView) emptyLayoutView.findViewById(R.id.empty_state_message);

        // ORs in the underline flag so the existing paint flags are kept.
        nickNameView.setPaintFlags(nickNameView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        nickNameView.setText(nickName);

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.arrow_left));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The nickname opens the target user's info screen, passing the id as user_id.
        nickNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> extras = new HashMap<String, String>();
                extras.put("user_id", targetUserId);
                startActivityWithExtras(UserInfoActivity.class, extras, false);
            }
        });

        //scroll to top button setting
        scrollToTopButton = (FloatingActionButton) findViewById(R.id.topic_list_scroll_top_button);
        scrollToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topicList.scrollToPosition(0);
            }
        });

        topicList = (RecyclerView) findViewById(R.id.topic_list);
        topicList.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(this);
        topicList.setLayoutManager(layoutManager);
        adapter = new UserTopicListAdapter(this);
        // The adapter hands over its bottom holder when the last row is reached; that holder must
        // be a TopicViewHolder, because loadMoreTopics casts it.
        adapter.setOnBottomReachListener(new ViewHolderCallback() {
            @Override
            public void onViewHolderReady(RecyclerView.ViewHolder viewHolder) {
                Logger.logDebug("onBottomReach");

                loadMoreTopics(viewHolder);
            }
        });
        topicList.setAdapter(adapter);

        // Both refresh layouts must be assigned before the final refreshTopics call, because
        // execute() runs onPreExecute, and with it showLoadingState, at once on this thread.
        topicRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.topic_list_refresh_layout);
        emptyRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.empty_refresh_layout);

        // One listener serves both layouts, so pulling either the list or the empty panel starts a
        // full refresh.
        SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new RefreshTopicsTask().execute();
            }
        };

        topicRefreshLayout.setOnRefreshListener(refreshListener);
        emptyRefreshLayout.setOnRefreshListener(refreshListener);
        //-end. View Init

        refreshTopics();
    }

    /**
     * Reloads on resume only while the target user is blocked; onResume also follows onCreate, so
     * a blocked user gets a second refresh task at launch.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(isBlockedUser(targetUserId)) {
            refreshTopics();
        }
    }

    /**
     * Casts the holder passed from the adapter's bottom callback or the retry click; a holder of
     * any other type throws ClassCastException.
     */
    private void loadMoreTopics(RecyclerView.ViewHolder viewHolder)
    {
        new LoadMoreTopicsTask((TopicViewHolder)viewHolder).execute();
    }

    /**
     * Uses the clicked view's tag as the extras map for the detail screen; request code 9529 is
     * the one onActivityResult matches when applying the returned item.
     */
    public void topicClick(View clickView)
    {
        HashMap<String, String> extras = (HashMap)clickView.getTag();
        openActivityForResultWithExtras(TopicDetailActivity.class, 9529, extras, false);
    }

    public void refreshTopics()
    {
        Logger.logDebug("initRefresh");

        new RefreshTopicsTask().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for request 9529 is applied, and never for a blocked user, whose list
        // stays empty.
        if(resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case 9529:
                    if(!isBlockedUser(targetUserId)) {
                        applyUpdatedTopicItem(data);
                    }
                    break;
            }
        }
    }

    /**
     * Replaces one row with the item the detail screen returned, read from the string extras
     * position and topic_item_json. If either extra is missing, nothing changes; a bad number or
     * bad JSON is logged and updateTopic is not called.
     */
    private void applyUpdatedTopicItem(Intent data)
    {
        String topicItemJson = data.getStringExtra("topic_item_json");
        String positionText = data.getStringExtra("position");
        if(topicItemJson == null || positionText == null) {
            return;
        }

        try {
            int position = Integer.parseInt(positionText);
            TopicItem topicItem = jsonMapper.readValue(topicItemJson, TopicItem.class);

            adapter.updateTopic(position, topicItem);
        }
        catch(Exception e) {
            Logger.logErrorWithSource("update topic item error", e, this);
        }
    }

}
