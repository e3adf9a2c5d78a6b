/*
 * Lists the logged-in user's stored forum message groups and keeps that list current while the
 * screen is visible. Each onResume reloads the whole message map from DBStoreUtils into the
 * adapter and registers a receiver for the "badge_update" action that reloads again. onPause
 * unregisters that receiver, so registration and unregistration stay paired across the lifecycle.
 */
package hk.dorvira.forum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;

import app.forum.adapter.MsgBoxAdapter;

import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.JsonUtils;
import hk.braderix.m6.utils.Logger;

import java.util.Map;

public class MsgBoxActivity extends BaseActivity {

    private String title;
    private Toolbar toolbar;
    private TextView titleView;
    private RecyclerView recyclerView;
    private MsgBoxAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private BroadcastReceiver badgeReceiver;
    private ObjectMapper objectMapper = JsonUtils.getMapper();

    public MsgBoxActivity() {
        super(true);
    }

    /**
     * Reads the full map for the logged-in user; when logged out the adapter receives a null map
     * instead.
     */
    public void loadMessages() {
        Map map;
        if (isLoggedIn()) {
            String userId = getLoggedInUserId();
            map = DBStoreUtils.INSTANCE.getForumMsgUser(getApplicationContext(), userId);
        } else {
            map = null;
        }
        adapter.setMessages(map);
        // Every row is rebound because any group in the map may have changed.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_msg_box);
        initAdView();

        title = getIntent().getStringExtra("title");

        toolbar = (Toolbar) findViewById(R.id.msg_toolbar);
        titleView = (TextView) findViewById(R.id.msg_toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        titleView.setText(title);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.msg_recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MsgBoxAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onPause() {
        // onResume always runs before onPause, so badgeReceiver here is the receiver registered in
        // the latest onResume.
        unregisterReceiver(badgeReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every return picks up changes made on other screens, such as deletions in
        // MsgActivity, which saves to the same store.
        loadMessages();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("badge_update");
        // A new receiver is built on each resume, replacing the reference to the one unregistered
        // in the previous onPause.
        badgeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("badge_update".equals(intent.getAction())) {
                    Logger.logDebug("ui updated");
                    // Any error while reloading is logged instead of being thrown out of
                    // onReceive.
                    try {
                        loadMessages();
                    } catch (Exception e) {
                        Logger.logErrorWithSource("kupdateView error", e, this);
                    }
                }

            }
        };
        // On Android 14 or later, an app that targets Android 14 must pass an export flag when
        // registering a receiver at runtime; every other case uses the two-argument call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(badgeReceiver, intentFilter);
        } else {
            // RECEIVER_EXPORTED lets broadcasts sent from outside the app reach this receiver as
            // well.
            registerReceiver(badgeReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        }
    }
}
