/*
 * Builds a single-line text field model, which the sub-list window editor also falls back to. It
 * adds the value of config key ssId plus .IDCARD_CHECK, which defaults to 0000 when unset.
 */
package jes.dis.v.comp.editor;

import java.util.Map;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.pub.runtime.JesConfig;

/**
 * 输入型文本框
 */
public class TextfieldFactory extends EditorFactory {
 
	@Override
	public Map<String, Object> getModel(DisTemplateColumn disTemplateColumn, Map<String, Object> paramMap, boolean isGrid) {
		Map<String, Object> rs=getBaseModel(disTemplateColumn,paramMap,isGrid);
		rs.put("config",JesConfig.getConfigValue(disTemplateColumn.getSsId()+".IDCARD_CHECK","0000"));
		return rs;
	}
}
