/*
 * Returns the base editor model plus a config entry holding the subsystem's IDCARD_CHECK setting,
 * or "0000" when that setting is absent.
 */
package jes.dis.v.comp.editor;

import java.util.Map;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.pub.runtime.JesConfig;

public class HiddenfieldFactory extends EditorFactory{

	@Override
	public Map<String, Object> getModel(DisTemplateColumn col, Map<String, Object> data,boolean isGrid) {
		Map<String, Object> model=getBaseModel(col, data,isGrid);
		model.put("config", JesConfig.getConfigValue(col.getSsId()+".IDCARD_CHECK", "0000"));
		return model;
	}

}
