/*
 * Lists the users blocked on this device and lets the user unblock some of them. The list is held
 * in blockedUsers, loaded from DBStoreUtils in onCreate. updateView pushes it and the editMode
 * flag into the adapter and decides whether the list, the empty view and the bottom bar are
 * visible. The Edit menu item flips editMode. In edit mode the bottom bar's buttons either toggle
 * all checks or, after a confirm dialog, keep only the unchecked users in the store and reload the
 * list from it.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;

import app.forum.adapter.BlockUserAdapter;
import app.support.DialogUtils;
import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.utils.CollectionUtils;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.JsonUtils;

import java.util.List;

public class BlockUserActivity extends BaseActivity {
    /**
     * True while rows are selectable; updateView uses it for the menu title, the adapter's
     * selection mode and the bottom bar.
     */
    private boolean editMode;
    private String title;

    private List blockedUsers;

    /**
     * Null until onCreateOptionsMenu runs, which can be after the first updateView call made from
     * onCreate.
     */
    private MenuItem editMenuItem;
    private Toolbar toolbar;
    private TextView titleView;
    private RecyclerView recyclerView;
    private BlockUserAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    private LinearLayout emptyView;
    private LinearLayout bottomBar;
    private Button selectAllButton;
    private Button deleteButton;

    private ObjectMapper objectMapper = JsonUtils.getMapper();

    public BlockUserActivity() {
        super(false);
    }

    /**
     * Unblocking works by saving back only the users left unchecked, which replaces the stored
     * list; reading it again keeps blockedUsers equal to what was saved. It then sets
     * MyApplication.userBlockChanged and rebuilds MyApplication.blockedUserIds from the store, so
     * the app-wide copies match the new list.
     */
    private void removeSelectedUsers() {
        List users = adapter.getUncheckedUsers();
        DBStoreUtils.INSTANCE.saveBlockUsers(getApplicationContext(), users);
        blockedUsers = DBStoreUtils.INSTANCE.getBlockUsers(getApplicationContext());
        updateView();
        MyApplication.userBlockChanged = true;
        MyApplication.blockedUserIds = MyApplication.getBlockedUserIds(getApplicationContext());
    }

    public void confirmRemoveUsers() {
        // When nothing is blocked there is nothing to unblock, so no dialog is shown.
        if(CollectionUtils.isListEmpty(blockedUsers)) {
            return;
        }
        DialogInterface.OnClickListener positiveBtnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                removeSelectedUsers();
            }
        };
        // Cancel and dismissing the dialog both do nothing, leaving the list and the store
        // unchanged.
        DialogInterface.OnClickListener negativeBtnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) { }
        };

        DialogUtils.showConfirmDialog(this,
                getString(R.string.unblock), getString(R.string.unblock_confirm),
                getString(R.string.yes), getString(R.string.cancel),
                positiveBtnListener, negativeBtnListener, cancelListener);
    }

    public void updateView() {
        // This guard is needed because onCreate calls this method before the options menu exists.
        if(editMenuItem != null) {
            if (editMode) {
                editMenuItem.setTitle(R.string.cancel_edit);
            } else {
                editMenuItem.setTitle(R.string.edit);
            }
        }

        adapter.setUsers(this.blockedUsers);
        adapter.setSelectionMode(editMode);
        adapter.notifyDataSetChanged();

        // When CollectionUtils reports the list empty, the empty view replaces the list.
        if(CollectionUtils.isListEmpty(blockedUsers)) {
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_user);

        // Init the ad view
        initAdView();

        // The screen always starts outside edit mode, so the bottom bar stays hidden until the
        // Edit item is chosen.
        this.editMode = false;

        Intent intent = getIntent();
        this.title = intent.getStringExtra("title");
        this.snackerView = findViewById(R.id.snacker);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.titleView = (TextView) findViewById(R.id.page_title);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        selectAllButton = (Button) findViewById(R.id.delete_all_button);
        deleteButton = (Button) findViewById(R.id.delete_button);
        emptyView = (LinearLayout) findViewById(R.id.empty_view);
        // The empty view's progress bar is hidden because the list is read synchronously from the
        // store, so there is no loading state to show.
        final ProgressBar progressBar = (ProgressBar) emptyView.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        this.titleView.setText(this.title);
        this.toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp));
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        blockedUsers = DBStoreUtils.INSTANCE.getBlockUsers(getApplicationContext());

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new BlockUserAdapter(this);
        recyclerView.setAdapter(adapter);

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button only toggles the check marks in the adapter; nothing is removed
                // until a delete is confirmed.
                adapter.toggleAll();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmRemoveUsers();
            }
        });

        updateView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_block_user, menu);

        this.editMenuItem = menu.findItem(R.id.action_edit);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each tap flips edit mode and redraws. The item is still passed to the base class, as
        // every other item is.
        if (id == R.id.action_edit) {
            editMode = !editMode;
            updateView();
        }

        return super.onOptionsItemSelected(item);
    }
}
