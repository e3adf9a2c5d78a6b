/*
 * Lists users in a RecyclerView where each row can show a checkbox, and keeps one checked flag per
 * user in a list that runs in step with the user list. setUsers loads users with all flags
 * cleared. setSelectionMode shows or hides the boxes and clears the flags. Taps and toggleAll flip
 * the flags, and getUncheckedUsers returns the users still unchecked. The row layout follows the
 * saved forum font size, and the last row adds an end-of-list footer.
 */
package app.forum.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;
import app.support.ImageUtils;
import app.support.ServerConfig;

import hk.braderix.m6.bean.BlockUser;
import hk.braderix.m6.bean.SystemSetting;
import hk.braderix.m6.utils.CollectionUtils;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.Logger;
import hk.dorvira.R;
import hk.dorvira.forum.BlockUserActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BlockUserAdapter extends RecyclerView.Adapter{

    private List users;
    /**
     * Same length and order as users. It is null until setUsers or setSelectionMode builds it, and
     * both start every entry at false.
     */
    private List checkedStates;
    private boolean selectionMode;
    private Context context;
    private BlockUserActivity activity;
    private String imageHost;
    /**
     * Loaded once when the adapter is built; onCreateViewHolder reads its font size for each new
     * row.
     */
    private SystemSetting settings;

    public BlockUserAdapter(BlockUserActivity activity){
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.imageHost = ServerConfig.getHost(context);
        this.settings = DBStoreUtils.INSTANCE.getSystemSetting(context);
    }

    /**
     * Runs after a direct tap on the checkbox, which has already flipped itself, so only the new
     * state is stored.
     */
    private void updateCheckState(MsgListViewHolder holder, int pos){
        checkedStates.set(pos, holder.checkBox.isChecked());
    }

    private void bindUser(MsgListViewHolder holder, BlockUser user){
        String user_avatar = user.avatar_small;
        String user_nick_name = user.nick_name;

        // The user's nickname goes into dateText while the other texts are cleared, so a recycled
        // holder drops text from earlier rows.
        holder.titleText.setText("");
        holder.dateText.setText(user_nick_name);
        holder.replyText.setText("");
        holder.viewsText.setText("");
        holder.nickNameText.setText("");
        holder.levelText.setText("");
        holder.countText.setText("");
        holder.newBadge.setVisibility(View.GONE);

        if(StringUtils.isBlank(user_avatar)){
            ImageUtils.setRoundedImage(context,  holder.avatar, R.drawable.avatar_icon );
        }else {
            // The avatar path is appended right after the host with no separator added. A blank
            // path uses the bundled avatar icon instead.
            String imageUrl = "http://"+this.imageHost + user_avatar;
            Logger.logDebug("image url " + imageUrl);
            ImageLoader.loadImage(context, imageUrl, holder.avatar, R.drawable.avatar_icon);
        }
    }

    /**
     * A tap on the row or check area only counts in selection mode, where it flips the box and
     * stores the result at pos.
     */
    private void toggleSelection(MsgListViewHolder holder, int pos){
        if(selectionMode){
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
            checkedStates.set(pos, holder.checkBox.isChecked());
        }
    }

    /**
     * Collects the users whose flag is still false, keeping their order, so flags [T,F] return
     * only user 1. No flags give an empty list.
     */
    public List getUncheckedUsers(){
        List users = new ArrayList<>();

        if(!CollectionUtils.isListEmpty(checkedStates)){
            for(int i = 0; i < checkedStates.size(); i++){
                if(!(Boolean)checkedStates.get(i)){
                    users.add(this.users.get(i));
                }
            }
        }

        return users;
    }

    public void bindItem(final MsgListViewHolder holder, final int position) {
        final BlockUser user = (BlockUser)this.users.get(position);
        // Each bind installs new listeners that capture this position, replacing the ones a
        // recycled holder held.
        holder.checkArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelection(holder, position);
            }
        });

        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelection(holder, position);
            }
        });

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCheckState(holder, position);
            }
        });
        // Restoring the stored flag on every bind stops a reused row from showing another user's
        // check.
        holder.checkBox.setChecked((Boolean) checkedStates.get(position));
        if(selectionMode){
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        bindUser(holder, user);
        // The footer appears on the last row only and shows just the end text. For 3 users that is
        // position 2.
        if(position == getItemCount() - 1){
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
    public MsgListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Font sizes that are unknown or null fall through to the standard layout.
        if("XXLS".equals(settings.forum_font_size))
            itemView  = LayoutInflater.from(parent.getContext()).inflate(R.layout.forum_item_messagectr_layout_xxl, parent, false);
        else
            if("XLS".equals(settings.forum_font_size))
                 itemView  = LayoutInflater.from(parent.getContext()).inflate(R.layout.forum_item_messagectr_layout_xl, parent, false);
            else
                itemView  = LayoutInflater.from(parent.getContext()).inflate(R.layout.forum_item_messagectr_layout, parent, false);

        MsgListViewHolder holder = new MsgListViewHolder(itemView);

        holder.root = (LinearLayout) itemView.findViewById(R.id.root);
        holder.contentLayout = (LinearLayout) itemView.findViewById(R.id.contentLayout);
        holder.checkArea = (FrameLayout) itemView.findViewById(R.id.checkArea);
        holder.avatar = (ImageView) itemView.findViewById(R.id.avatar);
        holder.titleText = (TextView) itemView.findViewById(R.id.titleText);
        holder.dateText = (TextView) itemView.findViewById(R.id.dateText);
        holder.replyText = (TextView)itemView.findViewById(R.id.replyText);
        holder.viewsText = (TextView)itemView.findViewById(R.id.viewsText);
        holder.nickNameText = (TextView) itemView.findViewById(R.id.nickNameText);
        holder.levelText = (TextView)itemView.findViewById(R.id.levelText);
        holder.countText = (TextView)itemView.findViewById(R.id.countText);
        holder.newBadge = (ImageView) itemView.findViewById(R.id.newBadge);
        holder.checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
        holder.loadingContainer = (LinearLayout) itemView.findViewById(R.id.loadingContainer);
        holder.progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        holder.endText = (TextView) itemView.findViewById(R.id.endText);
        holder.retryButton = (Button) itemView.findViewById(R.id.retryButton);

        return holder;
    }

    // Checks all items if any is unchecked, otherwise unchecks all.
    public void toggleAll(){
        // checkAll becomes true when any box is unchecked, so [T,F,T] becomes all checked and
        // [T,T] becomes all unchecked; an empty list only notifies.
        if(!CollectionUtils.isListEmpty(checkedStates)){
            // The first loop stops at the first unchecked flag; the second then sets every flag to
            // the chosen value.
            boolean checkAll = false;
            for(int i = 0; i < checkedStates.size(); i++){
                if(!(Boolean)checkedStates.get(i)){
                    checkAll = true;
                    break;
                }
            }

            for(int i = 0; i < checkedStates.size(); i++){
                checkedStates.set(i, checkAll);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Flags are rebuilt all false for the new list. Nothing is notified, so the caller must
     * refresh the view.
     */
    public void setUsers(List users){
        this.users = users;
        checkedStates = new ArrayList();
        if(!CollectionUtils.isListEmpty(users)) {
            for (int i = 0; i < users.size(); i++) {
                checkedStates.add(false);
            }
        }
    }

    /**
     * Every call throws away current checks by building a new all-false list sized to users. The
     * view is not notified here.
     */
    public void setSelectionMode(boolean selectMode){
        this.selectionMode = selectMode;

        List checkedStates = new ArrayList();
        if(!CollectionUtils.isListEmpty(this.users)) {
            for (int i = 0; i < this.users.size(); i++) {
                checkedStates.add(false);
            }
        }

        this.checkedStates = checkedStates;
    }

    @Override
    public int getItemCount() {
        // Zero rows for a null or empty list means bindItem is never asked for a flag that does
        // not exist.
        return CollectionUtils.isListEmpty(this.users) ? 0 : this.users.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((MsgListViewHolder)holder, position);
    }
}
