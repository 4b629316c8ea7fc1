/*
 * Immutable result that pairs a success flag with an optional message, which may be text or any
 * result object.
 */
package jes.pub.model;

/**
 * 通用处理结果：是否成功及消息（文本或结果对象）。
 */
public class ResultMsg {

	private final boolean success;
	private final Object message;

	public ResultMsg(boolean success, Object message) {
		this.success = success;
		this.message = message;
	}

	public static ResultMsg getSuccessOnly() {
		return new ResultMsg(true, null);
	}

	public boolean isSuccess() {
		return success;
	}

	public Object getMessage() {
		return message;
	}
}
