/*
 * Builds the model for a sub-table tab panel. It attaches the sub-list definition looked up by
 * template id and column id. Button flags are set from the record's data source and operator, then
 * overridden per column from v1.
 */
package jes.dis.v.comp.editor;

import java.util.Map;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.utils.StringUtils;

import org.apache.log4j.Logger;

/**
 * 主子表关系显示,创建子表Tabpanel
 * <ul>
 * <li>v1:可逐项覆盖按钮开关，如 addBtn:N</li>
 * </ul>
 */
public class TabsublistFactory extends EditorFactory {

	private static final Logger logger = Logger.getLogger(TabsublistFactory.class);

	/**
	 * @param paramMap 当前表内参数数据
	 */
	@Override
	public Map<String, Object> getModel(DisTemplateColumn disTemplateColumn, Map<String, Object> paramMap, boolean isGrid) {

		Map<String, Object> rs = getBaseModel(disTemplateColumn, paramMap, isGrid);
		rs.put("name", disTemplateColumn.getColumnId());
		rs.put("columnName", disTemplateColumn.getColumnName());
		rs.put("sublist", getDisCommonService().getSublistDefine(disTemplateColumn.getTemplateId(), disTemplateColumn.getColumnId()));
		String v1 = disTemplateColumn.getV1();
		String dis="";
		// A null paramMap leaves dis empty, so the check below fails before operator is read.
		if(paramMap != null){
			dis=(String)paramMap.get("DIS_DATA_FROM");
		}
		if (StringUtils.isNotEmpty(dis) && "view".equals(paramMap.get("operator") + "")) {
			rs.put("refreshBtn", true);
			rs.put("addBtn", true);
			rs.put("updateBtn", true);
			rs.put("deleteBtn", true);
		} else {
			rs.put("refreshBtn", false);
			rs.put("addBtn", false);
			rs.put("updateBtn", false);
			rs.put("deleteBtn", false);
		}

		rs.put("viewBtn", false);
		// noDIS stays false unless a v1 entry names it.
		rs.put("noDIS",false);

		if (StringUtils.isNotEmpty(v1)) {
			// Splits on plain commas, so spaces around an entry stay in the flag name while the
			// value is trimmed. Each entry must contain a colon.
			String[] v1Array = v1.split(",");
			for (int i = 0; i < v1Array.length; i++) {
				String[] pair = v1Array[i].split(":");
				if ("Y".equals(pair[1].trim())) {
					rs.put(pair[0], true);
				} else {
					rs.put(pair[0], false);
				}
			}
		}
		return rs;
	}
}
