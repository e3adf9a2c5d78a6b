/*
 * Verify-code response that adds no fields; only the base status fields apply.
 */
package hk.braderix.m6.json.forum.resp;

public class User_GetVerifyCodeLayout extends BaseLayout {
	// 成功 无返回值
}
