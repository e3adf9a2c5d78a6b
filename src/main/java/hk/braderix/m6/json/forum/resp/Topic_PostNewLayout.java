/*
 * Response that adds only a post_id to the base status fields.
 */
package hk.braderix.m6.json.forum.resp;

public class Topic_PostNewLayout extends BaseLayout {
	public String post_id;
}
