/*
 * Holds one picture-list entry. It is Serializable so it can be written with Java serialization,
 * which also requires data to hold a serializable value.
 */
package hk.braderix.m6.bean;

import java.io.Serializable;

/**
 * One entry of the picture list: data_type is "image" (pic_big, pic_small set), "camera" or
 * "note" (data holds the Integer drawable id).
 */
public class ImageUpLoadItemBean implements Serializable {
	private String data_type;
	/**
	 * Typed as Object because its content depends on data_type, so readers check data_type before
	 * casting.
	 */
	private Object data;
	private String pic_big;
	private String pic_small;

	public String getData_type() {
		return data_type;
	}

	public void setData_type(String data_type) {
		this.data_type = data_type;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getPic_big() {
		return pic_big;
	}

	public void setPic_big(String pic_big) {
		this.pic_big = pic_big;
	}

	public String getPic_small() {
		return pic_small;
	}

	public void setPic_small(String pic_small) {
		this.pic_small = pic_small;
	}
}
