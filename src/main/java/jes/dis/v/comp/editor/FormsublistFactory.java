/*
 * Builds the sub-list editor model from the parent-row identifiers and the sub-list definition.
 * The button flags are first set all on or all off, and the per-column pairs in v1 can then
 * override them.
 */
package jes.dis.v.comp.editor;

import java.util.Map;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.utils.StringUtils;

import org.apache.log4j.Logger;

public class FormsublistFactory extends EditorFactory{
	private final static Logger logger=Logger.getLogger(FormsublistFactory.class);
	@Override
	public Map<String, Object> getModel(DisTemplateColumn col,Map<String, Object> data,boolean isGrid) {
		Map<String, Object> model=getBaseModel(col, data,isGrid);
		model.put("pkFilter", data.get("pkFilter"));
		model.put("dataDate", data.get("DIS_DATA_DATE"));
		model.put("tasknumber", data.get("TASK_NUMBER"));
		model.put("accountno", data.get("ACCOUNT_NO"));
		model.put("instId", data.get("DIS_BANK_ID"));
		model.put("name", col.getColumnId()); 
		model.put("columnName", col.getColumnName());
		model.put("sublist", getDisCommonService().getSublistDefine(col.getTemplateId(), col.getColumnId()));
		
		String config=col.getV1();
		// operator is joined with "", so a null operator becomes "null" and fails the view test;
		// the buttons turn on only for a view of data that has a DIS_DATA_FROM value.
		if (StringUtils.isNotEmpty((String) data.get("DIS_DATA_FROM"))
				&& "view".equals(data.get("operator") + "")) {
			model.put("refreshBtn", true);
			model.put("addBtn", true);
			model.put("updateBtn", true);
			model.put("deleteBtn", true);
		}else{
			model.put("refreshBtn", false);
			model.put("addBtn", false);
			model.put("updateBtn", false);
			model.put("deleteBtn", false);
		}
		
		
		model.put("viewBtn", false);
		model.put("noDIS", false);
		if(StringUtils.isNotEmpty(config)){
			// v1 is a comma list of name:flag pairs, so "addBtn:Y,noDIS:N" sets addBtn true and
			// noDIS false. Any flag other than Y gives false, and names are used untrimmed.
			String[] ps=config.split(",");
			for(int i=0;i<ps.length;i++){
				String[] ps1=ps[i].split(":");
				if("Y".equals(ps1[1].trim())){
					model.put(ps1[0], true);
				}else{
					model.put(ps1[0], false);
				}
			}
		}
		
		return model;
	}

}
