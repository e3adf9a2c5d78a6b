/*
 * Shows a forum topic as a list: position 0 is the main post in a header layout, and positions 1
 * to n are the replies from post_list. All state sits in one Topic_PostListLayout, which
 * setTopicPage installs and appendPosts and updatePost then merge into. isLastPage is judged from
 * the latest page alone, by its size against size_per_page. When the last reply is bound and more
 * pages remain, the bottom-reach callback fires so the caller can fetch the next page. Tapping a
 * post picture records each visible cell's screen bounds and then opens a numbered GPreview
 * gallery of the big pictures.
 */
package app.forum.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import androidx.recyclerview.widget.RecyclerView;

import app.support.ImageUtils;
import app.support.ServerConfig;
import com.bumptech.glide.Glide;
import hk.braderix.m6.bean.SystemSetting;
import hk.braderix.m6.json.forum.resp.PostItem;
import hk.braderix.m6.json.forum.resp.TopicItem;
import hk.braderix.m6.json.forum.resp.Topic_PostListLayout;
import hk.braderix.m6.json.forum.resp.UserProfileItem;
import hk.braderix.m6.utils.CollectionUtils;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.Logger;
import hk.braderix.m6.utils.ValueUtils;
import hk.braderix.m6.widget.previewlibrary.GPreviewBuilder;
import hk.braderix.m6.widget.previewlibrary.ZoomMediaLoader;
import hk.braderix.m6.widget.previewlibrary.entity.ThumbViewInfo;
import hk.braderix.m6.widget.previewlibrary.widget.TopicDetailPopImageLoader;
import hk.dorvira.forum.R;
import hk.dorvira.forum.TopicDetailActivity;
import app.image.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TopicDetailAdapter extends RecyclerView.Adapter {
    private TopicDetailActivity activity;
    private Topic_PostListLayout topicDetail;
    /**
     * Receives the holder of the last reply when more pages remain; bindPost calls it without a
     * null check, so it must be set before such a bind.
     */
    private ViewHolderCallback bottomReachListener;
    /**
     * When null, getCurrentUserId returns "0", so no post counts as the current user's.
     */
    private UserProfileItem userProfile;

    /**
     * View types: only position 0 gets headerViewType, and every other position gets postViewType.
     */
    private static int postViewType = 1;
    private static int headerViewType = 0;
    /**
     * Set from the most recent page by setTopicPage or appendPosts, and read when the last reply
     * is bound.
     */
    private boolean isLastPage;

    private String host;
    /**
     * Read once at construction; its forum_font_size chooses the layouts in onCreateViewHolder.
     */
    private SystemSetting forumSettings;

    public TopicDetailAdapter(TopicDetailActivity activity) {
        this.activity = activity;
        isLastPage = false;
        host = ServerConfig.getHost(activity.getApplicationContext());
        forumSettings = DBStoreUtils.INSTANCE.getSystemSetting(activity.getApplicationContext());

        // Registers the popup image loader on the ZoomMediaLoader singleton before any preview can
        // be opened.
        ZoomMediaLoader.getInstance().init(new TopicDetailPopImageLoader());

    }

    /**
     * Only position and thumbInfos drive the gallery; position is the tapped grid cell and the
     * index the gallery opens at.
     */
    final void openImagePreview(final int position, final List bigPicUrls, final View view, ArrayList thumbInfos) {

        GPreviewBuilder.from(activity)
                .setData(thumbInfos)
                .setCurrentIndex(position)
                .setType(GPreviewBuilder.IndicatorType.Number)
                .start();

    }

    /**
     * A page counts as last when it has no posts or fewer posts than size_per_page; with
     * size_per_page "20", a page of 13 is last and a page of 20 is not.
     */
    private boolean isLastPage(final Topic_PostListLayout topicPostListLayout) {
        if (CollectionUtils.isListEmpty(topicPostListLayout.post_list)) {
            return true;
        }
        // size_per_page must parse as an int, or Integer.parseInt throws NumberFormatException.
        final int pageSize = Integer.parseInt(topicPostListLayout.size_per_page);
        if (topicPostListLayout.post_list.size() < pageSize) {
            return true;
        }
        return false;
    }

    /**
     * return the index of the first replaced post, or the last index of the new page if none was replaced.
     */
    public int appendPosts(final Topic_PostListLayout newTopicPostList) {
        // Merges a page by post_id: a matching old post is replaced in place, and an unmatched one
        // is appended. With old [p1,p2,p3] and new [p3,p4], p3 is replaced at index 2 and p4 is
        // added, so 2 is returned; with new [p4,p5] the result is 1, the new page's last index; an
        // empty page returns 0. Indexes are into post_list, so the adapter position is one higher.
        int firstIndex = -1;
        final int postLen = newTopicPostList.post_list.size();
        final int lastIndex = postLen - 1;
        final int numPostDetail = newTopicPostList.post_list.size();
        for (int i = 0; i < numPostDetail; i++) {
            final PostItem newPostDetailItem = newTopicPostList.post_list.get(i);
            boolean found = false;
            // Re-read on each pass, so posts appended earlier in this page are also matched, and a
            // post_id repeated in one page replaces instead of adding twice.
            List<PostItem> oldPostList = this.topicDetail.post_list;
            final int oldPosLen = oldPostList.size();
            for (int j = 0; j < oldPosLen; j++) {
                PostItem oldPostDetailItem = oldPostList.get(j);
                if (oldPostDetailItem.post_id.equals(newPostDetailItem.post_id)) {
                    // we find the old post, replace the old with id.
                    found = true;
                    oldPostList.set(j, newPostDetailItem);
                    if (firstIndex < 0) {
                        firstIndex = j;
                    }
                    break;
                }
            }

            // not found, a new post to append
            if (!found) {
                oldPostList.add(newPostDetailItem);
            }
        }
        // Page metadata is always taken from the new page, but post_main only when it is present,
        // so a reply-only page keeps the existing header post.
        this.topicDetail.total_page = newTopicPostList.total_page;
        this.topicDetail.size_per_page = newTopicPostList.size_per_page;
        if (newTopicPostList.post_main != null) {
            this.topicDetail.post_main = newTopicPostList.post_main;
        }
        this.topicDetail.topic = newTopicPostList.topic;
        this.topicDetail.push_current_page_index = newTopicPostList.push_current_page_index;
        this.topicDetail.pager = newTopicPostList.pager;
        // Judged on the new page alone, not on the merged list.
        isLastPage = isLastPage(newTopicPostList);
        if (firstIndex < 0) {
            if (lastIndex < 0)
                return 0;
            else
                return lastIndex;
        }
        return firstIndex;
    }

    public int getPageSize() {
        // Returns 0 before any page is set; otherwise it parses size_per_page.
        return this.topicDetail == null ? 0 : Integer.parseInt(this.topicDetail.size_per_page);
    }

    public int getPostCount() {
        // Counts replies only; the header post is not included.
        return this.topicDetail != null && !CollectionUtils.isListEmpty(this.topicDetail.post_list) ? this.topicDetail.post_list.size() : 0;
    }

    public TopicItem getTopic() {
        return this.topicDetail != null ? this.topicDetail.topic : null;
    }

    private void buildThumbInfos(final List bigPicUrls, final ArrayList thumbInfos) {
        for (int i = 0; i < bigPicUrls.size(); i++) {
            final String url = "http://" + host + bigPicUrls.get(i);
            ThumbViewInfo info = new ThumbViewInfo(url);
            thumbInfos.add(info);
        }
    }

    /**
     * Fills the holder's image grid with one SimpleAdapter row per small-picture path under the
     * key "image_url", and passes the big-picture thumb infos along for previews; the grid is
     * hidden when there are no small pictures.
     */
    private void bindPostImages(final RecyclerView.ViewHolder holder, final PostItem postItem) {
        final ForumItemHolderBase forumHolder = (ForumItemHolderBase) holder;
        final List<Map<String,Object>> dataList = new ArrayList<Map<String,Object>>();
        final List smallPicUrls = postItem.pic_url_small;
        final List bigPicUrls = postItem.pic_url_big;
        final ArrayList thumbInfos = new ArrayList<>();
        buildThumbInfos( bigPicUrls, thumbInfos);

        if (smallPicUrls.size() > 0) {
            for (int i = 0; i < smallPicUrls.size(); i++) {

                Map<String,Object> map = new HashMap<String,Object>();
                final String url = (String)smallPicUrls.get(i);
                map.put("image_url", url);
                dataList.add(map);
            }
            SimpleAdapter saImageItems = new ImageGridAdapter(
                    this,
                    activity.getApplication(),
                    dataList,//数据来源
                    R.layout.view_cell,
                    new String[] {"image_url"},
                    new int[] {R.id.pic}, forumHolder, thumbInfos, bigPicUrls
            ) ;
            // The binder takes over ImageView cells so that the relative path is loaded from the
            // host by Glide; returning false leaves other views to SimpleAdapter's own binding.
            saImageItems.setViewBinder(new SimpleAdapter.ViewBinder() {//这里我们要为imageView加入设置

                @Override
                public boolean setViewValue(View view, Object data,String textRepresentation) {

                    if(view instanceof ImageView){

                        ImageView iv = (ImageView) view;
                        // data is the "image_url" value of the row, the relative small-picture
                        // path.
                        final String imageUrl = "http://" + host + data;

                        Glide.with(activity)
                                .load(imageUrl)
                                .placeholder(R.drawable.default_avatar) // place holder
                                .into(iv);
                        return true;
                    }
                    else
                        return false;
                }
            });
            forumHolder.imageGrid.setAdapter(saImageItems);
        }
        if (smallPicUrls.size() > 0) {
            forumHolder.imageGrid.setVisibility(View.VISIBLE);
        } else {
            forumHolder.imageGrid.setVisibility(View.GONE);
        }
    }

    /**
     * GridView children exist only for visible cells, so child index is i minus firstVisibleItem;
     * with first visible 3, thumb 5 uses child 2. Thumbs with no child get an empty Rect, and
     * those before firstVisibleItem keep their old bounds.
     */
    final void updateImageBounds(final int firstVisibleItem, GridView imageGrid, final ArrayList thumbInfos) {
        for (int i = firstVisibleItem; i < thumbInfos.size(); i++) {
            final View view = imageGrid.getChildAt(i - firstVisibleItem);
            final Rect bounds = new Rect();
            if (view != null) {
                final ImageView thumbView = view.findViewById(R.id.pic);
                thumbView.getGlobalVisibleRect(bounds);
            }
            ((ThumbViewInfo)thumbInfos.get(i)).setBounds(bounds);
        }
    }

    /**
     * A SimpleAdapter that attaches to each cell's picture a click listener carrying that cell's
     * position, along with the holder and lists needed to open the preview.
     */
    class ImageGridAdapter extends SimpleAdapter {

        final TopicDetailAdapter topicAdapter;
        final ForumItemHolderBase holder;
        final ArrayList thumbInfos;
        final List picUrlBig;

        ImageGridAdapter(final TopicDetailAdapter topicAdapter, Context context,
                         List<? extends Map<String, ?>> data, int resource,
                         String[] from, int[] to,
                         final ForumItemHolderBase h, final ArrayList thumbInfos, final List picUrlBig) {
            super(context, data, resource, from, to);
            this.topicAdapter = topicAdapter;
            holder = h;
            this.thumbInfos = thumbInfos;
            this.picUrlBig = picUrlBig;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view=super.getView(position, convertView, parent);
            // A new listener is set on every getView because a recycled convertView may now sit at
            // another position.
            view.findViewById(R.id.pic).setOnClickListener(new ImageClickListener(this, position));
            return view;
        }

        class ImageClickListener implements View.OnClickListener {
            final ImageGridAdapter gridAdapter;
            final int position;
            ImageClickListener(final ImageGridAdapter gridAdapter, final int pos) {
                this.gridAdapter = gridAdapter;
                position = pos;
            }
            @Override
            public void onClick(View view) {
                // Bounds are refreshed just before opening, so the preview gets each cell's
                // current screen place.
                gridAdapter.topicAdapter.updateImageBounds(gridAdapter.holder.imageGrid.getFirstVisiblePosition(), gridAdapter.holder.imageGrid, gridAdapter.thumbInfos);
                gridAdapter.topicAdapter.openImagePreview(position, gridAdapter.picUrlBig, view, gridAdapter.thumbInfos);
            }

        }
    }

    /**
     * Position 0 binds post_main, and position p binds post_list[p-1]; a negative position or a
     * null post leaves the holder unchanged.
     */
    public void bindPost(final ForumItemHolderBase holder, final int position) {
        PostItem buildPostItem = null;
        if (position == 0) {
            buildPostItem = this.topicDetail.post_main;
        } else if (position > 0) {
            buildPostItem = this.topicDetail.post_list.get(position-1);
        }

        if (buildPostItem == null) {
            return;
        }

        final String avatar_small = buildPostItem.user_avatar_small;
        final String createrNick = buildPostItem.user_nick_name;
        final String createrLevel = buildPostItem.user_lv_title;
        final String specialTitle = buildPostItem.user_spcial_title;
        final String createTime = buildPostItem.create_time;
        final String titleText = buildPostItem.title;
        final String contentText = buildPostItem.content;
        final String totalLike = buildPostItem.user_like;
        final List bigPicUrls = buildPostItem.pic_url_big;
        final String postUserId = buildPostItem.user_id;
        final String topicIdText = buildPostItem.topic_id;
        final String postIdText = buildPostItem.post_id;

        // Posts from blocked users, or from users whose activate_ind is "B" or "D", lose their
        // action and footer bars. Every other post shows them again, which resets a recycled
        // holder.
        if (activity.isBlockedUser(postUserId)) {
            holder.actionLayout.setVisibility(View.GONE);
            holder.footerLayout.setVisibility(View.GONE);
        } else if ("B".equals(buildPostItem.user_activate_ind) || "D".equals(buildPostItem.user_activate_ind)) {
            holder.actionLayout.setVisibility(View.GONE);
            holder.footerLayout.setVisibility(View.GONE);
        } else {
            holder.actionLayout.setVisibility(View.VISIBLE);
            holder.footerLayout.setVisibility(View.VISIBLE);
        }

        // titleText shows the nickname, and createrNameText shows the level title, collapsing when
        // the title is blank.
        holder.titleText.setText(createrNick);
        if (StringUtils.isBlank(createrLevel)) {
            holder.createrNameText.setText(" ");
            holder.createrNameText.setVisibility(View.GONE);
        } else {
            holder.createrNameText.setText(createrLevel);
            holder.createrNameText.setVisibility(View.VISIBLE);
        }


        // createTimeText holds the special title; when it is blank the header keeps a blank
        // visible line while replies collapse it.
        if (StringUtils.isBlank(specialTitle)) {
            if (position == 0) {
                holder.createTimeText.setText(" ");
                holder.createTimeText.setVisibility(View.VISIBLE);
            } else {
                holder.createTimeText.setText(" ");
                holder.createTimeText.setVisibility(View.GONE);
            }
        } else {
            holder.createTimeText.setText(specialTitle);
            holder.createTimeText.setVisibility(View.VISIBLE);
        }

        holder.replyTimeText.setText(createTime);
        holder.contentLink.setLinkText(contentText);
        holder.emptyText.setText(totalLike);

        // A blank avatar path gets the default drawable as a rounded image; otherwise the path is
        // loaded from the host.
        if (StringUtils.isBlank(avatar_small)) {
            ImageUtils.setRoundedImage(activity.getApplication(), holder.avatar, R.drawable.default_user_avatar);
        } else {
            final String imageUrl =  "http://" + host + avatar_small;
            Logger.logDebug("image url " + imageUrl);
            ImageLoader.loadImage( activity, imageUrl, holder.avatar, R.drawable.default_user_avatar);
        }

        // User details are stored as a tag on frameContainer for click handlers set elsewhere.
        final Map<String, String> userObj = new HashMap<String, String>();
        userObj.put("user_id", buildPostItem.user_id);
        userObj.put("nick_name", buildPostItem.user_nick_name);
        userObj.put("activate_ind", buildPostItem.user_activate_ind);
        holder.frameContainer.setTag(userObj);

        final ArrayList thumbInfos = new ArrayList<>();
        buildThumbInfos( bigPicUrls, thumbInfos);

        bindPostImages(holder, buildPostItem);

        Map<String, Object> tagObj = new HashMap<String,Object>();
        final TopicItem createdTopic = this.topicDetail.topic;

        // The cast holds because position 0 is always created with the header layout by
        // onCreateViewHolder.
        if (position == 0) {
            holder.replierNameText.setText(activity.getString(R.string.topic_already_post));
            TopicHeaderHolder headerHolder = (TopicHeaderHolder) holder;
            final Map<String, String> likeObj = new HashMap<String, String>();
            likeObj.put("topic_id", createdTopic.id);
            likeObj.put("user_id", createdTopic.creater_id);
            headerHolder.likeButton.setTag(likeObj);

            headerHolder.titleView.setText(titleText);
            headerHolder.likeCountView.setText(createdTopic.num_like);

            // The header's status area shows only when the topic has no replies.
            if (CollectionUtils.isListEmpty(topicDetail.post_list)) {
                headerHolder.contentLayout.setVisibility(View.VISIBLE);
                headerHolder.statusText.setVisibility(View.VISIBLE);

            } else {
                headerHolder.contentLayout.setVisibility(View.GONE);
                headerHolder.statusText.setVisibility(View.GONE);

            }

            tagObj.put("topic", createdTopic);
            tagObj.put("post", buildPostItem);
            tagObj.put("isMain", "Y");
        } else if (position > 0) {
            final String floorName = activity.getString(R.string.topic_reply_to);
            // The floor string resource has its placeholder filled with the post's floor value.
            holder.replierNameText.setText(ValueUtils.replacePlaceholder(floorName, buildPostItem.floor));
            PostReplyHolder replyHolder = (PostReplyHolder) holder;
            // Reply p is post_list[p-1], so size equal to position means the last reply; with 10
            // replies, position 10 is last.
            if (topicDetail.post_list.size() == position) {
                // This is the last post, need to load next page
                if (isLastPage) {
                    replyHolder.contentLayout.setVisibility(View.VISIBLE);
                    replyHolder.replyButton.setVisibility(View.GONE);
                    replyHolder.replyProgress.setVisibility(View.GONE);
                    replyHolder.statusText.setVisibility(View.VISIBLE);
                } else {
                    // Leaves the status views as the recycled holder had them; the callback
                    // decides what to show while the next page loads.
                    bottomReachListener.onViewHolderReady(holder);
                }

            } else {
                replyHolder.contentLayout.setVisibility(View.GONE);
                replyHolder.replyButton.setVisibility(View.GONE);
                replyHolder.replyProgress.setVisibility(View.GONE);
                replyHolder.statusText.setVisibility(View.GONE);
            }
            tagObj.put("topic", createdTopic);
            tagObj.put("post", buildPostItem);
        }

        // The post's owner sees numReadText and everyone else sees loadMoreText; whichever is
        // unused has its tag cleared so a recycled view keeps no stale data.
        final String currentUserId = getCurrentUserId();
        if (currentUserId.equals(postUserId)) {
            holder.numReadText.setTag(tagObj);
            holder.loadMoreText.setTag(null);
            holder.numReadText.setVisibility(View.VISIBLE);
            holder.loadMoreText.setVisibility(View.GONE);
        } else {
            holder.numReadText.setTag(null);
            holder.loadMoreText.setTag(tagObj);
            holder.numReadText.setVisibility(View.GONE);
            holder.loadMoreText.setVisibility(View.VISIBLE);
        }

        final Map<String, String> replyObj = new HashMap<String, String>();
        replyObj.put("user_id", postUserId);
        replyObj.put("topic_id", topicIdText);
        replyObj.put("post_id", postIdText);
        replyObj.put("nick_name", createrNick);
        // Read from replierNameText just set above, so the header stores the "already posted" text
        // and replies store their floor label.
        replyObj.put("floor", holder.replierNameText.getText().toString());

        holder.numReplyText.setTag(replyObj);


    }

    /**
     * "0" when no profile is set.
     */
    private String getCurrentUserId() {
        return this.userProfile != null ? this.userProfile.id : "0";
    }

    @Override
    public ForumItemHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
        // forum_font_size picks the layout: "XXLS" uses the *2 layout and "XLS" the plain one,
        // while "LS" and any other value share the _ls layout.
        if (viewType == headerViewType) {
            View v = "XXLS".equals(this.forumSettings.forum_font_size) ? LayoutInflater.from(parent.getContext()).inflate(R.layout.view_topic_post2, parent, false)
                    : "XLS".equals(this.forumSettings.forum_font_size) ? LayoutInflater.from(parent.getContext()).inflate(R.layout.view_topic_post, parent, false)
                    : "LS".equals(this.forumSettings.forum_font_size) ? LayoutInflater.from(parent.getContext()).inflate(R.layout.view_topic_post_ls, parent, false)
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.view_topic_post_ls, parent, false);

            return createHeaderHolder(v);
        } else {
            View v = "XXLS".equals(this.forumSettings.forum_font_size) ? LayoutInflater.from(parent.getContext()).inflate(R.layout.view_topic_reply2, parent, false)
                    : "XLS".equals(this.forumSettings.forum_font_size) ? LayoutInflater.from(parent.getContext()).inflate(R.layout.view_topic_reply, parent, false)
                    : "LS".equals(this.forumSettings.forum_font_size) ? LayoutInflater.from(parent.getContext()).inflate(R.layout.view_topic_reply_ls, parent, false)
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.view_topic_reply_ls, parent, false);

            return createReplyHolder(v);
        }
    }

    /**
     * Fields are wired by hand after construction; the header gets the subject, like button and
     * like count, but no reply button or progress bar.
     */
    private TopicHeaderHolder createHeaderHolder(View v) {
        TopicHeaderHolder header = new TopicHeaderHolder(v);
        header.topDivider = v;
        header.actionLayout = v.findViewById(R.id.action_layout);
        header.footerLayout = v.findViewById(R.id.footer_layout);
        header.frameContainer = v.findViewById(R.id.frame_container);
        header.bottomLayout = v.findViewById(R.id.bottom_action);
        header.nameLayout = v.findViewById(R.id.name_layout);
        header.avatar = v.findViewById(R.id.avatar);
        header.emptyText = v.findViewById(R.id.empty_text1);
        header.titleText = v.findViewById(R.id.title_text);
        header.createrNameText = v.findViewById(R.id.creater_name);
        header.createTimeText = v.findViewById(R.id.create_time);
        header.replierNameText = v.findViewById(R.id.replier_name);
        header.replyTimeText = v.findViewById(R.id.reply_time);
        header.titleView = v.findViewById(R.id.subject);
        header.contentLink = v.findViewById(R.id.content);
        header.imageGrid = v.findViewById(R.id.images_grid);
        header.likeButton = v.findViewById(R.id.top_like);
        header.likeCountView = v.findViewById(R.id.top_like_count);
        header.numReadText = v.findViewById(R.id.num_read_text);
        header.numReplyText = v.findViewById(R.id.num_reply_text);
        header.loadMoreText = v.findViewById(R.id.load_more_text);
        header.contentLayout = v.findViewById(R.id.content_layout);
        header.statusText = v.findViewById(R.id.status_text);

        return header;
    }

    /**
     * Mirrors createHeaderHolder but adds replyButton and replyProgress, and has no subject or
     * like views.
     */
    private PostReplyHolder createReplyHolder(View v) {
        PostReplyHolder reply = new PostReplyHolder(v);
        reply.topDivider = v;
        reply.actionLayout = v.findViewById(R.id.action_layout);
        reply.footerLayout = v.findViewById(R.id.footer_layout);
        reply.frameContainer = v.findViewById(R.id.frame_container);
        reply.bottomLayout = v.findViewById(R.id.bottom_action);
        reply.nameLayout = v.findViewById(R.id.name_layout);
        reply.avatar = v.findViewById(R.id.avatar);
        reply.emptyText = v.findViewById(R.id.empty_text1);
        reply.titleText = v.findViewById(R.id.title_text);
        reply.createrNameText = v.findViewById(R.id.creater_name);
        reply.createTimeText = v.findViewById(R.id.create_time);
        reply.replierNameText = v.findViewById(R.id.replier_name);
        reply.replyTimeText = v.findViewById(R.id.reply_time);
        reply.contentLink = v.findViewById(R.id.content);
        reply.imageGrid = v.findViewById(R.id.images_grid);
        reply.numReadText = v.findViewById(R.id.num_read_text);
        reply.numReplyText = v.findViewById(R.id.num_reply_text);
        reply.loadMoreText = v.findViewById(R.id.load_more_text);
        reply.contentLayout = v.findViewById(R.id.content_layout);
        reply.replyButton = v.findViewById(R.id.reply_button);
        reply.replyProgress = v.findViewById(R.id.reply_progress);
        reply.statusText = v.findViewById(R.id.status_text);

        return reply;
    }

    /**
     * Replaces all state and recomputes isLastPage without calling any notify method, so the
     * caller must refresh the list.
     */
    public void setTopicPage(final Topic_PostListLayout newPage) {
        this.topicDetail = newPage;
        this.isLastPage = isLastPage(newPage);
    }

    public void setUserProfile(final UserProfileItem userProfile) {
        this.userProfile = userProfile;
    }

    // Update topic and return position to be refreshed, -1 when the post is not found.
    public int updatePost(final TopicItem topic, final PostItem postDetailItem) {
        // The topic is replaced even when no post matches.
        this.topicDetail.topic = topic;

        // A match on the main post returns 0, and a match on reply i returns i+1, both adapter
        // positions; -1 means nothing was replaced.
        if (postDetailItem.post_id.equals(this.topicDetail.post_main.post_id)) {
            this.topicDetail.post_main = postDetailItem;
            return 0;
        } else {
            for (int i = 0; i < this.topicDetail.post_list.size(); i++) {
                PostItem item = this.topicDetail.post_list.get(i);
                if (postDetailItem.post_id.equals(item.post_id)) {
                    this.topicDetail.post_list.set(i, postDetailItem);
                    return i+1;
                }
            }
            return -1;
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0, hiding the whole topic, while any part is missing or the creator's
        // activate_ind is "D" or "B"; otherwise it is one header plus the replies.
        if (this.topicDetail == null) {
            return 0;
        }
        if (this.topicDetail.post_main == null) {
            return 0;
        }
        if (this.topicDetail.topic == null) {
            return 0;
        }

        if ("D".equals(this.topicDetail.topic.creater_activate_ind)) {
            return 0;
        }
        if ("B".equals(this.topicDetail.topic.creater_activate_ind)) {
            return 0;
        }

        if (CollectionUtils.isListEmpty(this.topicDetail.post_list)) {
            return 1;
        }
        return 1 + this.topicDetail.post_list.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return headerViewType;
        }
        return postViewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder from onCreateViewHolder extends ForumItemHolderBase, so the cast holds.
        bindPost((ForumItemHolderBase) holder, position);
    }

    public void setOnBottomReachListener(final ViewHolderCallback callback) {
        this.bottomReachListener = callback;
    }
}
