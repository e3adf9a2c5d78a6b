/*
 * Field names are written as JSON keys exactly as they stand, so renaming one changes what the
 * server receives.
 */
package hk.braderix.m6.json.forum.req;

/**
 * Fields every request form sends. Every value is a string. Fields left null stay unset.
 */
public class BaseReqForm {
	public String lang;
	public String country_code;
	public String install_id;
	public String user_id;
	public String os;
	public String version;
	public String app_name;
	public String subversion;
	public String version_code;
	public String app_version;
	public String version_secret;
	public String token;
	public String dev_id;
	public String last_connect_date;
	public String choose_loc;
	public String action;
}
