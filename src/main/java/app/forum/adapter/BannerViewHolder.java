/*
 * Holds the view references of a banner row in the topic list. Its public fields stay null until
 * the adapter's onCreateViewHolder fills them by view id, and binding then writes into them.
 */
package app.forum.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BannerViewHolder extends BaseViewHolder {
	public LinearLayout   container;
	private View itemView;

	public LinearLayout footerLayout;
	public FrameLayout mediaFrame;
	public ImageView avatarView;

	public TextView titleView;
	public TextView nicknameView;

	public TextView infoView1;
	public TextView infoView2;
	public BannerViewHolder(View itemView) {
		super(itemView);
		this.itemView = itemView;
	}
}
