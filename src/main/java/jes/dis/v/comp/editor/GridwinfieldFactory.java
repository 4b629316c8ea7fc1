/*
 * Builds a grid window field model from a SQL definition kept in jes_script (SS_ID DIS, FOR_WHAT
 * GRIDWIN_DEFINE) under the column's trimmed item type arguments. A cache builder keyed by that
 * argument parses the SQL aliases into a GridWinModel, which holds rendered column and combo-data
 * snippets plus field lists. getModel copies these into the base model along with the column's
 * name, label and subsystem settings.
 */
package jes.dis.v.comp.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.JesMetaDataDefineException;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.EasyMap;
import jes.tools.ObjectBuilder;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

public class GridwinfieldFactory extends EditorFactory {
  /**
   * resId is the trimmed argument and fieldName is the parsed alias map. columns, comboxdata and
   * fields follow its values in the same order, while backFields holds only the aliases that
   * contain an underscore.
   */
  class GridWinModel{
	  String sql;
	  String resId;
	  Map<String,String> fieldName;
	  ArrayList<String> columns;
	  ArrayList<String> comboxdata;
	  ArrayList<String> fields;
	  ArrayList<String> backFields; 
  }
	@Override
	public Map<String, Object> getModel(DisTemplateColumn col,
			Map<String, Object> data, boolean isGrid) {

		Map<String, Object> model = getBaseModel(col, data, isGrid);
		GridWinModel gwm = getCachedFieldName(col);
		model.put("name", col.getColumnId());
		model.put("val", col.getColumnName());
		model.put("sqlId", gwm.resId);
		model.put("columns", gwm.columns);
		//公共sql包含的列
		model.put("fields", gwm.fields); 
		model.put("comboxdata", gwm.comboxdata);
		//别名带下划线的列
		model.put("backFields", gwm.backFields);  
		model.put("ssId", col.getSsId());
		model.put("dxConfig", JesConfig.getConfigValue(col.getSsId()+".KJFX_DX_GRIDWINDOW", "0000"));
		return model;
	}
 
	private GridWinModel getCachedFieldName(final DisTemplateColumn col) {
		final String itemTypeArg=col.getItemTypeArguments().trim();
		return (GridWinModel) Login.getBCacheValue(
				"GRIDWINFACTORY_FIELD_NAME_" + itemTypeArg, new ObjectBuilder() {
					@Override
					public Object getObject() {
						String sql=JdbcSupportDAO.getJdbcTemplate()
								.queryForObject("select SCRIPT_CONTENT from jes_script where res_id=? and SS_ID='DIS' and FOR_WHAT='GRIDWIN_DEFINE'", new Object[]{itemTypeArg},String.class); 
						if(StringUtil.isEmpty(sql)){
							throw new JesMetaDataDefineException("Gridwinfield["+col.getColumnId()+"]的ItemTypeArguments值："+itemTypeArg+"未在jes_script.red_id中定义");
						}
						col.setItemSql(sql);
						GridWinModel gwm = new GridWinModel();
						gwm.sql=sql;
						gwm.resId=itemTypeArg;
						String instId = LoginManager.getLogin().getUser().getInstId();
						// The bankId and banks placeholders are filled with the current user's
						// institution id in quotes before parsing; the cache key does not carry
						// that id.
						gwm.fieldName = JdbcSupportDAO.getFieldNameAndAlias(StringUtil.makeTruthString(
								sql,new EasyMap().putValue("bankId", "'"+instId+"'").putValue("banks", "'"+instId+"'")
								));
						
						gwm.columns=new ArrayList<String>();
						gwm.comboxdata=new ArrayList<String>();
						gwm.fields=new ArrayList<String>();
						gwm.backFields=new ArrayList<String>();
						
						// One map is reused across passes, and every key it carries is rewritten
						// on each pass.
						Map<String,Object> map=new HashMap<String,Object>();
						for(String s:gwm.fieldName.values()){ 
							
							//别名带下划线的列记入backFields，显示名取下划线前的部分
							if(s.contains("_")){
								gwm.backFields.add(s);
								// Only the part before the first underscore is shown, so alias
								// "NAME_ID" displays as "NAME" but still binds to "NAME_ID".
								String[] ss= s.split("_");
								map.put("ZSZD", ss[0]);
								map.put("text", ss[0]);
							}else{
								map.put("ZSZD", s);
								map.put("text", s);
							} 
							map.put("dataIndex", s); 
							map.put("align", "left");   
							
							//记下公共sql获取的列
							gwm.fields.add(s); 
							gwm.columns.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/column.js", map)); 
							gwm.comboxdata.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/data.js", map)); 
						}
						
						return gwm; 
					}
				});
	}
}
