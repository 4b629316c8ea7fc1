/*
 * Builds the model for a sub-list window field. All five buttons start off, and each can be
 * switched per column through v1. The field is read-only once the parameter data already holds a
 * value for this column.
 */
package jes.dis.v.comp.editor;

import java.util.Map;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.utils.StringUtil;
import jes.utils.StringUtils;

import org.apache.log4j.Logger;

/**子表编辑器
 * v1 可逐项覆盖按钮开关，如 addBtn:Y,deleteBtn:N
 */
public class MoreSublistwinfieldFactory extends EditorFactory{

	private static final Logger logger = Logger.getLogger(MoreSublistwinfieldFactory.class);

	

	@Override
	public Map<String, Object> getModel(DisTemplateColumn disTemplateColumn,Map<String, Object> paramMap, boolean isGrid) {

		Map<String, Object> rs = getBaseModel(disTemplateColumn,paramMap,isGrid);
		rs.put("name", disTemplateColumn.getColumnId());
		rs.put("columnName", disTemplateColumn.getColumnName());
		String v1 = disTemplateColumn.getV1();

        rs.put("refreshBtn",false);
        rs.put("addBtn",false);
        rs.put("updateBtn",false);
        rs.put("deleteBtn",false);
        rs.put("viewBtn",false);
        
		// Read-only is true whenever the value under the column id is not empty by
		// StringUtil.isEmpty.
		if (StringUtil.isEmpty(paramMap.get(disTemplateColumn.getColumnId())))
			rs.put("readOnly",false);
		else
			rs.put("readOnly",true);
	
		if(StringUtils.isNotEmpty(v1)){
			// Whitespace around the commas is dropped. For example, addBtn:Y, deleteBtn:N sets
			// addBtn true and deleteBtn false. Entries without a colon are skipped, and any value
			// other than Y turns the flag off.
			String[] v1Array = v1.split("\\s*,\\s*");
			for(int i=0;i<v1Array.length;i++){
				String[] pair = v1Array[i].split(":");
				if(pair.length < 2){
					continue;
				}
				if("Y".equals(pair[1].trim())){
					rs.put(pair[0], true);
				}else{
					rs.put(pair[0], false);
				}
			}
		}
		return rs;
	}
}
