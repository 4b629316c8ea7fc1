/*
 * Immutable pair of one imported cell's text and its type code, both set once in the constructor
 * with no validation.
 */
package jes.ioc.entity.dis;

import java.io.Serializable;

/**
 * 导入时一个单元格的值及其字段值类型(S/N/M/D)
 */
public class CellValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private String value;

	private String type;

	public CellValue(String value, String type) {
		this.value = value;
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}
}
