/*
 * Shows a paged list of user profiles kept in one User_UserListLayout. setUserListLayout installs
 * the first page and appendUsers merges later pages into it; both recompute hasReachedEnd from the
 * page just received. Binding the last row either shows the end-of-list message or hands the
 * holder to bottomReachListener, so the caller can load the next page. The row layout is picked
 * from the font-size setting read once in the constructor.
 */
package app.forum.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;
import app.support.ImageUtils;
import app.support.ServerConfig;

import hk.braderix.m6.bean.SystemSetting;
import hk.braderix.m6.json.forum.resp.UserProfileItem;
import hk.braderix.m6.json.forum.resp.User_UserListLayout;
import hk.braderix.m6.utils.CollectionUtils;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.Logger;
import hk.dorvira.forum.BaseActivity;
import hk.dorvira.forum.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UserListAdapter extends RecyclerView.Adapter {

    private BaseActivity activity;
    private Context context;
    private User_UserListLayout userListLayout;
    private boolean hasReachedEnd;
    private ViewHolderCallback bottomReachListener;
    /**
     * Host read once at construction and prefixed to each avatar path.
     */
    private String serverHost;
    private SystemSetting settings;

    public UserListAdapter(BaseActivity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.hasReachedEnd = false;
        this.serverHost = ServerConfig.getHost(this.context);
        this.settings = DBStoreUtils.INSTANCE.getSystemSetting(this.context);
    }

    /**
     * A page ends the list when it has no users or holds fewer than size_per_page users. For
     * example, with "20" a page of 13 means the end, but a full page of 20 does not, even if the
     * next page turns out empty. parseInt throws if size_per_page is not a number.
     */
    private boolean hasReachedEnd(User_UserListLayout userListLayout) {

        if(CollectionUtils.isListEmpty(userListLayout.user_list))
            return true;

        int pageSize = Integer.parseInt(userListLayout.size_per_page);
        return userListLayout.user_list.size() < pageSize;
    }

    /**
     * Requires setUserListLayout to have been called with a non-null user_list, since new users
     * are added to that list. Returns the index of the last row that existed before the append,
     * clamped at 0: 20 old rows give 19, and 0 old rows give 0.
     */
    public int appendUsers(User_UserListLayout newUserListLayout) {
        int oldCount = userListLayout.user_list.size();
        // A page with no list adds nothing; hasReachedEnd counts it as the end.
        if (newUserListLayout.user_list != null) {
            userListLayout.user_list.addAll(newUserListLayout.user_list);
        }
        // Paging values are replaced by the newest page's values, not merged.
        userListLayout.total_page = newUserListLayout.total_page;
        userListLayout.size_per_page = newUserListLayout.size_per_page;

        // Judged on the new page alone, not on the combined list.
        hasReachedEnd = hasReachedEnd(newUserListLayout);

        return oldCount - 1 < 0 ? 0 : oldCount - 1;
    }

    public int getPageSize() {
        if(userListLayout == null) {
            return 0;
        }
        return Integer.parseInt(userListLayout.size_per_page);
    }

    public void bindUserItem(UserViewHolder holder, int position) {
        UserProfileItem userProfile = userListLayout.user_list.get(position);

        // Rows are recycled, so the divider must be reset on every bind, not only set on row 0.
        if(position == 0)
            holder.topDivider.setVisibility(View.VISIBLE);
        else
            holder.topDivider.setVisibility(View.GONE);

        // 屏蔽用户
        boolean hideAction = activity.isBlockedUser(userProfile.id);
        // Blocked users and profiles whose activate_ind is "B" or "D" get no action area.
        if(hideAction) {
            holder.actionLayout.setVisibility(View.GONE);
        } else if("B".equals(userProfile.activate_ind) || "D".equals(userProfile.activate_ind)) {
            holder.actionLayout.setVisibility(View.GONE);
        } else {
            holder.actionLayout.setVisibility(View.VISIBLE);
        }

        Map<String, String> map = new HashMap<>();
        map.put("user_id", userProfile.id);
        map.put("nick_name", userProfile.nick_name);
        map.put("activate_ind", userProfile.activate_ind);
        // The tag lets code that holds only the action view find which user the row shows.
        holder.actionLayout.setTag(map);

        String profileImageUrlSuffix = userProfile.avatar_small;
        String nickName = userProfile.nick_name;

        holder.nameText.setText(nickName);
        if(StringUtils.isBlank(profileImageUrlSuffix)) {
            ImageUtils.setRoundedImage(this.context, holder.avatarView, R.drawable.avatar);
        } else {
            String url = "http://" + this.serverHost + profileImageUrlSuffix;
            Logger.logDebug("image url " + url);
            ImageLoader.loadImage(this.context, url, holder.avatarView, R.drawable.avatar);
        }

        // On the last row with more pages left, the listener alone decides how the footer looks.
        // It must be set before binding, or this call throws.
        if(position == getItemCount() - 1) {
            if(hasReachedEnd) {
                holder.footerLayout.setVisibility(View.VISIBLE);
                holder.loadMoreButton.setVisibility(View.GONE);
                holder.loadingProgress.setVisibility(View.GONE);
                holder.loadMoreText.setVisibility(View.VISIBLE);
            } else {
                bottomReachListener.onViewHolderReady(holder);
            }
        } else {
            // Every footer view is hidden here because a recycled holder may have been the last
            // row before.
            holder.footerLayout.setVisibility(View.GONE);
            holder.loadMoreButton.setVisibility(View.GONE);
            holder.loadingProgress.setVisibility(View.GONE);
            holder.loadMoreText.setVisibility(View.GONE);
        }
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view;
        // Any value other than "XXLS" or "XLS" falls back to the default layout. The setting is
        // not re-read, so a change takes effect only in a new adapter.
        if("XXLS".equals(settings.forum_font_size)) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.user_adapter_xxls, parent, false);
        } else if("XLS".equals(settings.forum_font_size)) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.user_adapter_xls, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.user_adapter, parent, false);
        }
        UserViewHolder holder = new UserViewHolder(view);

        // The casts assume each layout uses these widget types for these ids.
        holder.topDivider = (LinearLayout) view.findViewById(R.id.top_divider);
        holder.actionLayout = (LinearLayout) view.findViewById(R.id.action_layout);
        holder.avatarView = (ImageView) view.findViewById(R.id.avatar);
        holder.nameText = (TextView) view.findViewById(R.id.name);
        holder.footerLayout = (LinearLayout) view.findViewById(R.id.footer_layout);
        holder.loadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress_bar);
        holder.loadMoreText = (TextView) view.findViewById(R.id.load_more_message);
        holder.loadMoreButton = (Button) view.findViewById(R.id.load_more_button);

        return holder;
    }

    public void setUserListLayout(User_UserListLayout userListLayout) {
        this.userListLayout = userListLayout;
        this.hasReachedEnd = hasReachedEnd(userListLayout);
    }

    @Override
    public int getItemCount() {
        // Reports no rows until a layout with users has been set.
        if(this.userListLayout == null || CollectionUtils.isListEmpty(userListLayout.user_list))
            return 0;
        return this.userListLayout.user_list.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates UserViewHolder.
        bindUserItem((UserViewHolder) holder, position);
    }

    public void setOnBottomReachListener(ViewHolderCallback bottomReachListener) {
        this.bottomReachListener = bottomReachListener;
    }
}
