/*
 * Level data for one user, repeated for three groups prefixed mark6_, jc539_ and dlt_. Each group
 * holds the current level, its title and score, the current score, and the next level with its
 * title and score, all as strings.
 */
package hk.braderix.m6.json.forum.resp;

public class UserGsRankItem {
	public String id;
	public String nick_name;
	public String mark6_lv;
	public String mark6_lv_title;
	public String mark6_lv_score;
	public String mark6_current_score;
	public String mark6_next_lv;
	public String mark6_next_lv_title;
	public String mark6_next_lv_score;
	public String jc539_lv;
	public String jc539_lv_title;
	public String jc539_lv_score;
	public String jc539_current_score;
	public String jc539_next_lv;
	public String jc539_next_lv_title;
	public String jc539_next_lv_score;
	public String dlt_lv;
	public String dlt_lv_title;
	public String dlt_lv_score;
	public String dlt_current_score;
	public String dlt_next_lv;
	public String dlt_next_lv_title;
	public String dlt_next_lv_score;
}
