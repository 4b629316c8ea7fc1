/*
 * Builds a lookup for a related input. It loads the SQL script registered for the column under DIS
 * RELATED_DEFINE and runs it. Each row's KEY_ columns are concatenated into a key, which maps to
 * the row's VALUE_ column. The key column names, the value column name and the map all go to the
 * client.
 */
package jes.dis.v.comp.editor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.subsystem.s.JdbcSupportDAO;

/**
 * 相关输入框
 * <ul>
 * <li>脚本查询中 KEY_ 开头的列拼接为键，VALUE_ 开头的列为值</li>
 * </ul>
 */
public class RelatedTextfieldFactory extends EditorFactory {

	@Override
	public Map<String, Object> getModel(DisTemplateColumn disTemplateColumn, Map<String, Object> paramMap, boolean isGrid) {
		Map<String, Object> rs = getBaseModel(disTemplateColumn, paramMap, isGrid);
		// queryForObject needs exactly one script row. With none or several, a Spring data access
		// exception leaves getModel.
		String scriptSql = JdbcSupportDAO.getJdbcTemplate().queryForObject("select SCRIPT_CONTENT from jes_script " +
				"where res_id=? and SS_ID='DIS' and FOR_WHAT='RELATED_DEFINE'", new Object[]{disTemplateColumn.getItemTypeArguments()},String.class);
		List<Map<String,Object>> sqlResult=JdbcSupportDAO.getJdbcTemplate().queryForList(scriptSql);
		List<String> keyFields=new LinkedList<String>();
		String valueField="";
		for (String _v : JdbcSupportDAO.getFieldName(scriptSql)) {
			if(_v.toUpperCase().startsWith("KEY_"))keyFields.add(_v);
			// The prefix test ignores case. If several columns start with VALUE_, the last one
			// listed wins.
			if(_v.toUpperCase().startsWith("VALUE_"))valueField=_v;
		}
		Map<String,Object> relatedMap=new HashMap<String,Object>();
		for(Map<String,Object> _m:sqlResult){
			String key="";
			for(String _key:keyFields){
				// Key parts are joined in column order with no separator, so KEY_A=01 and KEY_B=7
				// give 017. A null part appends the text null.
				key+=_m.get(_key);
			}
			relatedMap.put(key, _m.get(valueField));
		}
		rs.put("keyFields", keyFields);
		rs.put("valueField", valueField);
		rs.put("relatedMap", relatedMap);
		return rs;
	}
}
