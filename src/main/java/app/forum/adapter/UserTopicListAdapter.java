/*
 * Shows one user's topics in a RecyclerView from a single Topic_TopicListLayout, which
 * setTopicListLayout installs and mergeTopics extends page by page. Both methods keep topicCount
 * and hasReachedEnd in step with the list. On the last row, bindTopicItem reads hasReachedEnd and
 * either shows the no-more footer or hands the holder to the bottom-reach callback. updateTopic
 * replaces single rows after a topic changes elsewhere. setTopicListLayout must run before
 * mergeTopics. setOnBottomReachListener must run before a last row is bound while pages remain.
 */
package app.forum.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;
import app.support.ImageUtils;
import app.support.ServerConfig;

import hk.braderix.m6.bean.SystemSetting;
import hk.braderix.m6.json.forum.resp.TopicItem;
import hk.braderix.m6.json.forum.resp.Topic_TopicListLayout;
import hk.braderix.m6.utils.CollectionUtils;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.Logger;
import hk.dorvira.forum.UserTopicActivity;
import hk.dorvira.forum.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Rows whose id is not positive stay in the list and are counted by getItemCount. They are not
 * counted by topicCount or by the end-of-list check.
 */
public class UserTopicListAdapter extends RecyclerView.Adapter {

    /**
     * The owning screen, asked during binding whether a topic is blocked.
     */
    private UserTopicActivity activity;
    /**
     * The application context taken from activity, used for the host, the settings and image
     * loading.
     */
    private Context context;
    /**
     * The one list the adapter shows: null until setTopicListLayout, after which mergeTopics and
     * updateTopic change its topic_list in place.
     */
    private Topic_TopicListLayout topicListLayout;
    /**
     * True when the latest page held fewer positive ids than its page size, which stops further
     * bottom-reach callbacks.
     */
    private boolean hasReachedEnd;
    private int topicCount;
    /**
     * Receives the last row's holder while pages remain; it is not null-checked.
     */
    private ViewHolderCallback bottomReachListener;
    private String serverHost;
    private SystemSetting settings;

    public UserTopicListAdapter(UserTopicActivity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.hasReachedEnd = false;
        // Read once here, so avatar URLs keep this host for the adapter's whole life.
        this.serverHost = ServerConfig.getHost(this.context);
        // Read once here, and its forum_font_size picks the row layout in onCreateViewHolder.
        this.settings = DBStoreUtils.INSTANCE.getSystemSetting(this.context);
    }

    /**
     * Only rows with a positive id count toward a full page. Twenty rows, two of them with
     * non-positive ids, checked against size "20" give 18, so the end is reported. Every id must
     * parse as a long.
     */
    private boolean hasReachedEnd(Topic_TopicListLayout newTopicListLayout) {
        // An empty page ends paging without parsing size_per_page.
        if(CollectionUtils.isListEmpty(newTopicListLayout.topic_list))
            return true;

        // size_per_page arrives as a string and must parse as an int, or this throws
        // NumberFormatException.
        int pageSize = Integer.parseInt(newTopicListLayout.size_per_page);
        int itemCount = 0;
        int numItems = newTopicListLayout.topic_list.size();
        for(int i = 0; i < numItems; ++i) {
            long topicId = Long.parseLong(newTopicListLayout.topic_list.get(i).id);
            if(topicId > 0)
                ++itemCount;
        }
        return itemCount < pageSize;
    }

    /**
     * Each branch writes all six text fields, so a recycled holder keeps no stale text. Without a
     * replier, the creator's name and time move into the replier slots and the creator slots are
     * blanked.
     */
    private void bindTopicDetails(TopicViewHolder holder, TopicItem topicItem) {
        String profileImageUrlSuffix = topicItem.creater_avatar_small;
        String title = topicItem.title;
        String creatorNickName = topicItem.creater_nickname;
        String createTime = topicItem.create_time;
        String numPageRead = topicItem.num_read;
        String numReply = topicItem.num_reply;
        String replierNickName = topicItem.replier_nickname;
        String replyTime = topicItem.reply_time;

        holder.titleText.setText(title);
        if(StringUtils.isBlank(replierNickName)) {
            holder.createrNameText.setText("");
            holder.createrTimeText.setText("");
            holder.statsText.setText("");
            holder.replierNameText.setText(creatorNickName);
            holder.replierTimeText.setText("@" + createTime);
            // Reply count over read count, for example "3/120".
            holder.lastReplyText.setText(numReply + "/" + numPageRead);
        } else {
            holder.createrNameText.setText(creatorNickName);
            holder.createrTimeText.setText("@" + createTime);
            holder.statsText.setText(numReply + "/" + numPageRead);
            holder.replierNameText.setText(replierNickName);
            holder.replierTimeText.setText("");
            holder.lastReplyText.setText(replyTime);
        }

        // A blank avatar suffix shows the bundled avatar drawable instead of a network load, which
        // also replaces a recycled holder's previous image.
        if(StringUtils.isBlank(profileImageUrlSuffix)) {
            ImageUtils.setRoundedImage(this.context, holder.avatarView, R.drawable.avatar);
        } else {
            // The suffix is appended straight after the host, which has no trailing slash, so the
            // suffix needs its own leading slash to form a path.
            String url = "http://" + this.serverHost + profileImageUrlSuffix;
            Logger.logDebug("image url " + url);
            ImageLoader.loadImage(this.context, url, holder.avatarView, R.drawable.avatar);
        }
    }

    /**
     * A topic whose id matches an existing row replaces that row in place; any other topic is
     * appended, and only appended positive ids raise topicCount. The inner scan also covers rows
     * appended earlier in this call, so a duplicate id within the new page replaces its own
     * earlier copy. A list must already be set.
     */
    public int mergeTopics(Topic_TopicListLayout newTopicListLayout) {
        // Taken before any row is added, so the fallback return reflects the new page alone.
        int newCount = newTopicListLayout.topic_list.size();
        // -1 marks that no existing row has been replaced yet.
        int noUpdate = -1, firstUpdateIndex = noUpdate;
        for(int i = 0, len = newTopicListLayout.topic_list.size(); i < len; ++i) {
            TopicItem newTopicItem = newTopicListLayout.topic_list.get(i);
            boolean replaced = false;
            List<TopicItem> topicItemList = topicListLayout.topic_list;
            for(int j = 0, size = topicItemList.size(); j < size; ++j) {
                TopicItem topicItem = topicItemList.get(j);
                // Ids are compared as strings, so "07" and "7" count as different topics here,
                // while topicCount and hasReachedEnd parse them as numbers.
                if(topicItem.id.equals(newTopicItem.id)) {
                    topicItemList.set(j, newTopicItem);
                    replaced = true;
                    // Only the first replaced index is kept.
                    if(firstUpdateIndex < 0)
                        firstUpdateIndex = j;
                    break;
                }
            }
            if(!replaced) {
                // Appended rows go after all existing ones, in the order of the new page.
                topicItemList.add(newTopicItem);
                // The id is parsed after the add, so a non-numeric id is already in the list when
                // the exception leaves topicCount, the metadata and hasReachedEnd unchanged.
                long topicId = Long.parseLong(newTopicItem.id);
                if(topicId > 0)
                    ++topicCount;
            }
        }

        // Page metadata, including user_profile, always comes from the newest page.
        topicListLayout.region = newTopicListLayout.region;
        topicListLayout.total_page = newTopicListLayout.total_page;
        topicListLayout.size_per_page = newTopicListLayout.size_per_page;
        topicListLayout.user_profile = newTopicListLayout.user_profile;

        // The end flag is judged from the new page alone.
        hasReachedEnd = hasReachedEnd(newTopicListLayout);

        // When nothing was replaced, returns the new page's size minus one, floored at 0: 25 new
        // topics give 24.
        if(firstUpdateIndex < 0)
            return newCount - 1 < 0 ? 0 : newCount - 1;
        // This is the first replacement in new-page order, not the lowest index. If the new page's
        // first item matches row 5 and its second matches row 0, the result is 5.
        return firstUpdateIndex;
    }

    /**
     * Returns 0 before any list is set; otherwise size_per_page must parse as an int.
     */
    public int getPageSize() {
        if(topicListLayout == null) {
            return 0;
        }
        return Integer.parseInt(topicListLayout.size_per_page);
    }

    /**
     * Counts positive ids only, so it can be less than getItemCount.
     */
    public int getTopicCount() {
        return topicCount;
    }

    /**
     * Binds one row in order: the divider, then the actions, tags and texts for non-negative ids,
     * then the footer state. A position outside topic_list throws from get.
     */
    public void bindTopicItem(TopicViewHolder holder, int position) {
        TopicItem topicItem = topicListLayout.topic_list.get(position);

        // Every row sets the divider explicitly, so a recycled holder never keeps the divider of
        // row 0.
        if(position == 0)
            holder.topDivider.setVisibility(View.VISIBLE);
        else
            holder.topDivider.setVisibility(View.GONE);

        // A negative id skips action, tag and text binding, leaving whatever a recycled holder
        // last showed. An id of 0 binds normally but is not counted in topicCount. A non-numeric
        // id throws.
        long topicId = Long.parseLong(topicItem.id);
        if(topicId < 0) {
            holder.actionLayout.setVisibility(View.GONE);
        } else {
            // Blocked topics, and creators whose activate_ind is "B" or "D", hide the action
            // layout; any other value, null included, shows it.
            boolean hideAction = activity.isBlockedTopic(topicItem.id);
            if (hideAction) {
                holder.actionLayout.setVisibility(View.GONE);
            } else if ("B".equals(topicItem.creater_activate_ind) || "D".equals(topicItem.creater_activate_ind)) {
                holder.actionLayout.setVisibility(View.GONE);
            } else {
                holder.actionLayout.setVisibility(View.VISIBLE);
            }

            // The map is rebuilt on each bind. Position is stored as a string and reflects the row
            // at the time of this bind, and the same map is set on both views.
            Map<String, String> map = new HashMap<>();
            map.put("topic_id", topicItem.id);
            map.put("position", "" + position);
            map.put("add_region_to_title", "Y");
            // Both tappable areas carry the same tag, so either one can recover the topic id and
            // its row from it.
            holder.frameContainer.setTag(map);
            holder.contentLayout.setTag(map);

            bindTopicDetails(holder, topicItem);
        }

        // Only the last row drives paging. When more pages are left, the listener must be set and
        // handles the footer itself.
        if(position == getItemCount() - 1) {
            if(hasReachedEnd) {
                holder.containerView.setVisibility(View.VISIBLE);
                holder.retryView.setVisibility(View.GONE);
                holder.progressView.setVisibility(View.GONE);
                holder.noMoreView.setVisibility(View.VISIBLE);
            } else {
                // With no listener set, binding the last row while pages remain throws
                // NullPointerException. The listener also receives a footer that this method left
                // untouched.
                bottomReachListener.onViewHolderReady(holder);
            }
        } else {
            // Non-last rows hide the whole footer that a recycled holder may still show.
            holder.containerView.setVisibility(View.GONE);
            holder.retryView.setVisibility(View.GONE);
            holder.progressView.setVisibility(View.GONE);
            holder.noMoreView.setVisibility(View.GONE);
        }
    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // settings is the object read in the constructor and is not fetched again, so holders
        // already created keep the layout they were inflated with.
        View view;
        // Unknown or null font sizes fall back to the default layout. All three layouts must
        // define every id, with the view type cast to below.
        if("XXLS".equals(settings.forum_font_size)) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.user_topic_adapter2_xxls, parent, false);
        } else if("XLS".equals(settings.forum_font_size)) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.user_topic_adapter2_xls, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.user_topic_adapter2, parent, false);
        }
        TopicViewHolder holder = new TopicViewHolder(view);

        // A missing id leaves its field null, which shows up only when bindTopicItem first touches
        // that view.
        holder.topDivider = (LinearLayout) view.findViewById(R.id.top_divider);
        holder.actionLayout = (LinearLayout) view.findViewById(R.id.action_layout);
        holder.contentLayout = (LinearLayout) view.findViewById(R.id.content_layout);
        holder.frameContainer = (FrameLayout) view.findViewById(R.id.frame_container);
        holder.avatarView = (ImageView) view.findViewById(R.id.avatar);
        holder.titleText = (TextView) view.findViewById(R.id.title);
        holder.createrNameText = (TextView) view.findViewById(R.id.creater_name);
        holder.createrTimeText = (TextView) view.findViewById(R.id.creater_time);
        holder.statsText = (TextView) view.findViewById(R.id.stats);
        holder.replierNameText = (TextView) view.findViewById(R.id.replier_name);
        holder.replierTimeText = (TextView) view.findViewById(R.id.replier_time);
        holder.lastReplyText = (TextView) view.findViewById(R.id.last_reply);

        holder.containerView = (LinearLayout) view.findViewById(R.id.footer_layout);
        holder.progressView = (ProgressBar) view.findViewById(R.id.loading_progress_bar);
        holder.noMoreView = (TextView) view.findViewById(R.id.load_more_message);
        holder.retryView = (Button) view.findViewById(R.id.load_more_button);

        return holder;
    }

    /**
     * Resets topicCount and recounts positive ids. topic_list must be non-null, because the loop
     * reads its size before any empty check.
     */
    public void setTopicListLayout(Topic_TopicListLayout topicListLayout) {
        // Nothing notifies the RecyclerView here, so the caller must do it after replacing the
        // list.
        this.topicListLayout = topicListLayout;
        topicCount = 0;
        for(int i = 0; i < this.topicListLayout.topic_list.size(); ++i) {
            long topicId = Long.parseLong(this.topicListLayout.topic_list.get(i).id);
            if(topicId > 0)
                ++topicCount;
        }
        // The whole list is judged as one page, the same way mergeTopics judges each new page.
        this.hasReachedEnd = hasReachedEnd(topicListLayout);
    }

    /**
     * Does nothing when no list is loaded or position is past the end. If the row at position now
     * holds another id, the first row with the matching id is updated instead, and no match
     * changes nothing. topicCount is not adjusted.
     */
    public void updateTopic(int position, TopicItem newTopicItem) {
        if(this.topicListLayout == null || this.topicListLayout.topic_list == null
                || position >= this.topicListLayout.topic_list.size())
            return;
        // The row at position is checked first, which avoids a scan when the row has not moved. A
        // negative position is not guarded and throws from get.
        if(this.topicListLayout.topic_list.get(position).id.equals(newTopicItem.id)) {
            this.topicListLayout.topic_list.set(position, newTopicItem);
            notifyItemChanged(position);
            return;
        }
        // if old id != new id, search the list for the matching id
        for(int i = 0; i < this.topicListLayout.topic_list.size(); ++i) {
            if(this.topicListLayout.topic_list.get(i).id.equals(newTopicItem.id)) {
                this.topicListLayout.topic_list.set(i, newTopicItem);
                // Only the first row with the id is replaced and redrawn.
                notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Gives 0 before setTopicListLayout, so no row binds while topicListLayout is null.
        if(this.topicListLayout == null || CollectionUtils.isListEmpty(topicListLayout.topic_list))
            return 0;
        return this.topicListLayout.topic_list.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates TopicViewHolder.
        bindTopicItem((TopicViewHolder) holder, position);
    }

    public void setOnBottomReachListener(ViewHolderCallback bottomReachListener) {
        this.bottomReachListener = bottomReachListener;
    }
}
