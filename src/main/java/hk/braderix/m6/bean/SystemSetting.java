/*
 * Settings with default values; MyApplication saves a fresh instance when none is stored, so these
 * defaults apply on first launch.
 */
package hk.braderix.m6.bean;

public class SystemSetting extends BaseBean {
	public boolean is_alert_reply = true;// 提醒回复
	public boolean is_vibra = true;// 震动
	public boolean is_dont_disturb = false; //免打扰
	public String defaultRegion = "tw";
	public String ringtone = "";// 当前选中的铃声
	public String forum_font_size = "XLS"; // 用户选择的帖子字号
	public String email = "contact@mail.example";
}
