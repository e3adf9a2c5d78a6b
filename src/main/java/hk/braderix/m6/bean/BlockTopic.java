/*
 * Holds one blocked topic's stored details; every field starts as an empty string.
 */
package hk.braderix.m6.bean;

public class BlockTopic {
	public String id = "";
	public String title = "";
	public String creater_id = "";
	public String creater_nickname = "";
	public String creater_avatar_small = "";
	public String create_time = "";
}
