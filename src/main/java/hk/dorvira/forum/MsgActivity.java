/*
 * Shows one group of the logged-in user's stored forum push messages, chosen by the key passed in
 * the intent, and lets the user open or delete them. onCreate reads the user's whole message map
 * from DBStoreUtils and takes the list stored under that key. updateView then hands that list and
 * the edit flag to the adapter and switches between the list, the empty view and the edit panel.
 * Opening a message marks it read and saves the whole map. Deleting writes the adapter's remaining
 * list back under the key, saves the map and reloads it.
 */
package hk.dorvira.forum;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;

import app.forum.adapter.MsgListAdapter;
import app.support.DialogUtils;

import hk.braderix.m6.obj.PushMsgObj;
import hk.braderix.m6.utils.CollectionUtils;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgActivity extends BaseActivity {

    private String title;
    private String key;
    private String userId;
    /**
     * Toggled by the edit menu item; while true the adapter is put in select mode and the edit
     * panel is shown.
     */
    private boolean editMode;
    /**
     * The list stored under key in storedMessages, or null when logged out or when the stored map
     * is empty; it is the same list object the map holds.
     */
    private List messages;
    /**
     * All of the user's message groups keyed by group; the whole map is passed to saveForumMsgUser
     * on every save, not only the current group.
     */
    private Map storedMessages;
    /**
     * Null until onCreateOptionsMenu runs, so updateView must check it before setting the title.
     */
    private MenuItem editMenuItem;

    private Toolbar toolbar;
    private TextView titleView;
    private RecyclerView recyclerView;
    private MsgListAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private LinearLayout emptyView;
    private LinearLayout editPanel;
    private Button selectAllButton;
    private Button deleteButton;
    private ObjectMapper objectMapper = JsonUtils.getMapper();

    public MsgActivity() {
        super(true);
    }

    // Stores the messages the adapter still holds, then reloads them from the store.
    private void syncMessages() {
        // storedMessages is only loaded when logged in, so nothing is saved or reloaded for a
        // logged-out user.
        if (isLoggedIn()) {
            List uncheckedMessages = adapter.getUncheckedMessages();
            storedMessages.put(key, uncheckedMessages);
            DBStoreUtils.INSTANCE.saveForumMsgUser(getApplicationContext(), getLoggedInUserId(), storedMessages);
            // After the reload, storedMessages and messages point at the freshly read objects, so
            // openMessage edits the same data that was just saved.
            storedMessages = DBStoreUtils.INSTANCE.getForumMsgUser(getApplicationContext(), getLoggedInUserId());
            // If the reloaded map is empty, messages keeps its previous list.
            if (!CollectionUtils.isMapEmpty(storedMessages)) {
                messages = (List) storedMessages.get(key);
            }
            updateView();
        }

    }

    /**
     * The dialog appears only when logged in and both the list and the map hold data; OK runs
     * syncMessages, while Cancel and dismissing change nothing.
     */
    public void confirmDeleteSelected() {
        if (isLoggedIn() && !CollectionUtils.isListEmpty(messages) && !CollectionUtils.isMapEmpty(storedMessages)) {
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                    syncMessages();
                }
            };
            DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                }
            };
            DialogUtils.showConfirmDialog(this, getString(R.string.delete_messages_title), getString(R.string.delete_messages_confirm), getString(R.string.ok), getString(R.string.cancel), positiveListener, negativeListener, cancelListener);
        }
    }

    public void openMessage(int i) {
        PushMsgObj obj = (PushMsgObj) messages.get(i);
        // Sets is_new to "N"; obj sits inside the list held by storedMessages, so saving the map
        // on the next step persists the read flag.
        if (!"N".equals(obj.is_new)) {
            obj.is_new = "N";
        }
        DBStoreUtils.INSTANCE.saveForumMsgUser(getApplicationContext(), getLoggedInUserId(), storedMessages);
        // Redraws only this row so its read state shows without rebinding the whole list.
        adapter.notifyItemChanged(i);
        // The topic id goes to TopicDetailActivity as the topic_id extra.
        Map map = new HashMap();
        map.put("topic_id", obj.topic_id);
        startActivityWithExtras(TopicDetailActivity.class, map, false);
    }

    /**
     * Brings the screen in line with messages and editMode; it runs at the end of onCreate, after
     * a delete and on each edit toggle.
     */
    public void updateView() {
        // During onCreate the menu does not exist yet, so the title is first set on the next call
        // after the menu is created.
        if (editMenuItem != null) {
            if (editMode) {
                editMenuItem.setTitle(R.string.cancel_edit);
            } else {
                editMenuItem.setTitle(R.string.edit);
            }
        }
        adapter.setMessages(messages);
        adapter.setSelectMode(editMode);
        adapter.notifyDataSetChanged();
        // A null or empty list shows emptyView in place of the list, for example when logged out
        // or after every message is deleted.
        if (CollectionUtils.isListEmpty(messages)) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        if (editMode) {
            editPanel.setVisibility(View.VISIBLE);
        } else {
            editPanel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_msg);
        initAdView();
        editMode = false;
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        // key picks which list inside the stored map this screen shows; user_id is compared with
        // the logged-in user in onResume.
        key = intent.getStringExtra("key");
        userId = intent.getStringExtra("user_id");

        snackerView = findViewById(R.id.layout_msg_root);
        toolbar = (Toolbar) findViewById(R.id.msg_toolbar);
        titleView = (TextView) findViewById(R.id.msg_toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        editPanel = (LinearLayout) findViewById(R.id.layout_msg_edit_panel);
        selectAllButton = (Button) findViewById(R.id.btn_msg_select_all);
        deleteButton = (Button) findViewById(R.id.btn_msg_delete);
        emptyView = (LinearLayout) findViewById(R.id.layout_msg_empty);
        // The empty view's progress bar is hidden because the messages are read directly below
        // rather than fetched later.
        emptyView.findViewById(R.id.msg_progress_bar).setVisibility(View.GONE);
        titleView.setText(title);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // When logged out, storedMessages and messages stay null and the empty view is shown.
        if (isLoggedIn()) {
            storedMessages = DBStoreUtils.INSTANCE.getForumMsgUser(getApplicationContext(), getLoggedInUserId());
            if (!CollectionUtils.isMapEmpty(storedMessages)) {
                messages = (List) storedMessages.get(key);
            }
        }
        recyclerView = (RecyclerView) findViewById(R.id.msg_recycler_view);
        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MsgListAdapter(this);
        recyclerView.setAdapter(adapter);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.toggleAll();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDeleteSelected();
            }
        });
        // Runs before the options menu exists, so only the list, the empty view and the edit panel
        // are set here.
        updateView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_msg, menu);
        editMenuItem = menu.findItem(R.id.action_msg_edit);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_msg_edit) {
            // XOR with true flips the flag; false becomes true, which shows the edit panel and
            // puts rows in select mode.
            editMode ^= true;
            updateView();
        }
        // The base class result is returned for every item, the edit item included.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the screen when the logged-in user is no longer the user_id it was opened for,
        // for example after switching users on another screen.
        if (!userId.equals(getLoggedInUserId())) {
            onBackPressed();
        }
    }
}
