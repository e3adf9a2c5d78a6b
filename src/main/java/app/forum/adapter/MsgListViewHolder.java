/*
 * Caches the views of one message-list row for MsgListAdapter: avatar, text fields, new badge,
 * selection checkbox and the footer shown under the last row.
 */
package app.forum.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class MsgListViewHolder extends RecyclerView.ViewHolder  {

    public LinearLayout contentLayout;
    /**
     * The tap area around the checkbox; taps here go through the same row handler as
     * contentLayout.
     */
    public FrameLayout checkArea;
    public ImageView avatar;
    public TextView titleText;
    public TextView dateText;
    public TextView replyText;
    public TextView viewsText;
    public TextView nickNameText;
    public TextView levelText;
    public TextView countText;
    public ImageView newBadge;

    public CheckBox checkBox;
    /**
     * The footer group of loading container, progress bar, end text and retry button;
     * MsgListAdapter shows it only on the last row.
     */
    public LinearLayout loadingContainer;
    public ProgressBar progressBar;
    public TextView endText;
    public Button retryButton;
    public LinearLayout root;
    private View rootView;

    public MsgListViewHolder(View itemView) {
        super(itemView);

        this.rootView = itemView;
    }



}
