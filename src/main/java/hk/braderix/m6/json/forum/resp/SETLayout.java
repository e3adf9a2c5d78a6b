/*
 * Response carrying settings as a string-to-string map alongside the status fields.
 */
package hk.braderix.m6.json.forum.resp;

import java.util.Map;

public class SETLayout extends BaseLayout {
	public Map<String, String> setting;
}
