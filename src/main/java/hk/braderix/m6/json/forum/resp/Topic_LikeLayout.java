/*
 * Like response carrying one topic item and one post item.
 */
package hk.braderix.m6.json.forum.resp;

public class Topic_LikeLayout extends BaseLayout {
	public TopicItem topic_item;
	public PostItem post_item;
}
