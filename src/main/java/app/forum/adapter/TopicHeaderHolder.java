/*
 * Holder for the topic's main post row, adding subject, like count and like button views that
 * TopicDetailAdapter's createHeaderHolder assigns.
 */
package app.forum.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class TopicHeaderHolder extends ForumItemHolderBase {
    private View rootView;
    public TextView titleView;
    public TextView likeCountView;
    public ImageView likeButton;


    public TopicHeaderHolder(View itemView) {
        super(itemView);
        rootView = itemView;
    }
}
