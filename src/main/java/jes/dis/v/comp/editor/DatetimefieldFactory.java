/*
 * Builds the datetime editor model the same way as the date field: the base model plus dateFormat
 * taken as-is from the item type arguments.
 */
package jes.dis.v.comp.editor;

import java.util.Map;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;

public class DatetimefieldFactory extends EditorFactory {

	@Override
	public Map<String, Object> getModel(DisTemplateColumn col,
			Map<String, Object> data, boolean isGrid) {
		Map<String, Object> model=getBaseModel(col, data,isGrid);
		
		model.put("dateFormat", col.getItemTypeArguments());
		
		return model;
	}

}
