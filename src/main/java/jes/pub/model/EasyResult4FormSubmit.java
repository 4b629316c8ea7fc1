/*
 * Result object for form submissions; success defaults to true, so the no-arg constructor reports
 * success with null msg and result.
 */
package jes.pub.model;

import jes.utils.StringUtil;

/**
 * 表单提交结果，序列化为 {success, msg, result}（Ext 表单提交要求 success 属性）。
 */
public class EasyResult4FormSubmit {

	private boolean success = true;
	private String msg;
	private Object result;

	public EasyResult4FormSubmit() {
	}

	public EasyResult4FormSubmit(boolean success, String msg) {
		this.success = success;
		this.msg = msg;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	/** 上传等以文本返回的场合使用 */
	public String toJson() {
		// Serializes this whole object through StringUtil.jsonFromObject, so the text reflects the
		// current success, msg and result.
		return StringUtil.jsonFromObject(this);
	}
}
