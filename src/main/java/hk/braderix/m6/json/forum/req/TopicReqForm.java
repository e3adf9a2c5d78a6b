/*
 * Request fields for forum topic and post calls. Every field is a String except pic_list, and
 * fields that are not set stay null.
 */
package hk.braderix.m6.json.forum.req;

import java.util.List;

public class TopicReqForm extends BaseReqForm {
	public String topic_id;
	public String title;
	public List<String> pic_list;
	public String content;
	public String region;
	public String post_id;
	public String report_title;
	public String report_content;
	public String target_user_id;
	public String pager;
	public String ascending;
	public String password;
	public String floor;
	public String push_current_page_index;
	public String reporter_id;
	public String add_region_to_title;
	public String timestamp;
}
