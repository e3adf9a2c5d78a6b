/*
 * Caches the views of one message-box row so MsgBoxAdapter can fill them in without looking them
 * up again.
 */
package app.forum.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class MsgBoxViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout container;
    public ImageView icon;
    public TextView title;
    public ImageView badge;
    /**
     * Keeps the inflated row view; nothing in this class reads it.
     */
    private View rootView;

    public MsgBoxViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
    }
}
