/*
 * Request fields for user account calls; every field is a String and stays null until set.
 */
package hk.braderix.m6.json.forum.req;

public class UserReqForm extends BaseReqForm {
	public String nick_name;
	public String verify_code;
	public String target_user_id;
	public String gender;
	public String pager;
	public String qq;
	public String wechat;
	public String email;
	public String whatsapp;
	public String line;
	public String confirm_password;
	public String password;
}
