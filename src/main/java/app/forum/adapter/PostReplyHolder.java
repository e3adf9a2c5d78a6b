/*
 * Reply row holder that adds a reply button and a progress bar, which TopicDetailAdapter's
 * createReplyHolder assigns.
 */
package app.forum.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

public class PostReplyHolder extends ForumItemHolderBase {
    private View rootView;

    public ProgressBar replyProgress;
    public Button replyButton;

    public PostReplyHolder(View itemView) {
        super(itemView);
        rootView = itemView;
    }
}
