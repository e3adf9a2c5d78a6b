/*
 * Status fields that the layout classes inherit; status_code defaults to "0" and show_status_msg
 * to "N".
 */
package hk.braderix.m6.json.forum.resp;

public class BaseLayout {
	public String status_code = "0";
	public String status_msg = "";
	public String show_status_msg = "N";
	public String remark = "";
	public String req = "";
	public String last_connect_date = "";
}
