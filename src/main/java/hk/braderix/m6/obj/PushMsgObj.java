/*
 * The public field names serve as the JSON keys read from each message.
 */
package hk.braderix.m6.obj;

/**
 * One pushed message as read from the data message's JSON; is_new is "Y" until opened, then "N".
 */
public class PushMsgObj {
	public String topic_id;
	public String title;
	public String nick_name;
	public String avatar;
	public String is_new;
}
