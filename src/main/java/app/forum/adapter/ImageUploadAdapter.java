/*
 * Shows a draggable grid of ImageUpLoadItemBean entries whose data type picks the look and tap
 * action of each row: "camera" and "note" rows show a drawable resource, and every other type is
 * drawn as an uploaded picture with a delete button. The activity owns the item list, and this
 * adapter changes it in place: it reorders items on drag, removes them on swipe, and removes them
 * from the delete button before asking the activity to rebind. Picture rows load the small image
 * from the configured host over http. Tapping one hands the listener the big-picture thumb infos
 * for every picture row. The context is captured in onCreateViewHolder, so binding only works
 * after at least one holder has been created.
 */
package app.forum.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.support.ServerConfig;
import com.bumptech.glide.Glide;
import hk.braderix.m6.bean.ImageUpLoadItemBean;
import hk.braderix.m6.utils.CollectionUtils;
import hk.braderix.m6.widget.SquareImageView;
import hk.braderix.m6.widget.dragRecyclerview.helper.MyItemTouchCallback;
import hk.braderix.m6.widget.previewlibrary.entity.ThumbViewInfo;
import hk.dorvira.forum.DraggableBaseActivity;
import hk.dorvira.forum.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageUploadAdapter extends RecyclerView.Adapter<ImageUploadAdapter.ImageItemHolder> implements MyItemTouchCallback.ItemTouchAdapter {

    /**
     * Taken from the parent in onCreateViewHolder and handed to Glide in bindItem, so it stays
     * null until the first holder is created.
     */
    private Context context;
    // 数据集合
    private List items;
    private int itemLayoutId;
    private DraggableBaseActivity activity;
    private String imageHost;

    public ImageUploadAdapter(DraggableBaseActivity activity, int itemLayoutId, List items) {
        this.items = items;
        this.itemLayoutId = itemLayoutId;
        this.activity = activity;

        this.imageHost = ServerConfig.getHost(activity.getApplicationContext());
    }

    /**
     * Adds one ThumbViewInfo per "image" item, in list order, and skips every other type, so thumb
     * indices count only pictures; for [image A, camera, image B] B's info is at index 1 while its
     * row is at position 2.
     */
    private void collectThumbInfos(final List images, final ArrayList thumbInfos) {
        for (int i = 0; i < images.size(); i++) {
            final ImageUpLoadItemBean imageUpLoadItemBean = (ImageUpLoadItemBean)images.get(i);
            final String type = imageUpLoadItemBean.getData_type();
            if( !type.equals("image") ) {
                continue;
            }

            final String url = "http://" + imageHost + imageUpLoadItemBean.getPic_big();
            ThumbViewInfo info = new ThumbViewInfo(url);
            thumbInfos.add(info);
        }
    }

    /**
     * Returns the raw pic_small paths, without the host prefix, of "image" items in list order;
     * the result is an empty new list when CollectionUtils reports the items empty.
     */
    public List getSmallPicUrls() {
        final List smallPicUrls = new ArrayList();
        if (CollectionUtils.isListEmpty(items)) {
            return smallPicUrls;
        }
        final int count = items.size();
        for (int i = 0; i < count; i++) {
            final ImageUpLoadItemBean imageUpLoadItemBean = (ImageUpLoadItemBean)items.get(i);
            final String type = imageUpLoadItemBean.getData_type();
            if ("image".equals(type)) {
                final String url = imageUpLoadItemBean.getPic_small();
                smallPicUrls.add(url);
            }
        }
        return smallPicUrls;
    }

    @Override
    public void onMove(int fromPos, int targetPos) {
        // The last two positions are fixed slots: a drag that starts or ends on either is ignored,
        // so with 5 items only positions 0 to 2 can be reordered.
        if (fromPos == items.size()-2) return;
        if (fromPos == items.size()-1) return;
        if (targetPos == items.size()-1) return;
        if (targetPos == items.size()-2) return;

        //先交换，再更新
        if (fromPos < targetPos) {
            // Adjacent swaps walk the dragged item one step at a time, so the items in between
            // shift by one; dragging 0 to 2 on [a,b,c] gives [b,a,c] then [b,c,a].
            for (int i = fromPos; i < targetPos; i++) {
                Collections.swap(items, i, i + 1);
            }

        } else {
            for (int i = fromPos; i > targetPos; i--) {
                Collections.swap(items, i, i - 1);
            }

        }
        // Called after the list is reordered so the RecyclerView's move animation matches the
        // data.
        notifyItemMoved(fromPos, targetPos);
    }

    @Override
    public void onSwiped(int pos) {
        //在侧滑的时候  移除数据，并更新
        items.remove(pos);
        // Unlike onMove, this has no guard for the last two slots.
        notifyItemRemoved(pos);
    }


    @Override
    public ImageItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stored for bindItem's Glide calls.
        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        return new ImageItemHolder(v);
    }

    /**
     * Optional; every click handler checks it for null, so without it picture and note taps do
     * nothing.
     */
    private ItemActionListener listener ;

    public void setOnItemClickListener(ItemActionListener listener) {
        this.listener = listener;
    }
    @Override
    public void onBindViewHolder(final ImageItemHolder holder, final int position) {
        bindItem(holder, position);
    }

    /**
     * Only "image" rows show the delete button. For "camera" and "note" rows, getData must hold an
     * Integer drawable resource id, because it is cast before loading.
     */
    public void bindItem(final ImageItemHolder holder, final int position) {
        ImageUpLoadItemBean obj = (ImageUpLoadItemBean) items.get(position);
        final String type = obj.getData_type();
        if (type.equals("image")) {
            holder.deleteView.setVisibility(View.VISIBLE);
        } else {
            holder.deleteView.setVisibility(View.GONE);
        }

        if (type.equals("camera")) {
            Glide.with(context)
                    .load((Integer) obj.getData())
                    .placeholder(R.drawable.default_avatar)
                    .into(holder.imageView);


            // An empty listener replaces whatever handler a recycled view carried from a picture
            // or note row.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the camera item has no click action here
                }

            });
        } else if (type.equals("note")) {
            Glide.with(context)
                    .load((Integer) obj.getData())
                    .placeholder(R.drawable.default_avatar)
                    .into(holder.imageView);


            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onNoteClick(v, position);
                    }
                }

            });
        } else {
            // Any type other than camera or note reaches this branch and is treated as an uploaded
            // picture.
            final String imageUrl = "http://" + imageHost + obj.getPic_small();
            Glide.with(context)
                    .load(imageUrl)
                    .placeholder(R.drawable.default_avatar) // place holder
                    .into(holder.imageView);

            // Rebuilt from the whole list on each bind of a picture row. The listener receives the
            // adapter position, which also counts non-picture rows, together with this
            // picture-only list.
            final ArrayList thumbInfos = new ArrayList<>();
            collectThumbInfos(this.items, thumbInfos);

            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onImageClick(v, position, thumbInfos);
                    }
                }

            });

            // remove the file when user click on the delete button
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the row's current position, which a drag may have changed since bind,
                    // and sends no notify call; the activity's bindDraggableViews refreshes the list.
                    items.remove(holder.getAdapterPosition());
                    activity.bindDraggableViews();
                }
            });

        }

    }




    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the square thumbnail and the delete icon, both found by id in the inflated item
     * layout.
     */
    public class ImageItemHolder extends RecyclerView.ViewHolder {

        public SquareImageView imageView;

        public ImageView deleteView;


        public ImageItemHolder(View item) {
            super(item);
            imageView = item.findViewById(R.id.pic);
            deleteView = item.findViewById(R.id.deleteView);
        }
    }

    /**
     * Implemented by the host to open a picture preview or handle a note tap; pos is the adapter
     * position captured at bind time.
     */
    public interface ItemActionListener {
         void onImageClick(View view, int pos, final ArrayList thumbInfos) ;
         void onNoteClick(View view, int pos) ;
    }
}
