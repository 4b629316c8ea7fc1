/*
 * Builds the model for a sub-list window field tied to the current record. It copies the data date
 * and bank id from the parameter data. The refresh, add, update and delete buttons are turned on
 * only for a record with a data source viewed with operator view. v1 can then override any flag.
 * Without parameter data, the plain text field model is returned instead.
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
public class SublistwinfieldFactory extends EditorFactory{

	private static final Logger logger = Logger.getLogger(SublistwinfieldFactory.class);

	

	@Override
	public Map<String, Object> getModel(DisTemplateColumn disTemplateColumn,Map<String, Object> paramMap, boolean isGrid) {

		/**
		 * 没有参数数据时，退化为普通输入框
		 */
		if(StringUtil.isEmpty(paramMap))
			return new TextfieldFactory().getModel(disTemplateColumn,paramMap,isGrid);

		
		Map<String, Object> rs = getBaseModel(disTemplateColumn,paramMap,isGrid);

         rs.put("dataDate", paramMap.get("DIS_DATA_DATE"));
		// instId and bankId both take DIS_BANK_ID.
		rs.put("instId", paramMap.get("DIS_BANK_ID"));
		rs.put("bankId", paramMap.get("DIS_BANK_ID"));
		rs.put("name", disTemplateColumn.getColumnId());
		rs.put("columnName", disTemplateColumn.getColumnName());
		String v1 = disTemplateColumn.getV1();

		// operator is concatenated with an empty string, so a missing operator becomes the text
		// null and fails the view check without throwing.
		if(StringUtils.isNotEmpty((String)paramMap.get("DIS_DATA_FROM")) && "view".equals(paramMap.get("operator")+"")){
			rs.put("refreshBtn",true);
			rs.put("addBtn",true);
			rs.put("updateBtn",true);
			rs.put("deleteBtn",true);
		}else{
			rs.put("refreshBtn",false);
			rs.put("addBtn",false);
			rs.put("updateBtn",false);
			rs.put("deleteBtn",false);
		}
		
        rs.put("viewBtn",false);
	 	// Overrides run after the defaults, so they win. Entries without a colon are skipped, and
	 	// any value other than Y sets false.
	 	if(StringUtils.isNotEmpty(v1)){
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
