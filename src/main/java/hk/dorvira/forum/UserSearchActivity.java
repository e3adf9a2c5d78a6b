/*
 * Searches forum users by nickname and shows the matches in a paged list. The search button hides
 * the keyboard and runs SearchUsersTask, which reads the query, posts page 0 behind a progress
 * dialog and, on a non-empty result, replaces the adapter rows and records the query in
 * shownQuery. Reaching the list bottom runs LoadMoreSearchTask, which asks for the next page of
 * shownQuery and appends it. Both tasks share the loading flag so that only one fetch runs at a
 * time, and both go through fetchUsers, which returns null on any failure.
 */
package hk.dorvira.forum;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.json.forum.req.UserReqForm;
import hk.braderix.m6.json.forum.resp.User_UserListLayout;
import hk.braderix.m6.utils.CollectionUtils;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.JsonUtils;
import hk.braderix.m6.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.forum.adapter.UserListAdapter;
import app.forum.adapter.UserViewHolder;
import app.forum.adapter.ViewHolderCallback;
import app.support.DialogUtils;
import app.support.OkHttpRequester;
import app.support.ServerConfig;

public class UserSearchActivity extends BaseActivity {

    private Toolbar toolbar;
    private InputMethodManager inputMethodManager;
    private FloatingActionButton fab;
    private LinearLayout emptyView;
    private SearchView searchView;
    private Button searchButton;

    private RecyclerView recyclerView;
    private UserListAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    private ObjectMapper mapper;
    /**
     * Set on the background thread by either task and cleared in its onPostExecute; a task that
     * finds it true cancels itself without fetching.
     */
    private boolean loading;
    // The query whose results the list shows; a further page is asked for it, not for edited text.
    private String shownQuery;

    public UserSearchActivity() {
        super(false);

        mapper = JsonUtils.getMapper();
    }

    /**
     * Appends the next page of the last query that returned rows; holder is the footer holder from
     * the adapter's bottom listener and shows progress and retry state.
     */
    private class LoadMoreSearchTask extends AsyncTask<Void, Void, Boolean> {
        private OkHttpRequester client;
        private User_UserListLayout result;
        private String query;

        private UserViewHolder holder;

        public LoadMoreSearchTask(UserViewHolder holder) {
            this.holder = holder;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            holder.loadMoreButton.setVisibility(View.GONE);
            holder.loadingProgress.setVisibility(View.VISIBLE);
            holder.loadMoreText.setVisibility(View.GONE);
            holder.footerLayout.setVisibility(View.VISIBLE);

            // Copied on the main thread before the background work, so a search finishing
            // meanwhile cannot change the query this page is asked for.
            query = shownQuery;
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

            // The next page index is loaded rows divided by page size: 60 rows with a page size of
            // 20 ask for page 3.
            if (countPerRequest > 0 && totalCount > 0) {
                // next page index derived from the number of items already loaded
                int currentPage = totalCount / countPerRequest;
                result = fetchUsers(client, query, currentPage);
            }

            // If either count is zero no request is sent, result stays null, and the footer offers
            // the retry button.
            if (result == null) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            if (result != null) {
                if ("0".equals(result.status_code)) {
                    // appendUsers gives the index of the first appended row; with start 40 and 60
                    // rows afterwards, 20 rows from index 40 are refreshed.
                    int start = adapter.appendUsers(result);
                    int count = adapter.getItemCount();

                    adapter.notifyItemRangeChanged(start, count - start);

                } else {
                    // A non-"0" status shows no message; the footer returns to its button, which
                    // starts another LoadMoreSearchTask on the same holder.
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

            // Unlike the initial search, this leaves the empty view and the list visibility as
            // they were.
            loading = false;
            super.onPostExecute(isSuccess);
        }
    }

    /**
     * Runs a new search from page 0 behind a progress dialog and replaces the rows when it finds
     * matches.
     */
    private class SearchUsersTask extends AsyncTask<Void, Void, Boolean> {
        private OkHttpRequester client;
        private ProgressDialog progressDialog;
        private User_UserListLayout result;
        private String query;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = DialogUtils.showProgressDialog(
                    UserSearchActivity.this,
                    getString(R.string.message_searching_user),
                    true
            );
            // Cancelling the dialog cancels the requester only once doInBackground has created it;
            // before that client is null and nothing is stopped.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (client != null) {
                        client.cancel();
                    }
                }
            });

            // The query is read on the main thread from the SearchView; blank text is still sent
            // as is.
            query = searchView.getQuery().toString();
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
            // Each new search starts at page 0, whatever was loaded for the previous query.
            result = fetchUsers(client, query, 0);

            return (result != null);
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);

            // The progress dialog is closed before any result or error dialog opens.
            if (progressDialog != null)
                progressDialog.dismiss();

            if (result != null) {
                if ("0".equals(result.status_code)) {
                    // With no matches the empty view replaces the list, while the adapter keeps
                    // its old rows and shownQuery keeps the older query.
                    if (CollectionUtils.isListEmpty(result.user_list)) {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);

                    } else {
                        emptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        adapter.setUserListLayout(result);
                        // shownQuery changes only here, so later pages continue the last search
                        // that returned rows rather than any text typed since.
                        shownQuery = query;
                        adapter.notifyDataSetChanged();
                        // The new rows replace the old ones, so the list jumps back to the top.
                        recyclerView.scrollToPosition(0);
                    }

                } else {
                    // A non-"0" status hides the list and shows the server's status_msg in a
                    // dialog.
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);

                    DialogUtils.showMessageDialog(UserSearchActivity.this, "", result.status_msg, null, null);
                }

            } else {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);

                DialogUtils.showMessageDialog(UserSearchActivity.this, "", getString(R.string.connect_error), null, null);
            }

            // Cleared on every path through onPostExecute; a task that cancelled itself goes to
            // onCancelled instead and leaves the flag alone.
            loading = false;
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute when doInBackground cancelled the task because another
            // fetch was running; it only closes this task's dialog.
            progressDialog.dismiss();
        }
    }

    /**
     * Builds a UserReqForm with the fixed "find_user" action, the given nickname and page, posts
     * it as JSON and parses the reply; it returns null if serialization fails, the reply is blank
     * or the post throws, or parsing fails. It blocks on the network and is called only from
     * doInBackground.
     */
    private User_UserListLayout fetchUsers(OkHttpRequester client, String nick_name, int currentPage) {
        String post_url = "https://" + ServerConfig.getHost(getApplicationContext()) + "/hkm6/forum/USER";
        String fcm_token = DBStoreUtils.INSTANCE.getFcmToken(getApplicationContext());
        String dev_id = DBStoreUtils.INSTANCE.getDevId(getApplicationContext());
        String locale_lang = MyApplication.isTraditionalChinese ? "zh-TW" : "zh-CN";

        UserReqForm jreq = new UserReqForm();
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
        jreq.action = "find_user";
        jreq.nick_name = nick_name;
        // The page goes as a string, "0" for the first page of a search.
        jreq.pager = "" + currentPage;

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

        // A post that threw leaves json_result null, and isBlank treats that as blank.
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

    private void loadMore(RecyclerView.ViewHolder holder) {
        new LoadMoreSearchTask((UserViewHolder) holder).execute();
    }

    /**
     * The keyboard is hidden before the task's progress dialog appears.
     */
    private void startSearch() {
        inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        new SearchUsersTask().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_search);
        initAdView();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        searchView = findViewById(R.id.search_user);
        searchButton = findViewById(R.id.search_button);

        emptyView = findViewById(R.id.search_layout_empty);
        // The empty view and its loading bar start hidden; searching shows a dialog instead of
        // this bar.
        ProgressBar loadingBar = emptyView.findViewById(R.id.loading_bar);
        emptyView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);

        recyclerView = findViewById(R.id.search_user_list);
        fab = findViewById(R.id.fab_top);

        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new UserListAdapter(this);
        // Each time the adapter reports the bottom, another LoadMoreSearchTask starts, which gives
        // up at once if a fetch is still running.
        adapter.setOnBottomReachListener(new ViewHolderCallback() {
            @Override
            public void onViewHolderReady(RecyclerView.ViewHolder viewHolder) {
                Logger.logDebug("onBottomReach");
                loadMore(viewHolder);
            }
        });
        recyclerView.setAdapter(adapter);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.scrollToPosition(0);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });
    }

    /**
     * The view's tag must be a map with "user_id" and "nick_name"; they are passed to
     * UserTopicActivity as target_user_id and nick_name, and a view with no tag throws when
     * userMap is read.
     */
    public void userClick(View view) {
        Map<String, String> userMap = (Map<String, String>) view.getTag();

        Map<String, String> params = new HashMap<String, String>();
        params.put("target_user_id", userMap.get("user_id"));
        params.put("nick_name", userMap.get("nick_name"));

        startActivityWithExtras(UserTopicActivity.class, params, true);
    }

}
