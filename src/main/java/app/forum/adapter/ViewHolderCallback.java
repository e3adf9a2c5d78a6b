/*
 * Receives a RecyclerView view holder once it is ready for use.
 */
package app.forum.adapter;

import androidx.recyclerview.widget.RecyclerView;

public interface ViewHolderCallback {

    public void onViewHolderReady(RecyclerView.ViewHolder holder);
}
