/*
 * Post list response holding the topic, the main post, one page of posts, and paging values kept
 * as strings.
 */
package hk.braderix.m6.json.forum.resp;

import java.util.List;

public class Topic_PostListLayout extends BaseLayout {
	public TopicItem topic;
	public List<PostItem> post_list;
	public PostItem post_main;
	public String pager;
	public String size_per_page;
	public String total_page;
	public String push_current_page_index;
}
