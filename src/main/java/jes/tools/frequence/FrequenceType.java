/*
 * Enumerates the six reporting frequencies, each with a display name. getTypeByString matches a
 * stored code against constant names, ignoring case and outer spaces; e.g. " month " gives MONTH,
 * and anything unmatched gives DAY.
 */
package jes.tools.frequence;

/**
 * 报送频率，名称即模板 FREQENCE 字段中保存的代码
 */
public enum FrequenceType {
	DAY("日"), WEEK("周"), MONTH("月"), QUARTER("季"), HALFYEAR("半年"), YEAR("年");

	private final String text;

	private FrequenceType(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/**
	 * 按代码（忽略大小写）取频率，空值或未知代码按日处理
	 */
	public static FrequenceType getTypeByString(String code) {
		if (code != null) {
			for (FrequenceType t : values()) {
				if (t.name().equalsIgnoreCase(code.trim())) {
					return t;
				}
			}
		}
		return DAY;
	}
}
