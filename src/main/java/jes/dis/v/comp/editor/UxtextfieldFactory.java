/*
 * Returns the base model unchanged, so every setting for this editor comes from getBaseModel.
 */
package jes.dis.v.comp.editor;

import java.util.Map;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;

public class UxtextfieldFactory extends EditorFactory {
	
	@Override
	public Map<String, Object> getModel(DisTemplateColumn disTemplateColumn, Map<String, Object> paramMap, boolean isGrid) {
		return getBaseModel(disTemplateColumn,paramMap,isGrid);
	}
}
