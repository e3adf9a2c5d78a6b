/*
 * Topic list response holding topics, the region, paging counts as strings and a user profile.
 */
package hk.braderix.m6.json.forum.resp;

import java.util.List;

public class Topic_TopicListLayout extends BaseLayout {
	public List<TopicItem> topic_list;
	public String region;
	public String size_per_page;
	public String total_page;
	public UserProfileItem user_profile;
}
