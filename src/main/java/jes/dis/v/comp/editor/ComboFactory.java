/*
 * Turns a column into a combo box editor model. Dictionary entries for the column's item type
 * arguments become an option list and a key-to-label renderer map, which is serialized to JSON.
 * The model also gets an after-render script and a Y/N isGl flag from subsystem config.
 */
package jes.dis.v.comp.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.pub.runtime.JesConfig;
import jes.subsystem.s.DictionaryService;
import jes.utils.StringUtil;

public class ComboFactory extends EditorFactory{

	@Override
	public Map<String, Object> getModel(DisTemplateColumn col,Map<String, Object> data,boolean isGrid) {
		Map<String, Object> model=getBaseModel(col, data,isGrid); 
		Map<Object,Object> renderMap=new HashMap<Object,Object>();
		List itemList=new ArrayList();
		Map oneItem=null;
		for(Map one:DictionaryService.getInstance().getDictListFromCache(col.getItemTypeArguments())){
			oneItem=new HashMap();
			oneItem.put("key", one.get("key"));
			oneItem.put("value", one.get("value"));
			itemList.add(oneItem);
			renderMap.put(one.get("key"),one.get("value"));
		} 
		// A blank choice with a null key is always appended last and is left out of the renderer
		// map.
		oneItem=new HashMap();
		oneItem.put("key", null);
		oneItem.put("value", "");
		itemList.add(oneItem);  
		model.put("rendererMap",
				StringUtil.jsonFromObject(renderMap)
				);
		model.put("xtype", col.getItemType());
		model.put("columnItemComBox", itemList);
		// This is a substring test, so with setting "A1,B2" and type "B2" indexOf finds it and
		// isGl is "Y".
		model.put("isGl", JesConfig.getConfigValue(col.getSsId()+".GLFZ", "0000").indexOf(col.getItemTypeArguments())!=-1?"Y":"N");
		model.put("afterrender",getDisCommonService().getJesScriptService().getScriptContent(
				col.getTemplateId()+"-"+col.getColumnId(), col.getSsId(), "COMBOX_AFTERRENDER"));
		model.put("dictType",col.getItemTypeArguments());
		return model;
	}

}
