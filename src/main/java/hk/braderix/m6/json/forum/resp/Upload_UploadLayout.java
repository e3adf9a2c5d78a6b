/*
 * Upload response giving small and big picture values as strings.
 */
package hk.braderix.m6.json.forum.resp;

public class Upload_UploadLayout extends BaseLayout {
	public String pic_small;
	public String pic_big;
}
