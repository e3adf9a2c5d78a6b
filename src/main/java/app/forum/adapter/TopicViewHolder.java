/*
 * Caches the views of one topic row, footer included, in public fields that start null, so binding
 * code reads them directly without looking them up again.
 */
package app.forum.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Topic row of TopicListAdapter and UserTopicListAdapter with its load-more footer. The views are
 * assigned by the adapter after construction; the footer fields are the ones ForumFragment and
 * UserTopicActivity drive.
 */
public class TopicViewHolder extends BaseViewHolder {

    public LinearLayout containerView;
    public ProgressBar progressView;
    public TextView noMoreView;
    public Button retryView;

    public View topBadgeLayout, blockedLayout, topicLayout, userLayout;
    public ImageView avatarView;
    public TextView titleView, nameView1, timeView1, statsView1, nameView2, timeView2, statsView2;

    /**
     * UserTopicListAdapter fills this group, from topDivider to lastReplyText, plus the footer
     * fields from its layout ids; it leaves the other view fields null.
     */
    public LinearLayout topDivider, actionLayout, contentLayout;
    public FrameLayout frameContainer;
    public TextView titleText, createrNameText, createrTimeText, statsText, replierNameText, replierTimeText, lastReplyText;

    public TopicViewHolder(View itemView) {
        super(itemView);
    }
}
