/*
 * Lists push messages in a RecyclerView and supports a select mode with a checkbox on each row.
 * The list `checked` runs in parallel with `messages`: entry i holds the selection state of
 * message i, and setMessages and setSelectMode both rebuild it all false. Row clicks either toggle
 * that flag or ask MsgActivity to open the message, and getUncheckedMessages returns what remains
 * unselected. The font-size setting picks one of three row layouts, and the last row also shows an
 * end-of-list footer.
 */
package app.forum.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import hk.braderix.m6.bean.SystemSetting;
import hk.braderix.m6.obj.PushMsgObj;
import hk.braderix.m6.utils.CollectionUtils;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.Logger;
import hk.dorvira.forum.MsgActivity;
import hk.dorvira.forum.R;

import app.support.ImageUtils;
import app.support.ServerConfig;
import app.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MsgListAdapter extends RecyclerView.Adapter {

    private Context context;
    private MsgActivity activity;
    private List messages;
    /**
     * Holds Boolean values and must stay the same length as messages; bindItem and the click
     * handlers index into it by row position.
     */
    private List checked;
    private boolean selectMode;
    private String imageHost;
    /**
     * Read once in the constructor, so a font-size change is picked up only by a newly created
     * adapter.
     */
    private SystemSetting settings;

    public MsgListAdapter(MsgActivity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.imageHost = ServerConfig.getHost(context);
        settings = DBStoreUtils.INSTANCE.getSystemSetting(context);
    }

    /**
     * Clears every selection even when select mode is switched off. It does not notify the view,
     * so checkbox visibility changes only when rows are bound again.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        checked = new ArrayList();
        if (!CollectionUtils.isListEmpty(messages)) {
            for (int i = 0; i < messages.size(); i++) {
                checked.add(false);
            }
        }
    }

    /**
     * Collects, in order, each message whose flag is false. For example, checked [true, false,
     * true] returns only the second message. If checked is empty the result is empty.
     */
    public List getUncheckedMessages() {
        List msgs = new ArrayList();
        if (!CollectionUtils.isListEmpty(checked)) {

            for (int i = 0; i < checked.size(); i++) {
                if (!(boolean)checked.get(i)) {
                    msgs.add(messages.get(i));
                }
            }
        }
        return msgs;
    }

    /**
     * Unchecks every row if all are checked, and otherwise checks every row. For example, [true,
     * false] becomes [true, true], and pressing it again gives [false, false].
     */
    public void toggleAll() {
        if (!CollectionUtils.isListEmpty(checked)) {

            boolean allChecked = true;
            for (int i = 0; i < checked.size(); i++) {
               if (!(boolean)checked.get(i)) {
                   allChecked = false;
                   break;
               }
            }
            if (allChecked) {
                for (int i = 0; i < checked.size(); i++) {
                    checked.set(i, false);
                }
            } else {
                for (int i = 0; i < checked.size(); i++) {
                    checked.set(i, true);
                }
            }
        }
        // Runs even when there is nothing to toggle, so rows always redraw with the new flags.
        notifyDataSetChanged();
    }

    /**
     * Called from the checkbox's own click listener after the widget has already flipped its
     * state, so it copies the new state rather than inverting it.
     */
    private void toggleChecked(MsgListViewHolder holder, int position) {
        boolean isChecked = holder.checkBox.isChecked();
        checked.set(position, isChecked);
    }

    /**
     * In select mode, a tap on the row area flips the checkbox by hand and copies the result into
     * checked. Outside select mode, the same tap opens the message at that position.
     */
    private void onRowClick(MsgListViewHolder holder, int position) {
        if (selectMode) {
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
            checked.set(position, holder.checkBox.isChecked());
        } else {
            activity.openMessage(position);
        }
    }

    /**
     * Blanks the date, reply, views, level and count fields on every bind, so a recycled holder
     * never shows text left over from another row.
     */
    private void bindMessage(MsgListViewHolder holder, PushMsgObj msg) {
        String avatar = msg.avatar;
        String title = msg.title;
        String nickName = msg.nick_name;
        String isNew = msg.is_new;


        holder.titleText.setText(title);
        holder.dateText.setText("");
        holder.replyText.setText("");
        holder.viewsText.setText("");
        holder.nickNameText.setText(nickName);
        holder.levelText.setText("");
        holder.countText.setText("");

        if ("Y".equals(isNew)) {
            holder.newBadge.setVisibility(View.VISIBLE);
        } else {
            holder.newBadge.setVisibility(View.GONE);
        }

        if (StringUtils.isBlank(avatar)) {
            ImageUtils.setRoundedImage(context,holder.avatar, R.drawable.default_head);
        } else {
            // The avatar path is appended straight after the image host, with no separator added.
            String url = "http://" + imageHost + avatar;
            Logger.logDebug("image url " + url);
            ImageLoader.loadImage(context, url, holder.avatar, R.drawable.default_head);
        }
    }

    /**
     * Replaces the list and rebuilds checked with one false per message. It does not notify the
     * view.
     */
    public void setMessages(List messages) {
        this.messages = messages;
        this.checked = new ArrayList();

        if (!CollectionUtils.isListEmpty(messages)) {
           for (int i = 0; i < messages.size(); i++) {
               checked.add(false);
           }
        }
    }

    /**
     * The listeners capture the position and holder at bind time. This works because every data
     * change here goes through a full rebind or notifyDataSetChanged.
     */
    public void bindItem(MsgListViewHolder holder, int position) {
        PushMsgObj msg = (PushMsgObj)messages.get(position);

        holder.checkArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRowClick(holder, position);
            }
        });
        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRowClick(holder, position);
            }
        });

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleChecked(holder, position);
            }
        });

        // Restores the checkbox from checked, because a recycled holder still shows the state of
        // the row it held before.
        holder.checkBox.setChecked((boolean)checked.get(position));

        if (selectMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        bindMessage(holder, msg);

        // Only the last row shows the footer, in its end-of-list state; the retry button and
        // progress bar stay hidden in both cases.
        if (position == getItemCount() - 1) {
            holder.loadingContainer.setVisibility(View.VISIBLE);
            holder.retryButton.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.endText.setVisibility(View.VISIBLE);
        } else {
            holder.loadingContainer.setVisibility(View.GONE);
            holder.retryButton.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.endText.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        // Returns 0 when messages is null or empty, so bindItem is never called before setMessages
        // supplies data.
        if (CollectionUtils.isListEmpty(messages)) {
            return 0;
        } else {
            return messages.size();
        }
    }

    @Override
    public MsgListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView;
        // "XXLS" and "XLS" select the smaller row layouts; any other value, including null, uses
        // the standard layout.
        if ("XXLS".equals(settings.forum_font_size)) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.msg_list_item_xxs, parent, false);
        } else if ("XLS".equals(settings.forum_font_size)) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.msg_list_item_xs, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.msg_list_item, parent, false);
        }

        MsgListViewHolder holder = new MsgListViewHolder(itemView);

        holder.root = itemView.findViewById(R.id.msg_container);
        holder.contentLayout = itemView.findViewById(R.id.msg_item_content);
        holder.checkArea = itemView.findViewById(R.id.msg_checkbox_area);
        holder.avatar = itemView.findViewById(R.id.msg_avatar);
        holder.titleText = itemView.findViewById(R.id.msg_title_text);
        holder.dateText = itemView.findViewById(R.id.thread_date_text);
        holder.replyText = itemView.findViewById(R.id.thread_reply_text);
        holder.viewsText = itemView.findViewById(R.id.thread_views_text);
        holder.nickNameText = itemView.findViewById(R.id.msg_nickname_text);
        holder.levelText = itemView.findViewById(R.id.msg_level_text);
        holder.countText = itemView.findViewById(R.id.msg_count_text);
        holder.newBadge = itemView.findViewById(R.id.msg_new_badge);
        holder.checkBox = itemView.findViewById(R.id.msg_checkbox);
        holder.loadingContainer = itemView.findViewById(R.id.bbs_thread_item_loading_container);
        holder.progressBar = itemView.findViewById(R.id.bbs_thread_item_progress_bar);
        holder.endText = itemView.findViewById(R.id.bbs_thread_item_end_text);
        holder.retryButton = itemView.findViewById(R.id.bbs_thread_item_retry_button);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindItem((MsgListViewHolder) holder, position);
    }
}
