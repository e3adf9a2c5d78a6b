/*
 * Register response carrying the user id and a profile item.
 */
package hk.braderix.m6.json.forum.resp;

public class User_RegisterLayout extends BaseLayout {
	public String user_id;
	public UserProfileItem user_profile;
}
