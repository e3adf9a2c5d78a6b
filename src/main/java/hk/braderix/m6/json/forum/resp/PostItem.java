/*
 * One post within a topic as returned in responses: ids, author level data, times, text, and
 * separate lists of small and big picture URLs. Most fields stay null when the response omits
 * them, while user_spcial_title and adv_url default to empty strings.
 */
package hk.braderix.m6.json.forum.resp;

import java.util.List;

public class PostItem {
	public String topic_id;
	public String post_id;
	public String floor;
	public String user_id;
	public String user_nick_name;
	public String user_lv;
	public String user_lv_title;
	public String user_gs_lv;
	public String user_gs_lv_title;
	public String user_spcial_title = "";
	public String create_time;
	public String modify_time;
	public String title;
	public String content;
	public List<String> pic_url_small;
	public List<String> pic_url_big;
	public String modified_count;
	public String post_status_ind;
	public String adv_url = "";
	public String user_like;
	public String user_avatar_small;
	public String user_activate_ind;
}
