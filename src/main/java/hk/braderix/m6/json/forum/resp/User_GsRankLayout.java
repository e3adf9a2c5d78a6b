/*
 * Response pairing a user id with that user's grouped rank item.
 */
package hk.braderix.m6.json.forum.resp;

public class User_GsRankLayout extends BaseLayout {
	public String user_id;
	public UserGsRankItem user_gsrank;
}
