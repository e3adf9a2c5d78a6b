/*
 * Holds the view references of a native ad row. The adapter fills the public fields after
 * inflation and registers the headline, body, icon and call-to-action views with nativeAdView. Ad
 * assets are later bound through nativeAdView.
 */
package app.forum.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAdView;

public class NativeAdViewHolder extends BaseViewHolder {
	public LinearLayout   container;
	private View itemView;

	public NativeAdView nativeAdView;
	public LinearLayout contentLayout;
	public LinearLayout callToActionView;

	public FrameLayout mediaFrame;
	public ImageView iconView;
	public TextView headlineView;
	public TextView bodyView;
	public TextView    extraView1;
	public TextView    extraView2;

	public NativeAdViewHolder(View itemView) {
		super(itemView);
		this.itemView = itemView;
	}
}
