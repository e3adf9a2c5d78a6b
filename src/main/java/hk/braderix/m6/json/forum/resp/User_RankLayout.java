/*
 * Response pairing a user id with a single rank item.
 */
package hk.braderix.m6.json.forum.resp;

public class User_RankLayout extends BaseLayout {
	public String user_id;
	public UserRankItem user_rank;
}
