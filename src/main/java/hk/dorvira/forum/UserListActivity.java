/*
 * Shows a paged list of users fetched from the forum USER endpoint, with the list kind and target
 * user taken from the launching intent. onCreate wires the views and starts LoadUserListTask,
 * which posts page 0 and replaces the adapter's rows; reaching the list bottom runs
 * LoadMoreUsersTask, which asks for the next page and appends it. Both tasks build their request
 * through fetchUserList and share the loading flag, set on the background thread and cleared in
 * onPostExecute, so a second fetch gives up while one is running. Two SwipeRefreshLayouts take
 * turns, one around the list and one around the empty layout, and updateListVisibility picks
 * between them after each fetch.
 */
package hk.dorvira.forum;

import android.content.Intent;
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
import hk.braderix.m6.json.forum.resp.User_UserListLayout;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.JsonUtils;
import hk.braderix.m6.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.forum.adapter.UserListAdapter;
import app.forum.adapter.UserViewHolder;
import app.forum.adapter.ViewHolderCallback;
import app.support.OkHttpRequester;
import app.support.ServerConfig;

public class UserListActivity extends BaseActivity {

    /**
     * Sent as the request action; "get_fan" and "get_follow" also choose the toolbar title in
     * onCreate, and any other value leaves the title as laid out.
     */
    private String action;
    /**
     * Sent unchanged as target_user_id; it is null when the intent carries no such extra.
     */
    private String targetUserId;

    private Toolbar toolbar;
    private TextView titleView;
    private FloatingActionButton fab;

    private RecyclerView recyclerView;
    /**
     * refreshList wraps the list and refreshEmpty wraps the empty layout; both get the same
     * refresh listener, and after each fetch only one of them stays visible.
     */
    private SwipeRefreshLayout refreshList, refreshEmpty;
    private UserListAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    private ProgressBar loadingBar;
    private LinearLayout footerView;

    private ObjectMapper mapper;
    /**
     * Written by both task types on their background threads and cleared in onPostExecute; while
     * true, any newly started task cancels itself.
     */
    private boolean loading;

    public UserListActivity() {
        super(false);

        // One mapper serves both request serialization and response parsing in fetchUserList.
        mapper = JsonUtils.getMapper();
    }

    /**
     * Loads page 0 and replaces the adapter content; used for the first load and for every swipe
     * refresh.
     */
    private class LoadUserListTask extends AsyncTask<Void, Void, Boolean> {
        private OkHttpRequester client;
        private User_UserListLayout result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before the request, so the spinner shown depends on whether
            // rows are already present.
            showLoadingState();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Logger.printDebug("doInBackground", "start connect url");

            if (loading) {
                // Busy: cancelled, so the running fetch alone ends the spinners and clears the flag.
                cancel(false);
                return false;
            }

            loading = true;

            client = new OkHttpRequester();
            // Always page 0, so a refresh restarts from the first page instead of continuing from
            // the loaded rows.
            result = fetchUserList(client, 0);

            return (result != null);
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // Only status_code "0" replaces the rows; any other status shows the server's
            // status_msg and keeps the old rows, while a null result from a serialization, network
            // or parse failure shows the generic connect error.
            if (result != null) {
                if ("0".equals(result.status_code)) {
                    adapter.setUserListLayout(result);
                    adapter.notifyDataSetChanged();

                } else {
                    showLongSnacker(result.status_msg);
                }

            } else {
                showLongSnacker(getString(R.string.connect_error));
            }

            // Runs on every outcome, so both swipe spinners stop and the empty layout replaces the
            // list whenever the adapter has no rows.
            updateListVisibility();

            // Cleared only after the UI update; a task that cancelled itself never reaches here
            // and leaves the flag to the running one.
            loading = false;
            super.onPostExecute(isSuccess);
        }
    }

    /**
     * Appends the next page below the loaded rows; holder is the footer holder handed over by the
     * adapter's bottom listener, and its views show progress and retry state.
     */
    private class LoadMoreUsersTask extends AsyncTask<Void, Void, Boolean> {
        private OkHttpRequester client;
        private User_UserListLayout result;

        private UserViewHolder holder;

        public LoadMoreUsersTask(UserViewHolder holder) {
            this.holder = holder;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The footer swaps its button for a progress indicator while the request runs.
            holder.loadMoreButton.setVisibility(View.GONE);
            holder.loadingProgress.setVisibility(View.VISIBLE);
            holder.loadMoreText.setVisibility(View.GONE);
            holder.footerLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Logger.printDebug("doInBackground", "start connect url");

            if (loading) {
                // Busy: cancelled, so the running fetch alone ends the spinners and clears the flag.
                cancel(false);
                return false;
            }

            loading = true;

            client = new OkHttpRequester();

            int totalCount = adapter.getItemCount();
            int countPerRequest = adapter.getPageSize();

            // The next page index is loaded rows divided by page size: with 40 rows and a page
            // size of 20, page 2 is requested, after page 0 and 1 were loaded.
            if (countPerRequest > 0 && totalCount > 0) {
                // next page index derived from the number of items already loaded
                int currentPage = totalCount / countPerRequest;
                result = fetchUserList(client, currentPage);
            }

            // With either count zero no request is made, result stays null, and the footer falls
            // back to the retry button.
            if (result == null) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            if (result != null) {
                if ("0".equals(result.status_code)) {
                    // appendUsers returns the index of the first new row; with start 20 and 40
                    // rows afterwards, rows 20 to 39 are refreshed.
                    int start = adapter.appendUsers(result);
                    int count = adapter.getItemCount();

                    adapter.notifyItemRangeChanged(start, count - start);

                } else {
                    // On a non-"0" status no message is shown; the footer gets its button back,
                    // wired to start another LoadMoreUsersTask on the same holder.
                    holder.loadMoreButton.setVisibility(View.VISIBLE);
                    holder.loadingProgress.setVisibility(View.GONE);
                    holder.loadMoreText.setVisibility(View.GONE);
                    holder.footerLayout.setVisibility(View.VISIBLE);

                    holder.loadMoreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadMore(holder);
                        }
                    });
                }

            } else {
                // A null result takes the same retry path as a failed status.
                holder.loadMoreButton.setVisibility(View.VISIBLE);
                holder.loadingProgress.setVisibility(View.GONE);
                holder.loadMoreText.setVisibility(View.GONE);
                holder.footerLayout.setVisibility(View.VISIBLE);

                holder.loadMoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadMore(holder);
                    }
                });
            }

            // Also stops any swipe spinner left running and shows the empty layout if the adapter
            // still has no rows.
            updateListVisibility();

            loading = false;
            super.onPostExecute(isSuccess);
        }
    }

    /**
     * Builds a TopicReqForm from fixed values, device data, the action, page and target user,
     * posts it as JSON and parses the reply; it returns null if serialization fails, the reply is
     * blank or the post throws, or parsing fails. It blocks on the network, so only doInBackground
     * calls it.
     */
    private User_UserListLayout fetchUserList(OkHttpRequester client, int currentPage) {
        String post_url = "https://" + ServerConfig.getHost(getApplicationContext()) + "/hkm6/forum/USER";
        String fcm_token = DBStoreUtils.INSTANCE.getFcmToken(getApplicationContext());
        String dev_id = DBStoreUtils.INSTANCE.getDevId(getApplicationContext());
        // The language follows an app-wide flag and is sent both in the body and as an argument to
        // postForm.
        String locale_lang = MyApplication.isTraditionalChinese ? "zh-TW" : "zh-CN";

        TopicReqForm jreq = new TopicReqForm();
        jreq.lang = locale_lang;
        jreq.country_code = "TW";
        jreq.install_id = "0";
        jreq.user_id = "0";
        jreq.os = "android";
        jreq.version = "JSKC";
        jreq.subversion = "";
        jreq.version_code = "" + MyApplication.versionCode;
        jreq.app_version = "" + MyApplication.versionName;
        jreq.version_secret = "";
        jreq.token = fcm_token;
        jreq.dev_id = dev_id;
        jreq.last_connect_date = "";
        jreq.choose_loc = "TW";
        jreq.action = action;
        // The page goes as a string; the first page is "0".
        jreq.pager = "" + currentPage;
        jreq.target_user_id = targetUserId;

        String json_form = null;
        try {
            json_form = mapper.writeValueAsString(jreq);

        } catch (Exception e) {
            Logger.logException("retrieve json_form error", e);
        }

        if (json_form == null) {
            return null;
        }

        String json_result = null;
        try {
            json_result = client.postForm(post_url, locale_lang, json_form);

        } catch (Exception e) {
            Logger.logException("retrieve syncForumPost error", e);
        }

        // A post that threw leaves json_result null, which isBlank also treats as blank.
        if (StringUtils.isBlank(json_result)) {
            return null;
        }

        User_UserListLayout result = null;
        try {
            result = mapper.readValue(json_result, User_UserListLayout.class);

        } catch (Exception e) {
            Logger.logException("retrieve User_UserListLayout error", e);
        }
        if (result == null)
            return null;

        return result;
    }

    /**
     * With no rows it shows the empty layout with its footer and hides the loading bar; with rows
     * it shows the list and leaves the empty layout's children untouched, since their parent is
     * hidden.
     */
    private void updateListVisibility() {
        refreshList.setRefreshing(false);
        refreshEmpty.setRefreshing(false);

        if (adapter.getItemCount() == 0) {
            refreshList.setVisibility(View.GONE);
            refreshEmpty.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);

        } else {
            refreshList.setVisibility(View.VISIBLE);
            refreshEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the spinner where the user can see it: on the empty layout with its loading bar when
     * there are no rows, otherwise on the list.
     */
    private void showLoadingState() {
        if (adapter.getItemCount() == 0) {
            refreshList.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.GONE);
            refreshEmpty.setVisibility(View.VISIBLE);

            refreshList.setRefreshing(false);
            refreshEmpty.setRefreshing(true);

        } else {
            refreshList.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
            refreshEmpty.setVisibility(View.GONE);

            refreshList.setRefreshing(true);
            refreshEmpty.setRefreshing(false);
        }
    }

    /**
     * The cast requires the adapter to hand over a UserViewHolder; any other holder type throws
     * ClassCastException.
     */
    private void loadMore(RecyclerView.ViewHolder holder) {
        new LoadMoreUsersTask((UserViewHolder) holder).execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        initAdView();

        Intent intent = getIntent();
        // Read before the title is set and before initRefresh, because both the title and the
        // first request use them.
        action = intent.getStringExtra("action");
        targetUserId = intent.getStringExtra("target_user_id");

        // snackerView is assigned the coordinator layout before initRefresh starts the first task
        // that can show a snackbar.
        snackerView = findViewById(R.id.coordinator_layout);
        toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.page_title);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // loadingBar and footerView live inside the empty layout, so they are seen only while
        // refreshEmpty is visible.
        View emptyLayout = findViewById(R.id.active_layout_empty);
        loadingBar = emptyLayout.findViewById(R.id.loading_bar);
        footerView = emptyLayout.findViewById(R.id.footer_view);

        if ("get_fan".equals(action)) {
            titleView.setText(R.string.title_fan);
        } else if ("get_follow".equals(action)) {
            titleView.setText(R.string.title_follow);
        }

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        fab = findViewById(R.id.fab_top);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.scrollToPosition(0);
            }
        });

        recyclerView = findViewById(R.id.search_user_list);
        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new UserListAdapter(this);
        adapter.setOnBottomReachListener(new ViewHolderCallback() {
            @Override
            public void onViewHolderReady(RecyclerView.ViewHolder viewHolder) {
                Logger.logDebug("onBottomReach");
                loadMore(viewHolder);
            }
        });
        recyclerView.setAdapter(adapter);

        refreshList = findViewById(R.id.refresh_list);
        refreshEmpty = findViewById(R.id.refresh_empty);

        // One listener serves both layouts, so a swipe on either reloads from page 0.
        SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new LoadUserListTask().execute();
            }
        };
        refreshList.setOnRefreshListener(listener);
        refreshEmpty.setOnRefreshListener(listener);

        // The first load starts last because onPreExecute already touches the adapter and both
        // refresh layouts.
        initRefresh();
    }

    public void initRefresh() {
        Logger.logDebug("initRefresh");

        new LoadUserListTask().execute();
    }

    /**
     * The view's tag must be a map holding "user_id" and "nick_name"; those values become the
     * target_user_id and nick_name extras of UserTopicActivity, and a view with no tag makes
     * userMap null and throws.
     */
    public void userClick(View view) {
        Map<String, String> userMap = (Map<String, String>) view.getTag();

        Map<String, String> params = new HashMap<String, String>();
        params.put("target_user_id", userMap.get("user_id"));
        params.put("nick_name", userMap.get("nick_name"));

        startActivityWithExtras(UserTopicActivity.class, params, false);
    }

}
