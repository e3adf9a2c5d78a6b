/*
 * Shows the locally stored blocked topics and blocked users in one list, as a topic section and a
 * user section of a single adapter. onCreate sets up the toolbar with the title from the intent
 * extra "title" and creates the adapter. onResume then calls refreshData, which reads both lists
 * from DBStoreUtils and hands them to the adapter.
 */
package hk.dorvira.forum;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;

import app.forum.adapter.BlockUserBoxAdapter;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.JsonUtils;

import java.util.List;

public class BlockTopicUserBoxActivity extends BaseActivity  {
    private String title;

    private Toolbar toolbar;
    private TextView titleView;

    private RecyclerView recyclerView;
    private BlockUserBoxAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    private ObjectMapper objectMapper = JsonUtils.getMapper();

    public BlockTopicUserBoxActivity() {
        super(false);
    }

    /**
     * Reloads both lists from the store and redraws the whole list. It needs the adapter created
     * in onCreate, so it must not run earlier; its caller here, onResume, comes after onCreate in
     * the activity lifecycle.
     */
    public void refreshData() {
        List blockTopics = DBStoreUtils.INSTANCE.getBlockTopics(getApplicationContext());
        List blockUsers = DBStoreUtils.INSTANCE.getBlockUsers(getApplicationContext());
        adapter.setTopicSection(blockTopics);
        adapter.setUserSection(blockUsers);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_topic_user_box);

        // Init the ad view
        initAdView();

        Intent intent = getIntent();
        this.title = intent.getStringExtra("title");
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.titleView = (TextView) findViewById(R.id.page_title);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.titleView.setText(this.title);
        this.toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp));
        // The toolbar's back arrow behaves like the system back button.
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new BlockUserBoxAdapter(this);
        recyclerView.setAdapter(adapter);
    }


    /**
     * Runs on every return to this screen, so blocks added or removed elsewhere appear without
     * recreating the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

}
