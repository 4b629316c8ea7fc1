/*
 * Applies the same max-value derivation as the plain numeric editor. Instead of a JSON map, it
 * sets rendererMap to the literal qnumberfield for long-number formatting.
 */
package jes.dis.v.comp.editor;

import java.util.Map;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.utils.StringUtil;

/**长数字处理，需单独处理格式转换，
 * 根据总长度与小数位数计算最大值
 */
public class QnumberfieldFactory extends EditorFactory {
	@Override
	public Map<String, Object> getModel(DisTemplateColumn disTemplateColumn, Map<String, Object> paramMap, boolean isGrid) {
		Map<String, Object> rs = getBaseModel(disTemplateColumn, paramMap, isGrid);
		if (!(StringUtil.isEmpty(disTemplateColumn.getMaxDigit()))) {
			rs.put("maxDigit", disTemplateColumn.getMaxDigit());
			String v = "";
			if (disTemplateColumn.getMaxDigit().intValue() > 0) {
				v = StringUtil.fillString(".", (disTemplateColumn.getMaxDigit().intValue() + 1), '9');
			}
			// doubleToString with 0 decimals writes the double as whole-number text. For example,
			// maxLength 5 and maxDigit 2 give 999 before the fraction text.
			rs.put(
					"maxValue",
					StringUtil.doubleToString(
							Math.pow(10, (disTemplateColumn.getMaxLength().intValue() - disTemplateColumn.getMaxDigit().intValue())) - 1, 0)
							+ v);
		}
		rs.put("rendererMap", "qnumberfield");
		return rs;
	}
	
	/**
	 * Prints the whole-number text produced for 10^17 - 1 by the same conversion that maxValue
	 * uses.
	 */
	public static void main(String[] args) {
		System.out.println(StringUtil.doubleToString(Math.pow(10, 17) - 1, 0));
	}
}
