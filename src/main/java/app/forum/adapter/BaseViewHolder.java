/*
 * Common holder supertype that lets the topic adapter create and bind all three row kinds through
 * one type.
 */
package app.forum.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

	public BaseViewHolder(View itemView) {
		super(itemView);
	}
}
