/*
 * One user's single level record: level, title, score, current score and next-level values, all
 * strings.
 */
package hk.braderix.m6.json.forum.resp;

public class UserRankItem {
	public String id;
	public String nick_name;
	public String lv;
	public String lv_title;
	public String lv_score;
	public String current_score;
	public String next_lv;
	public String next_lv_title;
	public String next_lv_score;
}
