/*
 * Field names must match the server's JSON keys or they stay null. Counts such as num_topic and
 * num_fan arrive as text and need parsing before arithmetic.
 */
package hk.braderix.m6.json.forum.resp;

/**
 * A user's profile as the server sends it. Every value is a string.
 */
public class UserProfileItem {
	public String id;
	public String nick_name;
	public String avatar_small;
	public String avatar_big;
	public String activate_ind;
	public String lv_title;
	public String line;
	public String wechat;
	public String whatsapp;
	public String email;
	public String num_topic;
	public String num_reply;
	public String like;
	public String created_date;
	public String num_follow;
	public String num_fan;
	public String has_followed;
}
