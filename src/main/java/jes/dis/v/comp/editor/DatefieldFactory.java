/*
 * Returns the shared base editor model plus a dateFormat entry, copied unchanged from the column's
 * item type arguments; the pattern is not checked here.
 */
package jes.dis.v.comp.editor;

import java.util.Map;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;

/**
 * itemTypeArguments为日期格式
 *
 */
public class DatefieldFactory extends EditorFactory{

	@Override
	public Map<String, Object> getModel(DisTemplateColumn col, Map<String, Object> data,boolean isGrid) {
		Map<String, Object> model=getBaseModel(col, data,isGrid);
		
		model.put("dateFormat", col.getItemTypeArguments());
		
		return model;
	}

}
