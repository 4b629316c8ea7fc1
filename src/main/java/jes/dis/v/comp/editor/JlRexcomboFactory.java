/*
 * Builds a combo model from the cached dictionary for the column's item type arguments. It works
 * like the plain combo but keeps each entry's v1 to v3 extras in the option list, and adds a JSON
 * key-to-label renderer map.
 */
package jes.dis.v.comp.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.subsystem.s.DictionaryService;
import jes.utils.StringUtil;

public class JlRexcomboFactory extends EditorFactory{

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
			// The extras go only to the options; the renderer map gets key and label alone.
			oneItem.put("v1", one.get("v1"));
			oneItem.put("v2", one.get("v2"));
			oneItem.put("v3", one.get("v3"));
			itemList.add(oneItem);
			renderMap.put(one.get("key"),one.get("value"));
		} 
		// A trailing blank choice with a null key, left out of the renderer map.
		oneItem=new HashMap();
		oneItem.put("key", null);
		oneItem.put("value", "");
		itemList.add(oneItem);

		model.put("xtype", col.getItemType());
		model.put("columnItemComBox", itemList);
		model.put("rendererMap",StringUtil.jsonFromObject(renderMap));
		return model;
	}

}
