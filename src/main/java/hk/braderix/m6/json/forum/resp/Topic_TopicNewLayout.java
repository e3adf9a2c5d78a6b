/*
 * Response that adds only a topic_id to the base status fields.
 */
package hk.braderix.m6.json.forum.resp;

public class Topic_TopicNewLayout extends BaseLayout {
	public String topic_id;
}
