/*
 * Screen that lists the topics stored as blocked and lets the user unblock some of them. The
 * toolbar item with id action_search acts as an edit toggle. In edit mode, refreshView switches
 * that item's title, puts the adapter into selection mode and shows a bottom bar with a select-all
 * toggle and an unblock button. Unblocking asks for confirmation, then saves only the topics left
 * unchecked, reloads the list from storage and refreshes the blocked-topic ids in MyApplication.
 */
package hk.dorvira.forum;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;

import app.forum.adapter.BlockTopicAdapter;
import app.support.DialogUtils;
import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.utils.CollectionUtils;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.JsonUtils;

import java.util.List;

public class BlockTopicActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView titleView;
    private String title;

    private LinearLayout bottomBar;
    private Button selectAllButton, unblockButton;

    private ObjectMapper objectMapper = JsonUtils.getMapper();

    /**
     * Blocked topics as last read from DBStoreUtils; both the adapter contents and the choice of
     * list or empty view come from this.
     */
    private List blockedTopics;

    /**
     * True while the selection checkboxes and the bottom bar are shown.
     */
    private boolean editMode;
    /**
     * Null until onCreateOptionsMenu runs, which is why refreshView checks it before setting a
     * title.
     */
    private MenuItem editMenuItem;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private BlockTopicAdapter adapter;
    private LinearLayout emptyView;

    /**
     * Passes false so that BaseActivity neither loads nor reloads the user profile for this
     * screen.
     */
    public BlockTopicActivity() {
        super(false);
    }

    /**
     * Whatever getUncheckedTopics returns becomes the stored block list. The list is read back
     * from storage so the screen shows what was saved. The shared blocked-id list is also
     * refreshed so other screens see the change.
     */
    private void unblockSelectedTopics() {
        List topics = adapter.getUncheckedTopics();
        DBStoreUtils.INSTANCE.saveBlockTopics(getApplicationContext(), topics);

        blockedTopics = DBStoreUtils.INSTANCE.getBlockTopics(getApplicationContext());
        refreshView();

        MyApplication.topicBlockChanged = true;
        MyApplication.blockedTopicIds = MyApplication.getBlockedTopicIds(getApplicationContext());

    }

    /**
     * Does nothing when there are no blocked topics. Otherwise only the OK button leads to
     * unblockSelectedTopics, while cancel or dismissing the dialog leaves everything as it is.
     */
    public void confirmUnblockSelected() {

        if (CollectionUtils.isListEmpty(blockedTopics)) {
            return;
        }

        DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                unblockSelectedTopics();
            }
        };

        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

            }
        };


        DialogUtils.showConfirmDialog(this,
                getString(R.string.unblock),
                getString(R.string.confirm_unblock_all_topic),
                getString(R.string.ok),
                getString(R.string.cancel),
                confirm,
                cancel,
                cancelListener);
    }

    /**
     * Needs the adapter, list and bar views set up in onCreate, so it may only run after them.
     * When there are no topics, the empty view replaces the list.
     */
    public void refreshView() {

        if (editMenuItem != null) {
            if (editMode) {
                editMenuItem.setTitle(R.string.menu_cancel);
            } else {
                editMenuItem.setTitle(R.string.menu_edit);
            }

        }

        adapter.setTopics(blockedTopics);
        adapter.setSelectionMode(editMode);
        adapter.notifyDataSetChanged();


        if (CollectionUtils.isListEmpty(blockedTopics)) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        if(editMode) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_block_topic_collection);
        // initAdView comes after setContentView so it can find the ad container in this layout.
        initAdView();

        editMode = false;


        title = getIntent().getStringExtra("title");
        // Snackbars from BaseActivity attach to this root layout.
        snackerView = findViewById(R.id.layoutRoot);

        toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.title);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        
        bottomBar = (LinearLayout) findViewById(R.id.layout_button_bar);
        selectAllButton = (Button)findViewById(R.id.btn_clear);
        unblockButton = (Button)findViewById(R.id.btn_block_all);
        
        emptyView = (LinearLayout) findViewById(R.id.layout_empty);
        ProgressBar pb = (ProgressBar) emptyView.findViewById(R.id.progress_bar);
        // The empty view's spinner is hidden because the list is read synchronously, so an empty
        // screen means there are no blocked topics.
        pb.setVisibility(View.GONE);
        
        titleView.setText(title);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.back));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // Loaded before refreshView runs at the end of onCreate, so the first render shows the
        // stored data.
        blockedTopics = DBStoreUtils.INSTANCE.getBlockTopics(getApplicationContext());


        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        recyclerView.setHasFixedSize(false);

        // set a LinearLayoutManager with default orientation
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new BlockTopicAdapter(this);
        recyclerView.setAdapter(adapter);

        selectAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks or unchecks every row through the adapter; nothing is saved until
                // unblocking is confirmed.
                adapter.toggleAll();
            }
        });
        unblockButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmUnblockSelected();
            }
        });

        refreshView();
    }

    // Inflate the menu and keep its edit toggle item
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // This item serves as the edit toggle; refreshView changes its title whenever edit mode
        // changes.
        editMenuItem = menu.findItem(R.id.action_search);

        return true;
    }

    /**
     * Event Handling for Individual menu item selected Identify single menu
     * item by it's id
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Flips edit mode and redraws; all items, this one included, are then passed on to the
        // default handling.
        if (item.getItemId() == R.id.action_search) {
            editMode = !editMode;
            refreshView();
        }

        return super.onOptionsItemSelected(item);
    }

}
