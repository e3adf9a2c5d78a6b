/*
 * Holds one blocked user's id, nickname and small avatar, each starting empty.
 */
package hk.braderix.m6.bean;

public class BlockUser {
	public String id = "";
	public String nick_name = "";
	public String avatar_small = "";
}
