/*
 * Gives a view pager one ForumFragment per tab, built from two parallel arrays where titles and
 * region values share an index. Each new fragment gets its tab's region and the shared default
 * region.
 */
package app.forum.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.forum.ForumFragment;
import hk.braderix.m6.utils.CollectionUtils;

import java.util.Arrays;
import java.util.List;

public class BlockPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private List titles;
    private List regions;
    private String defaultRegion;
    private Context context;

    /**
     * tabs needs at least as many entries as tabTitles, because the page count follows the titles
     * and getItem reads regions at the same position.
     */
    public BlockPagerAdapter(Context context, FragmentManager fm, String[] tabTitles, String[] tabs, String defaultRegion){
        super(fm);
        this.context = context;
        this.titles = Arrays.asList(tabTitles);
        this.regions = Arrays.asList(tabs);
        this.defaultRegion = defaultRegion;
    }

    @Override
    public int getCount() {
        return CollectionUtils.isListEmpty(this.titles) ? 0 : this.titles.size();
    }

    @Override
    public Fragment getItem(int i) {
        ForumFragment fragment = new ForumFragment();

        fragment.setCurrentRegion((String)regions.get(i));
        fragment.setDefaultRegion(defaultRegion);

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return (String)titles.get(position);
    }
}
