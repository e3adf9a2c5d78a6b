/*
 * Abstract view holder declaring public slots for the views of a forum item row, such as the
 * avatar, texts, link, image grid and layouts. The constructor only keeps the root view, so every
 * public field stays null until the code creating a subclass looks the view up and assigns it.
 */
package app.forum.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import hk.braderix.m6.widget.LinkView;
import hk.braderix.m6.widget.MyGridView;

public abstract class ForumItemHolderBase extends RecyclerView.ViewHolder {

    private View rootView;

    public ImageView avatar;
    public TextView titleText, createrNameText, createTimeText, replierNameText, replyTimeText, numReadText, numReplyText;
    public LinkView contentLink;
    public FrameLayout frameContainer;
    public View topDivider;
    public LinearLayout actionLayout, contentLayout, nameLayout, bottomLayout, footerLayout;
    public TextView loadMoreText, emptyText, statusText;
    public MyGridView imageGrid;

    public ForumItemHolderBase(View view) {
        super(view);
        rootView = view;
    }
}
