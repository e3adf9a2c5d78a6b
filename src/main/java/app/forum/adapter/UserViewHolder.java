/*
 * Holds the views of one user row. The constructor keeps only the root, and
 * UserListAdapter.onCreateViewHolder finds and assigns every public field right after creating it.
 */
package app.forum.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class UserViewHolder extends RecyclerView.ViewHolder {

    private View rootView;
    public ImageView avatarView;
    public TextView nameText;
    public LinearLayout topDivider, actionLayout, footerLayout;
    public Button loadMoreButton;
    public TextView loadMoreText;
    public ProgressBar loadingProgress;

    public UserViewHolder(View view) {
        super(view);
        rootView = view;
    }
}
