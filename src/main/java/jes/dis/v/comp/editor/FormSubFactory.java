/*
 * Renders a one-to-one sub record as a group of card fields inside the parent form. The column's
 * item type arguments name the sub template, and the parent row's value under this column is the
 * key that loads the sub record. Each physical sub column with an item type becomes a field model,
 * which is merged into its own JS template and filed under its item group. The resulting
 * columnJsMap is keyed by group in the order the groups first appear, and it is what the view
 * renders.
 */
package jes.dis.v.comp.editor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.pub.runtime.JesConfig;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;

/**
 * 一条数据的edit控件,组合成一起显示
 *
 */
public class FormSubFactory extends EditorFactory {
	private final static Logger logger=Logger.getLogger(FormSubFactory.class);
	@Override
	public Map<String, Object> getModel(DisTemplateColumn column,Map<String, Object> data,boolean isGrid) { 
		String templateId=column.getItemTypeArguments();
		DisTemplateInfo templateInfo=getDisCommonService().getTemplate(templateId);
		
		List<DisTemplateColumn> cols=templateInfo.getPhysColumns();
		boolean isNewData=false;
		Object keyId=data.get(column.getColumnId());
		if(keyId==null) {// 如果是新增模式，则不去查数据
			isNewData=true;
		}
		Map<String, Object> subData = null; 
		
		if (isNewData){
			// With no key, the parent row itself supplies the field values, so sub fields that
			// share a column id show the parent's data.
			subData = data;
		}else{
			// Fetches every sub record for the key, from offset 0 with no size limit; if no rows
			// come back, subData stays null.
			List pageData= getDisCommonService().getSubRecord(templateId, StringUtil.convertToStr(keyId), 0, Integer.MAX_VALUE);
			
			if(pageData.size()>1){
				logger.warn("模板："+column.getTemplateId()+",配置为一对一，但是查出来两条，选第一条作为显示数据");
				subData= (Map<String, Object>) pageData.get(0);
			}else if(pageData.size()==1){
				subData= (Map<String, Object>) pageData.get(0);
			}
			if(null!=subData) {
				// Copied so the sub row carries the parent's view or edit mode; in new mode the
				// row already holds it.
				subData.put("operator", data.get("operator"));
			}
			
		}  
		
		Map<String, Object> model=getBaseModel(column, data, isGrid);
		if("view".equals(data.get("operator"))){
			model.put("view", "Y");
		}
		Map<String,List<String>> columnJsMap= new LinkedHashMap<String,List<String>>();
		String hideField=JesConfig.getConfigValue(templateInfo.getSsId()+".COMMON_FIELD_HIDE", "");
	
        String[] hideFieldsText=hideField.split(",");
        
        Set<String> hideFields=new HashSet<String>();
        
        for(String tempField:hideFieldsText){
        	hideFields.add(tempField);
        }

		for (DisTemplateColumn tempColumn:cols) {
			if(StringUtil.isBlank(tempColumn.getItemType()))
				continue;
			Map<String, Object> oneItem = EditorFactory.getFieldModel(tempColumn,
					subData);
			 
			oneItem.put("name", tempColumn.getColumnId());
			//兼容打码
			oneItem.put("columnId", templateId+"."+tempColumn.getColumnId());
			
			if(tempColumn.disable()){
				oneItem.put("disabled", true);
			}
			 if(!tempColumn.displayInCard() || hideFields.contains(tempColumn.getColumnId())){
				 oneItem.put("hidden", true);
			 }
			 
			 if("SUBLIST_KEY".equals(tempColumn.getColumnId())){
				 // The key field takes the base model's value, overriding whatever the sub row
				 // held.
				 oneItem.put("value", model.get("value"));
			 }
			
			 addColumnJs(columnJsMap,tempColumn,oneItem);
		}
		model.put("name", column.getColumnId());
		
		model.put("columnJsMap", columnJsMap); 
		model.put("itemGroup", column.getItemGroup()); 
		return model;
	}
	/**
	 * 按itemGroup分组收集各字段生成的js
	 * @param columnJsMap
	 * @param column
	 * @param oneItem
	 */
	private void addColumnJs(Map<String,List<String>> columnJsMap,DisTemplateColumn column,Map<String, Object> oneItem){
		String group=column.getItemGroup();
		
		List<String> fieldJs=columnJsMap.get(group);
		
		if(null==fieldJs){
			fieldJs=new ArrayList<String>();
			columnJsMap.put(group, fieldJs);
		}
		
		// The template path follows the item type, so type "textfield" loads
		// /vm/dis/template/editor/textfield.js.
		fieldJs.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"+column.getItemType()+".js", oneItem));
	}

}
