/*
 * Backs a fixed two-row message-box menu in a RecyclerView: one row for follow messages and one
 * for reply messages. Three parallel arrays built in the constructor hold each row's icon, title
 * and message-type key by position. The map passed to setMessages decides whether a row's badge
 * shows. Clicking a row reads the position back from the view tag and opens a message screen for
 * that row's title and key.
 */
package app.forum.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import hk.braderix.m6.obj.PushMsgObj;
import hk.braderix.m6.service.FcmMsgService;
import hk.braderix.m6.utils.CollectionUtils;
import hk.dorvira.forum.MsgActivity;
import hk.dorvira.forum.MsgBoxActivity;
import hk.dorvira.forum.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgBoxAdapter extends RecyclerView.Adapter {

    /**
     * Maps a message-type key to a List of PushMsgObj. It is null until setMessages is called, and
     * hasNewMessage treats null as having no messages.
     */
    private Map messages;
    /**
     * Index 0 is the follow row and index 1 the reply row; iconIds, titles and keys must keep the
     * same length and order.
     */
    private int[] iconIds;
    private String[] titles;
    private String[] keys;
    private MsgBoxActivity activity;

    public MsgBoxAdapter(MsgBoxActivity activity) {
        super();

        this.activity = activity;

        Context context = activity.getApplicationContext();
        this.iconIds = new int[2];
        this.titles = new String[2];
        this.keys = new String[2];
        iconIds[0] = R.drawable.msg_follow;
        iconIds[1] = R.drawable.msg_reply;
        titles[0] = context.getString(R.string.msg_follow);
        titles[1] = context.getString(R.string.msg_reply);
        keys[0] = FcmMsgService.FOLLOW_MSG_TYPE;
        keys[1] = FcmMsgService.REPLY_MSG_TYPE;
    }

    /**
     * Returns true as soon as any message under msgType has is_new exactly "Y". A null or empty
     * map, a missing key or an empty list all return false.
     */
    public boolean hasNewMessage(String msgType) {

        if (!CollectionUtils.isMapEmpty(messages)) {
            List msgList = (List)messages.get(msgType);
            if (!CollectionUtils.isListEmpty(msgList)) {

                for(int i = 0; i < msgList.size(); i++) {
                    if ("Y".equals(((PushMsgObj)msgList.get(i)).is_new)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only stores the map; badges change only when rows are bound again, so the caller has to
     * trigger a refresh itself.
     */
    public void setMessages(Map messages) {
        this.messages = messages;
    }

    public void onItemClick(View v) {

        // The tag holds the Integer position stored by bindRow, so it also indexes the titles and
        // keys arrays.
        int position = (Integer)v.getTag();
        String title = titles[position];
        String key = keys[position];

        Map extras = new HashMap<>();

        extras.put("title", title);
        extras.put("key", key);
        extras.put("user_id", activity.getLoggedInUserId());

        activity.startActivityWithExtras(MsgActivity.class, extras,false);

    }

    public void bindRow(MsgBoxViewHolder holder, int position) {
        holder.icon.setImageResource(iconIds[position]);
        holder.title.setText(titles[position]);
        // Storing the position on the container lets a single click handler work out which row was
        // tapped.
        holder.container.setTag(position);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(v);
            }
        });

        // If the badge is not set both ways, a recycled row could keep the badge from a row it
        // showed earlier.
        if (hasNewMessage(keys[position])) {
            holder.badge.setVisibility(View.VISIBLE);
        } else {
            holder.badge.setVisibility(View.GONE);
        }
    }

    /**
     * Fixed at 2 to match the size of the arrays built in the constructor.
     */
    @Override
    public int getItemCount() {
        return 2;
    }

    @Override
    public MsgBoxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.util_row_container, parent, false);
        MsgBoxViewHolder holder = new MsgBoxViewHolder(itemView);
        // The cast requires the root of util_row_container to be a LinearLayout.
        holder.container = (LinearLayout)itemView;
        holder.icon = (ImageView)itemView.findViewById(R.id.util_icon);
        holder.title = (TextView)itemView.findViewById(R.id.util_title);
        holder.badge = (ImageView)itemView.findViewById(R.id.util_badge);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((MsgBoxViewHolder) holder, position);
    }
}
