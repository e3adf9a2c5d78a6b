/*
 * Upload request form that adds only a password field to BaseReqForm.
 */
package hk.braderix.m6.json.forum.req;

public class UploadReqForm extends BaseReqForm {
	public String password;
}
