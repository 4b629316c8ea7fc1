/*
 * Builds a paged grid picker from the SQL stored in jes_value_stack under the column's item type
 * arguments. That SQL is parsed into alias pairs, each pair becomes a column.js snippet, and the
 * aliases become store fields. A store.js snippet wires the fields to getGridPickerDatas.ajax and
 * passes the argument as a request parameter. The parsed pairs are cached per argument.
 */
package jes.dis.v.comp.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.pub.runtime.Login;
import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.EasyMap;
import jes.tools.ObjectBuilder;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

public class GridpickerFactory extends EditorFactory {

	@Override
	public Map<String, Object> getModel(DisTemplateColumn col,
			Map<String, Object> data, boolean isGrid) {

		Map<String, Object> model = getBaseModel(col, data, isGrid);
		Map<String, String> mapColumn = getCachedFieldName(col);
		List<String> columns = new ArrayList<String>();
		List<String> fields = new ArrayList<String>();
		Map<String, String> oneItem = null;

		for (Map.Entry<String, String> entry : mapColumn.entrySet()) {
			fields.add(entry.getValue());
			oneItem = new HashMap<String, String>();
			// Map values are the data field names and keys are the header text, so the grid binds
			// by value and labels by key.
			oneItem.put("dataIndex", entry.getValue());
			oneItem.put("text", entry.getKey());
			columns.add(TextTemplateUtil.mergingByClassPath(
					"/vm/dis/template/column.js", oneItem));
		}
		model.put("columns", columns);
		model.put("paging", true);
		model.put("store", getStore(fields,col.getItemTypeArguments()));
		return model;
	}

	private String getStore(List<String> fields,String itemTypeArg) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url", "getGridPickerDatas.ajax");
		params.put("autoLoad", true);
		params.put("fields", fields);
		params.put("params", new EasyMap().putValue("itemTypeArg", itemTypeArg));
		// A fixed page size of 10 rows goes with the paging flag set on the model.
		params.put("pageSize", 10);
		return TextTemplateUtil.mergingByClassPath(
				"/vm/dis/template/store.js", params);
	}

	/**
	 * Builds a K-to-V lookup from every row of the column's item SQL. When that SQL is blank, it
	 * is first read from jes_value_stack and stored on the column.
	 */
	private Map<Object, Object> getRendererMap(DisTemplateColumn col) {
		Map<Object, Object> rendererKVMap = new HashMap<Object, Object>();
		String sql = col.getItemSql();
		//优化此处，重复使用sql定义
		if(StringUtil.isBlank(sql)){
			sql=JdbcSupportDAO.getJdbcTemplate().queryForObject("SELECT VS_INFO FROM jes_value_stack WHERE VS_ID = ?", new Object[]{col.getItemTypeArguments()}, String.class);
			col.setItemSql(sql);
		}
		List<Map<Object,Object>> dataList = (List<Map<Object,Object>>) (List) JdbcSupportDAO.getJdbcTemplate().queryForList(sql);
		for(Map<Object,Object> data:dataList){
			rendererKVMap.put(data.get("K"), data.get("V"));
		}
		
		return rendererKVMap;
	}

	/**
	 * The cache key holds only the item type argument, so columns sharing an argument share one
	 * map; only the column passed in when the builder runs gets its itemSql set.
	 */
	private Map<String, String> getCachedFieldName(final DisTemplateColumn col) {
		final String itemTypeArg=col.getItemTypeArguments();
		return (Map<String, String>) Login.getBCacheValue(
				"GRIDPICKERFACTORY_FIELD_NAME_" + itemTypeArg, new ObjectBuilder() {
					@Override
					public Object getObject() {
						String sql=JdbcSupportDAO.getJdbcTemplate()
								.queryForObject("SELECT VS_INFO FROM jes_value_stack WHERE VS_ID = ?",
										new Object[] { itemTypeArg},String.class);
						//将自定义sql回写到列定义
						col.setItemSql(sql);
						return JdbcSupportDAO.getFieldNameAndAlias(sql);
					}
				});
	}
}
