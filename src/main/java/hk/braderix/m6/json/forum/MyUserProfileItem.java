/*
 * Both fields are public, and the no-argument constructor lets a JSON mapper create the object.
 */
package hk.braderix.m6.json.forum;

import hk.braderix.m6.json.forum.resp.UserProfileItem;

/**
 * The signed-in user's profile with the password that signed in; stored as JSON under
 * "my_user_profile".
 */
public class MyUserProfileItem {
	public UserProfileItem userProfileItem;
	public String password;

	public MyUserProfileItem() {
	}
}
