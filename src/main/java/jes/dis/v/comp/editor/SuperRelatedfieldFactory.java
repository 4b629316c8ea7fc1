/*
 * Passes the sub-table id from the column's item type arguments to the client as relatedId, on top
 * of the base model.
 */
package jes.dis.v.comp.editor;

import java.util.Map;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;

/**
 * 上级处理组件。
 * <ul>
 * <li>v1:上级子表主键(KEY_XXXX=VALUE_XXXX;KEY_YYYY=VALUE_YYYY)</li>
 * <li>itemTypeArguments:子表id</li>
 * </ul>
 */
public class SuperRelatedfieldFactory extends EditorFactory {

	@Override
	public Map<String, Object> getModel(DisTemplateColumn disTemplateColumn, Map<String, Object> paramMap, boolean isGrid) {
		Map<String, Object> rs = getBaseModel(disTemplateColumn, paramMap, isGrid);
		rs.put("relatedId", disTemplateColumn.getItemTypeArguments());
		return rs;
	}
}
