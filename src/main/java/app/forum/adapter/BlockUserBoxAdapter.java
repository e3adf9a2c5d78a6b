/*
 * Shows a fixed menu of two rows: row 0 opens BlockTopicActivity and row 1 opens
 * BlockUserActivity. Each row is labelled with its title and the size of a matching list.
 * bindSection stores the row index as the row view's tag, and onSectionClick reads it back to pick
 * the title and the screen to open.
 */
package app.forum.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import hk.braderix.m6.utils.CollectionUtils;
import hk.dorvira.R;
import hk.dorvira.forum.BlockTopicActivity;
import hk.dorvira.forum.BlockTopicUserBoxActivity;
import hk.dorvira.forum.BlockUserActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlockUserBoxAdapter extends RecyclerView.Adapter {

    private BlockTopicUserBoxActivity activity;
    /**
     * sectionIcons and sectionTitles run parallel to row positions, with index 0 for topics and 1
     * for users; getItemCount must stay at 2 to match them.
     */
    private int[] sectionIcons;
    private String[] sectionTitles;

    /**
     * These lists are only counted for the row labels, and a null list counts as 0.
     */
    private List topicSection;
    private List userSection;

    public BlockUserBoxAdapter(BlockTopicUserBoxActivity activity){
        this.activity = activity;
        Context context = activity.getApplicationContext();

        this.sectionIcons = new int[2];
        this.sectionTitles = new String[2];

        this.sectionIcons[0] = R.drawable.ic_block_black_18dp;
        this.sectionIcons[1] = R.drawable.ic_group_black_18dp;

        this.sectionTitles[0] = context.getString(R.string.block_topic);
        this.sectionTitles[1] = context.getString(R.string.block_user);

    }

    public void onSectionClick(View v){
        // The tag is the row position set in bindSection. Its title goes to the opened screen
        // under the key title, and positions other than 0 or 1 open nothing.
        int position = (Integer)v.getTag();
        String title = this.sectionTitles[position];

        Map optionsMap = new HashMap();
        optionsMap.put("title", title);
        if(position ==0){
            this.activity.startActivityWithExtras(BlockTopicActivity.class, optionsMap, false);
        } else if(position == 1){
            this.activity.startActivityWithExtras(BlockUserActivity.class, optionsMap, false);
        }
    }

    public void bindSection(MsgBoxViewHolder holder, int position){
        holder.icon.setImageResource(this.sectionIcons[position]);
        holder.badge.setVisibility(View.GONE);
        holder.container.setTag(position);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSectionClick(v);
            }
        });

        int count = 0;
        if(position == 0){
            count = CollectionUtils.isListEmpty(this.topicSection) ? 0 : this.topicSection.size();
        } else if(position == 1){
            count = CollectionUtils.isListEmpty(this.userSection) ? 0 : this.userSection.size();
        }
        // With 3 topics in topicSection, row 0 reads the topic title followed by ( 3 ).
        holder.title.setText(sectionTitles[position] + " ( " + count + " )");
    }

    @Override
    public MsgBoxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflated root must be a LinearLayout, since it is cast to one and used as the
        // clickable container.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.forum_item_msgbox_layout, parent, false);
        MsgBoxViewHolder holder = new MsgBoxViewHolder(itemView);

        holder.container = (LinearLayout) itemView;
        holder.icon = (ImageView) itemView.findViewById(R.id.icon);
        holder.title = (TextView) itemView.findViewById(R.id.title);
        holder.badge = (ImageView) itemView.findViewById(R.id.badge);

        return holder;
    }

    /**
     * Does not notify, so the count in the label only changes when the rows are bound again.
     */
    public void setTopicSection(List sections){
        this.topicSection = sections;
    }

    public void setUserSection(List sections){
        this.userSection = sections;
    }

    @Override
    public int getItemCount() {
        return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindSection((MsgBoxViewHolder)holder, position);
    }
}
