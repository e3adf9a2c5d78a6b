/*
 * Feeds a RecyclerView with a forum topic list that mixes three row kinds, chosen per item from
 * its numeric id and avatar: topics (type 1), banners (type 2) and native ads (type 3).
 * setTopicListLayout must run first to install the list. mergeTopics then folds later pages into
 * it, replacing items by id and appending new ones, while keeping a count of positive-id items and
 * an end-of-list flag. onCreateViewHolder inflates a layout sized by the stored forum font
 * setting, and onBindViewHolder routes through bindViewHolder to a per-type binder. When the last
 * topic row binds and the end flag is clear, the registered bottom callback receives that holder.
 */
package app.forum.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.Glide;
import hk.braderix.m6.bean.SystemSetting;
import hk.braderix.m6.json.forum.resp.TopicItem;
import hk.braderix.m6.json.forum.resp.Topic_TopicListLayout;
import hk.braderix.m6.utils.CollectionUtils;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.Logger;
import hk.dorvira.R;
import hk.dorvira.forum.ForumActivity;
import app.support.ImageUtils;
import app.support.ServerConfig;
import app.image.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TopicListAdapter extends RecyclerView.Adapter {
	private ForumActivity            activity;
	private SystemSetting            setting;
	/**
	 * Host that bindTopicContent puts in front of topic avatar paths. It is read once at
	 * construction.
	 */
	private String                   imageHost;
	private Topic_TopicListLayout    topicListLayout;
	/**
	 * True once the latest installed or merged page held fewer positive-id items than its page
	 * size. The last topic row then shows the end label instead of calling the bottom callback.
	 */
	private boolean                  reachedEnd;
	/**
	 * Count of items with a positive id, so negative-id banner and ad rows are excluded.
	 * setTopicListLayout recomputes it, and mergeTopics only raises it when an appended item has a
	 * positive id.
	 */
	private int                      validTopicCount;
	/**
	 * Receives the last topic row's holder while more pages may exist. It must be set before that
	 * row binds, because bindTopic calls it without a null check.
	 */
	private ViewHolderCallback       bottomReachListener;

	public TopicListAdapter(ForumActivity activity) {
		super();
		this.activity = activity;

		this.reachedEnd = false;
		this.imageHost = ServerConfig.getHost(activity.getApplicationContext());
	    // The font size in this setting is read here once and picks the layout variant that
	    // onCreateViewHolder inflates for every row.
	    this.setting = DBStoreUtils.INSTANCE.getSystemSetting(activity.getApplicationContext());
	}

	/**
	 * Folds a newly loaded page into the installed list, so setTopicListLayout must have run
	 * first. An incoming item replaces an existing item with the same id in place; otherwise it is
	 * appended. Returns the first replaced index. If nothing was replaced, it returns the incoming
	 * list's size minus one, or 0 for an empty page. Example: merging three items, none already
	 * present, appends them and returns 2. No change notification is sent here.
	 */
	public int mergeTopics(Topic_TopicListLayout merger) {
		int                   totalTopicCount = merger.topic_list.size();
		TopicItem             mergeTopicItem;
		List<TopicItem>       topicList;
		TopicItem             oldTopicItem;
		boolean               foundMerged;
		int                   mergeTopicCount = merger.topic_list.size();
		int                   result;
		result = -1;
		for(int i = 0; i < mergeTopicCount; i++){
			foundMerged = false;
			mergeTopicItem = merger.topic_list.get(i);
			// The list is re-read on every pass, so an item appended earlier in this loop can be
			// replaced by a later incoming item with the same id.
			topicList = topicListLayout.topic_list;
			int oldTopicCount = topicList.size();
			for(int j = 0; j < oldTopicCount; j++){
				oldTopicItem = topicList.get(j);
			    //--- replace
				if(oldTopicItem.id.equals(mergeTopicItem.id)) {
					// A replacement keeps the same id, so validTopicCount does not change.
					topicList.set(j, mergeTopicItem);
					if(result < 0) {
					   result = j;
					}
					foundMerged = true;
					break;
				}
			}
			if(!foundMerged) {
				topicList.add(mergeTopicItem);
				// Long.parseLong throws NumberFormatException for a non-numeric id. Banner and ad
				// rows carry negative ids and are not counted.
				if(Long.parseLong(mergeTopicItem.id) > 0) {
				   validTopicCount++;
				}
			}
		}
		// Page metadata always comes from the latest merged page, and the end flag is judged from
		// that page alone, not from the combined list.
		topicListLayout.region = merger.region;
		topicListLayout.total_page = merger.total_page;
		topicListLayout.size_per_page = merger.size_per_page;
		topicListLayout.user_profile = merger.user_profile;
		this.reachedEnd = isEndReached(merger);
		if(result < 0) {
		   //--- set last
			if(totalTopicCount - 1 < 0) {
			   return 0;
			} else {
			   return totalTopicCount - 1;
			}
		} else {
		   return result;
		}
	}

	public int getPageSize() {
		if(topicListLayout == null) {
		   return 0;
		} else {
		   // size_per_page arrives as a string, and a non-numeric value throws
		   // NumberFormatException.
		   return Integer.parseInt(topicListLayout.size_per_page);
		}
	}

	public int getValidTopicCount() {
		return validTopicCount;
	}

	/**
	 * Dispatches on the view type, so each holder is cast to the class onCreateViewHolder built
	 * for that type. An unknown type binds nothing.
	 */
	public void bindViewHolder(BaseViewHolder holder, int position) {
		int viewType = getItemViewType(position);
		switch(viewType) {
		   case 1:
				bindTopic((TopicViewHolder) holder, position);
				break;
			case 2:
				bindBanner((BannerViewHolder) holder, position);
				break;
			case 3:
				bindNativeAd((NativeAdViewHolder) holder, position);
				break;
		}
	}

	@Override
	public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch(viewType) {
		   case 1:
			   View view;
	        	   if("XXLS".equals(setting.forum_font_size)) {
	        		   view = LayoutInflater.from(parent.getContext())
		                             .inflate(R.layout.list_item_topic_xxls, parent, false);
	        	   } else if("XLS".equals(setting.forum_font_size)) {
	        		   view = LayoutInflater.from(parent.getContext())
		                             .inflate(R.layout.list_item_topic_xls, parent, false);
	        	   } else if("LS".equals(setting.forum_font_size)) {
	        		   view = LayoutInflater.from(parent.getContext())
		                             .inflate(R.layout.list_item_topic_ls, parent, false);
	        	   } else {
	        		   view = LayoutInflater.from(parent.getContext())
		                             .inflate(R.layout.list_item_topic_ls, parent, false);
	        	   }
			   TopicViewHolder vh1 = new TopicViewHolder(view);
			   // Holder fields take ids shared across the layouts. blockedLayout is the view with
			   // id adViewLayout, topicLayout is the one with downloadButton, and userLayout is
			   // the one with mediaFrame. bindTopic later tags topicLayout and userLayout with
			   // maps.
			   vh1.topBadgeLayout = view.findViewById(R.id.topBadgeLayout);
			   vh1.blockedLayout = view.findViewById(R.id.adViewLayout);
			   vh1.topicLayout = view.findViewById(R.id.downloadButton);
			   vh1.userLayout = view.findViewById(R.id.mediaFrame);
			   vh1.avatarView = view.findViewById(R.id.avatarView);
			   vh1.titleView = view.findViewById(R.id.titleView);
			   vh1.nameView1 = view.findViewById(R.id.nameView1);
			   vh1.timeView1 = view.findViewById(R.id.timeView1);
			   vh1.statsView1 = view.findViewById(R.id.statsView1);
			   vh1.nameView2 = view.findViewById(R.id.nameView2);
			   vh1.timeView2 = view.findViewById(R.id.timeView2);
			   vh1.statsView2 = view.findViewById(R.id.statsView2);
			   vh1.containerView = view.findViewById(R.id.endLayout);
			   vh1.progressView = view.findViewById(R.id.progressBar);
			   vh1.noMoreView = view.findViewById(R.id.endLabel);
			   vh1.retryView = view.findViewById(R.id.retryButton);
			   return vh1;
		   case 2:
			   if("XXLS".equals(setting.forum_font_size)) {
	        		    view = LayoutInflater.from(parent.getContext())
		                             .inflate(R.layout.list_item_topic_banner_xxls, parent, false);
	        	   } else if("XLS".equals(setting.forum_font_size)) {
			    	    view = LayoutInflater.from(parent.getContext())
		                             .inflate(R.layout.list_item_topic_banner_xls, parent, false);
	        	   } else if("LS".equals(setting.forum_font_size)) {
	        		    view = LayoutInflater.from(parent.getContext())
		                             .inflate(R.layout.list_item_topic_banner_ls, parent, false);
	        	   } else {
	        		    view = LayoutInflater.from(parent.getContext())
		                             .inflate(R.layout.list_item_topic_banner_ls, parent, false);
	        	   }
			   BannerViewHolder vh2 = new BannerViewHolder(view);
			   vh2.container = view.findViewById(R.id.adViewLayout);
			   vh2.footerLayout = view.findViewById(R.id.downloadButton);
			   vh2.mediaFrame = view.findViewById(R.id.mediaFrame);
			   vh2.avatarView = view.findViewById(R.id.avatarView);
			   vh2.titleView = view.findViewById(R.id.titleView);
			   vh2.nicknameView = view.findViewById(R.id.nicknameView);
			   vh2.infoView1 = view.findViewById(R.id.infoView1);
			   vh2.infoView2 = view.findViewById(R.id.infoView2);
			   return vh2;
		    case 3:
			   if("XXLS".equals(setting.forum_font_size)) {
			    	   view = LayoutInflater.from(parent.getContext())
		                             .inflate(R.layout.list_item_topic_ad_xxls, parent, false);
	        	   } else if("XLS".equals(setting.forum_font_size)) {
			    	  view = LayoutInflater.from(parent.getContext())
		                             .inflate(R.layout.list_item_topic_ad_xls, parent, false);
	        	   } else if("LS".equals(setting.forum_font_size)) {
	        		  view = LayoutInflater.from(parent.getContext())
		                             .inflate(R.layout.list_item_topic_ad_ls, parent, false);
	        	   } else {
	        		  view = LayoutInflater.from(parent.getContext())
		                             .inflate(R.layout.list_item_topic_ad_ls, parent, false);
	        	   }
				NativeAdViewHolder vh3 = new NativeAdViewHolder(view);
				vh3.container = view.findViewById(R.id.adListLayout);
				vh3.nativeAdView = view.findViewById(R.id.adView);
				vh3.contentLayout = view.findViewById(R.id.adViewLayout);
				vh3.callToActionView = view.findViewById(R.id.downloadButton);
				vh3.mediaFrame = view.findViewById(R.id.mediaFrame);
				vh3.iconView = view.findViewById(R.id.avatarView);
				vh3.headlineView = view.findViewById(R.id.titleView);
				vh3.bodyView = view.findViewById(R.id.nicknameView);
				vh3.extraView1 = view.findViewById(R.id.infoView1);
				vh3.extraView2 = view.findViewById(R.id.infoView2);
				// Register the view used for each individual asset.
				vh3.nativeAdView.setHeadlineView(vh3.headlineView);
				vh3.nativeAdView.setBodyView(vh3.bodyView);
				vh3.nativeAdView.setIconView(vh3.iconView);
				vh3.nativeAdView.setCallToActionView(vh3.callToActionView);
				return vh3;
			 default:
				// Unknown view types yield no holder; getItemViewType only returns 1, 2 or 3.
				return null;
		}
	}

	/**
	 * Treats a page as the last one when it is empty or holds fewer positive-id items than its
	 * page size. Example: size_per_page 20 with 18 topics and 2 ads counts 18, and 18 < 20 marks
	 * the end.
	 */
	private boolean isEndReached(Topic_TopicListLayout mergedResult) {
		if(CollectionUtils.isListEmpty(mergedResult.topic_list)) {
		   return true;
		}
		int pageSize = Integer.parseInt(mergedResult.size_per_page);
		int topicCount = mergedResult.topic_list.size();
		int validCount = 0;
		TopicItem topicItem;
		for(int i = 0; i < topicCount; i++) {
			topicItem = mergedResult.topic_list.get(i);
			if(Long.parseLong(topicItem.id) > 0) {
			   validCount++;
			}
		}
		return validCount < pageSize;
	}

	/**
	 * Installs a fresh list whose topic_list must be non-null. It resets validTopicCount to the
	 * number of positive-id items and sets the end flag from this list. It sends no change
	 * notification.
	 */
	public void setTopicListLayout(Topic_TopicListLayout topicListLayout) {
		this.topicListLayout = topicListLayout;
		this.validTopicCount = 0;
		int topicCount = topicListLayout.topic_list.size();
		for(int i = 0; i < topicCount; i++) {
			if(Long.parseLong(topicListLayout.topic_list.get(i).id) > 0) {
			   validTopicCount++;
			}
		}
		//--- check end
		this.reachedEnd = isEndReached(topicListLayout);
	}

	/**
	 * Replaces the item whose id matches tmpTopic's and refreshes only that row. It tries pos
	 * first, then scans the whole list for the id, and a list with no match stays unchanged. pos
	 * must be non-negative, and a pos at or past the list size makes the call return before any
	 * lookup.
	 */
	public void updateTopic(int pos, TopicItem tmpTopic) {
		if(this.topicListLayout == null) {
		   return;
	    }
		if(this.topicListLayout.topic_list == null) {
		   return;
		}
		int totalTopicCount = topicListLayout.topic_list.size();
		if(pos >= totalTopicCount) {
		   return;
		}
		if(topicListLayout.topic_list.get(pos).id.equals(tmpTopic.id)) {
			topicListLayout.topic_list.set(pos,  tmpTopic);
			notifyItemChanged(pos);
			return;
		}
		for(int i = 0; i < topicListLayout.topic_list.size(); i++) {
			if(topicListLayout.topic_list.get(i).id.equals(tmpTopic.id)) {
			   topicListLayout.topic_list.set(i, tmpTopic);
			   notifyItemChanged(i);
			   //--- break the loop
			   break;
			}
		}
	}

	@Override
	public int getItemCount() {
		if(topicListLayout == null) {
		   return 0;
		} else if(CollectionUtils.isListEmpty(topicListLayout.topic_list)) {
		   return 0;
		} else {
		   return topicListLayout.topic_list.size();
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Negative ids mark promoted rows: with a non-blank avatar they become banners (2), and
		// without one they become native ads (3). Zero and positive ids are topics (1), though
		// only positive ids count toward validTopicCount.
		TopicItem tmpTopic = topicListLayout.topic_list.get(position);
		if(Long.parseLong(tmpTopic.id) < 0) {
		   if(StringUtils.isBlank(tmpTopic.creater_avatar_small)) {
		       return 3;
		   } else {
		       return 2;
		   }
		} else {
		   return 1;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindViewHolder((BaseViewHolder) holder, position);
	}

	private void bindBanner(BannerViewHolder holder, int position) {
		TopicItem tmpTopic = topicListLayout.topic_list.get(position);
		// The banner's target URL is carried in the container's tag under the key url.
		Map map = new HashMap();
		map.put("url", tmpTopic.adv_url);
		holder.container.setTag(map);
		holder.container.setVisibility(View.VISIBLE);
		String creater_avatar_small = tmpTopic.creater_avatar_small;
		String title = tmpTopic.title;
		String creater_nickname = tmpTopic.creater_nickname;
		holder.titleView.setText(title);
		holder.nicknameView.setText(creater_nickname);
		if(StringUtils.isBlank(creater_avatar_small)) {
		   ImageUtils.setRoundedImage(activity.getApplicationContext(), holder.avatarView, R.drawable.blank);
		} else {
		   // Banner avatars are loaded exactly as given, without the imageHost prefix that topic
		   // avatars receive.
		   ImageLoader.loadImage(activity.getApplicationContext(), creater_avatar_small, holder.avatarView, R.drawable.blank);
		}
	}

	private void bindNativeAd(NativeAdViewHolder holder, int position) {
		NativeAd tmpNativeAd;
		// The activity is asked for a native ad on every bind. When it returns none, both the ad
		// view and its container are hidden, so the row takes no space.
		tmpNativeAd = activity.pickRandomNativeAd();
		if(tmpNativeAd == null) {
		   holder.nativeAdView.setVisibility(View.GONE);
		   //-- hide container
		   holder.container.setVisibility(View.GONE);
		}  else {
		   populateNativeAd(tmpNativeAd, holder.nativeAdView);
		   //-- show container
		   holder.container.setVisibility(View.VISIBLE);
		   holder.nativeAdView.setVisibility(View.VISIBLE);
		}
	}

	private void bindTopic(TopicViewHolder holder, int position) {
		TopicItem tmpTopic = topicListLayout.topic_list.get(position);
		// Only the row at position 0 shows the top badge, and every other row hides it again after
		// recycling.
		if(position == 0) {
		   holder.topBadgeLayout.setVisibility(View.VISIBLE);
	    } else {
		   holder.topBadgeLayout.setVisibility(View.GONE);
		}
		// blockedLayout is hidden for a blocked topic, a blocked creator, or a creator whose
		// activate_ind is B or D; otherwise it is shown.
		if(activity.isBlockedTopic(tmpTopic.id)) {
		   holder.blockedLayout.setVisibility(View.GONE);
		} else if(activity.isBlockedUser(tmpTopic.creater_id)) {
		   holder.blockedLayout.setVisibility(View.GONE);
		} else {
		   if("B".equals(tmpTopic.creater_activate_ind) || "D".equals(tmpTopic.creater_activate_ind)) {
			   holder.blockedLayout.setVisibility(View.GONE);
			} else {
			   holder.blockedLayout.setVisibility(View.VISIBLE);
			}
		}
		//--- set tag
		Map map = new HashMap();
		// The tag maps carry the creator's details on userLayout, and the topic id and its
		// position as a string on topicLayout.
		map.put("user_id", tmpTopic.creater_id);
		map.put("nick_name", tmpTopic.creater_nickname);
		map.put("activate_ind", tmpTopic.creater_activate_ind);
		holder.userLayout.setTag(map);
		Map map2 = new HashMap();
		map2.put("topic_id", tmpTopic.id);
		map2.put("position", position + "");
		holder.topicLayout.setTag(map2);
		bindTopicContent(holder, tmpTopic);
		//---- check the last row
		if(position == this.getItemCount() - 1) {
		   // Only a topic row in the last position reaches this check. If the list ends with a
		   // banner or ad row, neither the end label nor the callback fires. When the end is not
		   // reached, this branch sets no footer visibility itself and hands the holder to the
		   // callback.
		   if(reachedEnd) {
			   holder.containerView.setVisibility(View.VISIBLE);
			   holder.retryView.setVisibility(View.GONE);
			   holder.progressView.setVisibility(View.GONE);
			   holder.noMoreView.setVisibility(View.VISIBLE);
			} else {
			   bottomReachListener.onViewHolderReady(holder);
			}
		} else {
		   // Rows that are not last hide the whole footer, which clears any state left over from a
		   // recycled holder that was last before.
		   holder.containerView.setVisibility(View.GONE);
		   holder.retryView.setVisibility(View.GONE);
		   holder.progressView.setVisibility(View.GONE);
		   holder.noMoreView.setVisibility(View.GONE);
		}
	}

	private void bindTopicContent(TopicViewHolder holder, TopicItem tmpTopic) {
		String creater_avatar_small = tmpTopic.creater_avatar_small;
		String title = tmpTopic.title;
		String creater_nickname = tmpTopic.creater_nickname;
		String create_time = tmpTopic.create_time;
		String num_read = tmpTopic.num_read;
		String num_reply = tmpTopic.num_reply;
		String replier_nickname = tmpTopic.replier_nickname;
		String reply_time = tmpTopic.reply_time;
		holder.titleView.setText(title);
		// Without a replier, the creator moves to the second line and the first line is blanked.
		// Example: creator A at time T with 3 replies and 50 reads shows A, @T and 3/50 on line
		// two. With a replier, line one holds the creator and line two shows the replier's name
		// and reply time.
		if(StringUtils.isBlank(replier_nickname)) {
		   holder.nameView1.setText("");
		   holder.timeView1.setText("");
		   holder.statsView1.setText("");
		   holder.nameView2.setText(creater_nickname);
		   holder.timeView2.setText("@" + create_time);
		   holder.statsView2.setText(num_reply + "/" + num_read);
		} else {
		   holder.nameView1.setText(creater_nickname);
		   holder.timeView1.setText("@" + create_time);
		   holder.statsView1.setText(num_reply + "/" + num_read);
		   holder.nameView2.setText(replier_nickname);
		   holder.timeView2.setText("");
		   holder.statsView2.setText(reply_time);
		}
		if(StringUtils.isBlank(creater_avatar_small)) {
		   ImageUtils.setRoundedImage(activity.getApplicationContext(), holder.avatarView, R.drawable.blank);
		} else {
		   // Topic avatars are paths on imageHost, joined to it with an http scheme.
		   String imageUrl = "http://" + this.imageHost + creater_avatar_small;
		   Logger.logDebug("image url " + imageUrl);
		   ImageLoader.loadImage(activity.getApplicationContext(), imageUrl, holder.avatarView, R.drawable.blank);
		}
	}

	public void setOnBottomReachListener(ViewHolderCallback callback) {
		this.bottomReachListener = callback;
	}

	/**
	 * Fills the asset views registered in onCreateViewHolder from the ad, then attaches the ad to
	 * adView as the last step.
	 */
	private void populateNativeAd(NativeAd nativeAd, NativeAdView adView) {
		((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
		((TextView) adView.getBodyView()).setText(nativeAd.getBody());
		// The icon goes into a list. A missing icon shows the rounded blank_ad drawable, and a
		// present one loads through Glide with blank_ad as its placeholder.
		List<NativeAd.Image> iconList = new ArrayList<>();
		NativeAd.Image adIcon = nativeAd.getIcon();
		if(adIcon != null) {
		   iconList.add(adIcon);
		}
		final ImageView imageView = (ImageView) adView.getIconView();
		if(CollectionUtils.isListEmpty(iconList)) {
			ImageUtils.setRoundedImage(activity.getApplicationContext(), imageView, R.drawable.blank_ad);
		} else if (!CollectionUtils.isListEmpty(iconList)) {
			Glide.with(this.activity.getApplicationContext())
					.load(iconList.get(0).getUri())
					.asBitmap()
					.centerCrop()
					.placeholder(R.drawable.blank_ad)
					.into(new BitmapImageViewTarget(imageView) {
							  @Override
							  protected void setResource(Bitmap resource) {
								  RoundedBitmapDrawable circularBitmapDrawable =
										  RoundedBitmapDrawableFactory.create(activity.getResources(), resource);
								  circularBitmapDrawable.setCircular(true);
								  imageView.setImageDrawable(circularBitmapDrawable);
							  }
						  }
					);
		}
		// setNativeAd runs after the asset views hold their content, which ties those registered
		// views to this ad.
		adView.setNativeAd(nativeAd);
	}
}
