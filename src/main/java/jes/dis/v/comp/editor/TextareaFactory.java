/*
 * Builds a multi-line text editor model: the base model, plus the column id as name and the column
 * name as fieldLabel.
 */
package jes.dis.v.comp.editor;

import java.util.Map;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;

/**
 * 多行文本框
 */
public class TextareaFactory extends EditorFactory {

	@Override
	public Map<String, Object> getModel(DisTemplateColumn disTemplateColumn, Map<String, Object> paramMap, boolean isGrid) {

		Map<String, Object> rs = getBaseModel(disTemplateColumn,paramMap,isGrid);
		rs.put("name", disTemplateColumn.getColumnId());
	    rs.put("fieldLabel", disTemplateColumn.getColumnName());
		return rs;
	}
}
