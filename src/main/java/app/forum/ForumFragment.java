/*
 * Shows a paged topic list for the current region, fetching pages from the forum server with
 * AsyncTasks. A refresh runs TopicLoadTask, which fetches page 0 and replaces the adapter's list.
 * Reaching the bottom runs LoadMoreTask, which works out the next page from the adapter's count
 * and merges the result in. Both tasks share the loading flag: a task that finds it set cancels
 * itself. Two SwipeRefreshLayouts trade visibility, with the bottom one shown while the list is
 * empty and the top one shown once it has items.
 */
package app.forum;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.databind.ObjectMapper;

import app.forum.adapter.TopicViewHolder;
import app.forum.adapter.TopicListAdapter;
import app.forum.adapter.ViewHolderCallback;
import app.support.OkHttpRequester;
import app.support.ServerConfig;

import hk.braderix.m6.R;
import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.json.forum.req.TopicReqForm;
import hk.braderix.m6.json.forum.resp.TopicItem;
import hk.braderix.m6.json.forum.resp.Topic_TopicListLayout;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.JsonUtils;
import hk.braderix.m6.utils.Logger;
import hk.dorvira.forum.ForumActivity;

import org.apache.commons.lang3.StringUtils;

public class ForumFragment extends ForumBaseFragment {

    /**
     * Must be set before onCreateView, because refresh calls defaultRegion.equals and would throw
     * on null.
     */
    private String defaultRegion;
    /**
     * Sent as the request's region, and compared with defaultRegion to decide whether to
     * auto-load.
     */
    private String currentRegion;
    /**
     * Set in onCreateView. The tasks call loadNativeAd and showLongSnacker on it.
     */
    private ForumActivity activity;

    private SwipeRefreshLayout topRefresh;
    private SwipeRefreshLayout bottomRefresh;
    private ProgressBar progressBar;
    private LinearLayout footerLayout;
    private RecyclerView recyclerView;
    private TopicListAdapter adapter;

    private RecyclerView.LayoutManager layoutManager;

    private ObjectMapper jsonMapper;
    /**
     * Set and checked in doInBackground, cleared in onPostExecute. A task that finds it set
     * cancels itself instead of fetching.
     */
    private boolean loading;

    private View rootView;

    public ForumFragment() {

        Logger.logDebug("ForumFragment init");

        jsonMapper = JsonUtils.getMapper();
    }

    public void setDefaultRegion(String value) {
        defaultRegion = value;
    }

    public void setCurrentRegion(String value) {
        currentRegion = value;
    }

    public void refreshAdapter() {

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The view must already be created, otherwise adapter is null and this throws.
     */
    public void addTopic(int position, TopicItem topicItem) {

        adapter.updateTopic(position, topicItem);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.printDebug(null, "onCreateView " + rootView);

        // The host must be a ForumActivity, otherwise this cast throws.
        activity = (ForumActivity) getActivity();

        rootView = inflater.inflate(R.layout.fragment_forum_post, container, false);
        LinearLayout loadingLayout = rootView.findViewById(R.id.loadingLayout);

        // RecyclerView 設定
        progressBar = loadingLayout.findViewById(R.id.progressBar);
        footerLayout = loadingLayout.findViewById(R.id.footerLayout);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        topRefresh = rootView.findViewById(R.id.topSwipeContainer);
        bottomRefresh = rootView.findViewById(R.id.bottomSwipeContainer);

        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        // A new adapter is built on every view creation, so the list starts empty and the refresh
        // below can load it.
        adapter = new TopicListAdapter(activity);
        // 最後までスクロールしたら、追加読み込み
        adapter.setOnBottomReachListener(new ViewHolderCallback() {

            @Override
            public void onViewHolderReady(RecyclerView.ViewHolder viewHolder) {
                Logger.logDebug("onBottomReach");

                loadMore(viewHolder);
            }
        });

        recyclerView.setAdapter(adapter);

        // Either swipe gesture reloads page 0 and replaces the whole list.
        SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
              new TopicLoadTask().execute();
            }

        };

        topRefresh.setOnRefreshListener(refreshListener);
        bottomRefresh.setOnRefreshListener(refreshListener);

        // Loads only for the default region with an empty list. Other regions wait for
        // refreshEmpty or a swipe.
        refresh();
        return rootView;
    }

    public String getCurrentRegion() {
        return currentRegion;
    }

    /**
     * Example: with defaultRegion "A", a fragment whose currentRegion is "B" fetches nothing here.
     */
    public void refresh() {
        Logger.logDebug("refresh " + currentRegion + ", defaultRegion " + defaultRegion + ", "
                + adapter.getItemCount());

        if (defaultRegion.equals(currentRegion) && adapter.getItemCount() == 0) {

            new TopicLoadTask().execute();
        }
    }

    /**
     * Reloads only when the list is empty, whatever the region. It starts the spinner on whichever
     * swipe layout is visible.
     */
    public void refreshEmpty() {
        Logger.logDebug("refresh " + currentRegion + ", defaultRegion " + defaultRegion + ", "
                + adapter.getItemCount());

        if (adapter.getItemCount() == 0) {
            if (topRefresh.getVisibility() == View.VISIBLE) {
                bottomRefresh.setVisibility(View.GONE);
                topRefresh.setRefreshing(true);
            } else {
                topRefresh.setVisibility(View.GONE);
                bottomRefresh.setVisibility(View.VISIBLE);
                bottomRefresh.setRefreshing(true);
            }

            new TopicLoadTask().execute();
        }
    }

    /**
     * Always reloads page 0. Both branches start the spinner on the visible swipe layout and then
     * fetch.
     */
    public void refreshAfterPost() {
        Logger.logDebug("refreshAfterNewTopic " + currentRegion + ", defaultRegion " + defaultRegion + ", "
                + adapter.getItemCount());

        if (adapter.getItemCount() == 0) {
            if (topRefresh.getVisibility() == View.VISIBLE) {
                bottomRefresh.setVisibility(View.GONE);
                topRefresh.setRefreshing(true);
            } else {
                topRefresh.setVisibility(View.GONE);
                bottomRefresh.setVisibility(View.VISIBLE);
                bottomRefresh.setRefreshing(true);
            }

            new TopicLoadTask().execute();

        } else {
            if (topRefresh.getVisibility() == View.VISIBLE) {
                bottomRefresh.setVisibility(View.GONE);
                topRefresh.setRefreshing(true);
            } else {
                topRefresh.setVisibility(View.GONE);
                bottomRefresh.setVisibility(View.VISIBLE);
                bottomRefresh.setRefreshing(true);
            }

            new TopicLoadTask().execute();
        }
    }

    /**
     * The top layout is visible only while the list has items, so an empty list is never scrolled.
     */
    public void scrollToTop() {
        if (topRefresh.getVisibility() == View.VISIBLE) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Runs on the background thread. It returns null if serialisation, the POST, or parsing fails,
     * or if the body is blank. Each failure is logged and nothing is thrown.
     */
    private Topic_TopicListLayout fetchTopics(OkHttpRequester requester, int pager) {

        String serverHost = ServerConfig.getHost(getContext());
        String url = "https://" + serverHost + "/hkm6/forum/" + "TOPIC";

        String token = DBStoreUtils.INSTANCE.getFcmToken(getContext());
        String devId = DBStoreUtils.INSTANCE.getDevId(getContext());

        String lang;
        // The language is sent both in the form and as an argument to postForm.
        if (MyApplication.isTraditionalChinese == false) {
            lang = "zh-CN";
        } else {
            lang = "zh-TW";
        }

        TopicReqForm reqForm = new TopicReqForm();
        reqForm.lang = lang;
        reqForm.country_code = "TW";
        reqForm.install_id = "0";
        reqForm.user_id = getUserId();
        reqForm.os = "android";
        reqForm.version = "JSKC";
        reqForm.app_name = "forum";
        reqForm.subversion = "";
        reqForm.version_code  = "" + MyApplication.versionCode;
        reqForm.app_version = "" + MyApplication.versionName;
        reqForm.version_secret = "";
        reqForm.token = token;
        reqForm.dev_id = devId;
        reqForm.last_connect_date = "";
        reqForm.choose_loc = "TW";
        reqForm.action = "topic_list";
        reqForm.region = currentRegion;
        // Pages are counted from 0. TopicLoadTask always asks for 0.
        reqForm.pager = "" + pager;

        String json_form = null;
        try {
            json_form = jsonMapper.writeValueAsString(reqForm);
        } catch (Exception e) {
            Logger.logException("retrieve json_form error", e);
        }
        if (json_form == null) {
            return null;
        }

        String content = null;
        try {
            // A network exception leaves content null, and the blank check below turns that into a
            // null result.
            content = requester.postForm(url, lang, json_form);
        } catch (Exception e) {
            Logger.logException("retrieve syncForumPost error", e);
        }

        if (StringUtils.isBlank(content)) {
            return null;
        }

        Topic_TopicListLayout topicListLayout = null;
        try {
            topicListLayout = jsonMapper.readValue(content, Topic_TopicListLayout.class);

        } catch (Exception e) {
            Logger.logException("retrieve Topic_TopicListLayout error", e);
        }

        if (topicListLayout == null) {
            return null;
        }

        return topicListLayout;
    }

    /**
     * Replaces the list with page 0 and updates the server message or error snackbar.
     */
    private class TopicLoadTask extends AsyncTask<Void, Void, Boolean> {

        private OkHttpRequester connection;
        private Topic_TopicListLayout result;
        private int retryCount = 3;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            activity.loadNativeAd();

            // The spinners are set before the busy check in doInBackground, so even a task that
            // later cancels changes them here.
            showLoading();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Logger.printDebug("doInBackground", "start connect url");

            if (loading == true) {
                // Busy: cancelled, so the running fetch alone ends the spinners and clears the flag.
                cancel(false);
                return false;
            }
            loading = true;

            connection = new OkHttpRequester();
            // result stays null on any fetch failure, and onPostExecute reads that null.
            result = fetchTopics(connection, 0);

            if (result == null) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // Status "0" replaces the list, and any other status shows the server's message. A
            // null result shows the connection error only when items are already listed. On an
            // empty list, showContent shows the empty footer instead.
            if (result != null) {
                if ("0".equals(result.status_code)) {
                    adapter.setTopicListLayout(result);
                    adapter.notifyDataSetChanged();

                } else {
                    activity.showLongSnacker(result.status_msg);
                }
            } else {
                if (adapter.getItemCount() != 0) {
                    activity.showLongSnacker(activity.getString(R.string.forum_connect_error));
                }
            }

            showContent();

            // Cleared only after the UI update, so a new fetch cannot start while this one is
            // still applying its result.
            loading = false;

            super.onPostExecute(success);
        }
    }

    private void loadMore(RecyclerView.ViewHolder viewHolder) {

        new LoadMoreTask((TopicViewHolder) viewHolder).execute();
    }

    /**
     * Fetches the next page and appends it, using the footer view holder to show progress or a
     * retry button.
     */
    private class LoadMoreTask extends AsyncTask<Void, Void, Boolean> {

        private OkHttpRequester connection;
        private Topic_TopicListLayout result;
        private TopicViewHolder holder;

        public LoadMoreTask(TopicViewHolder holder) {

            this.holder = holder;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            activity.loadNativeAd();

            // Shows the progress indicator in the footer row while the page loads.
            holder.retryView.setVisibility(View.GONE);
            holder.progressView.setVisibility(View.VISIBLE);
            holder.noMoreView.setVisibility(View.GONE);
            holder.containerView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Logger.printDebug("doInBackground", "start connect url");

            if (loading == true) {
                // Busy: cancelled, so the running fetch alone ends the spinners and clears the flag.
                cancel(false);
                return false;
            }
            loading = true;

            connection = new OkHttpRequester();

            int totalItems = adapter.getValidTopicCount();
            int pageSize = adapter.getPageSize();

            int currentPage;

            // Example: 40 valid topics with a page size of 20 gives page 2, the third page. 45
            // topics also gives 2, because integer division drops the remainder. If either count
            // is 0, nothing is fetched and result stays null, so the retry button appears.
            if (pageSize > 0 && totalItems > 0) {
                currentPage = (totalItems / pageSize);

                result = fetchTopics(connection, currentPage);
            }

            if (result == null) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {

            if (result != null && "0".equals(result.status_code)) {

                // mergeTopics returns the count before merging. Example: 21 items before and 41
                // after notifies the range (21, 20).
                int oldItemCount = adapter.mergeTopics(result);
                adapter.notifyItemRangeChanged(oldItemCount, adapter.getItemCount() - oldItemCount);

            } else {
                // Runs on a failed fetch, a non-"0" status, or a skipped fetch, and swaps the
                // footer to a retry button.
                holder.retryView.setVisibility(View.VISIBLE);
                holder.progressView.setVisibility(View.GONE);
                holder.noMoreView.setVisibility(View.GONE);
                holder.containerView.setVisibility(View.VISIBLE);

                // A retry re-runs loadMore with the same holder, so the footer cycles back through
                // progress.
                holder.retryView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        loadMore(holder);
                    }
                });
            }

            showContent();

            loading = false;

            super.onPostExecute(success);
        }
    }

    /**
     * Stops both spinners. An empty list shows the bottom layout with the empty footer and no
     * progress bar. Otherwise the top layout holds the list.
     */
    private void showContent() {

        topRefresh.setRefreshing(false);
        bottomRefresh.setRefreshing(false);

        if (adapter.getItemCount() == 0) {

            topRefresh.setVisibility(View.GONE);
            bottomRefresh.setVisibility(View.VISIBLE);

            footerLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

        } else {
            topRefresh.setVisibility(View.VISIBLE);
            bottomRefresh.setVisibility(View.GONE);
        }
    }

    /**
     * An empty list shows the bottom layout with its progress bar and spinner. Otherwise the top
     * layout spins over the existing items.
     */
    private void showLoading() {

        if (adapter.getItemCount() == 0) {
            topRefresh.setVisibility(View.GONE);

            progressBar.setVisibility(View.VISIBLE);
            footerLayout.setVisibility(View.GONE);

            bottomRefresh.setVisibility(View.VISIBLE);

            topRefresh.setRefreshing(false);
            bottomRefresh.setRefreshing(true);

        } else {
            topRefresh.setVisibility(View.VISIBLE);

            progressBar.setVisibility(View.GONE);
            footerLayout.setVisibility(View.GONE);

            bottomRefresh.setVisibility(View.GONE);

            topRefresh.setRefreshing(true);
            bottomRefresh.setRefreshing(false);
        }
    }
}
