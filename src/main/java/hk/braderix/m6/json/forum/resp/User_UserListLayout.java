/*
 * User list response holding one page of profiles plus paging counts as strings.
 */
package hk.braderix.m6.json.forum.resp;

import java.util.List;

public class User_UserListLayout extends BaseLayout {
	public List<UserProfileItem> user_list;
	public String size_per_page;
	public String total_page;
}
