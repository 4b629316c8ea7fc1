/*
 * Builds a linked combo. Besides the dictionary options and renderer map of a plain combo, it
 * sends three JSON maps that tie target fields to source columns. Those maps come from a
 * JLCOMBO_DEFINE script in jes_script, whose SQL aliases of the form source#target are parsed by a
 * cache builder keyed by subsystem, template and argument. getModel serializes the maps alongside
 * the per-call dictionary data.
 */
package jes.dis.v.comp.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.pub.runtime.Login;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.ObjectBuilder;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;

public class JlcomboFactory extends EditorFactory {
	private final static Logger logger=Logger.getLogger(JlcomboFactory.class);
	/**
	 * Three maps, all keyed by target field name. They are built once per subsystem, template and
	 * itemTypeArguments and then shared.
	 */
	class JlComboModel{
		Map<String,String> glMapData;
		Map<String,String>  dictParMap;
		Map<String,String>  fieldType;
	}
	protected final static  JlComboModel JlComboModel = null;
	@Override
	public Map<String, Object> getModel(DisTemplateColumn col,Map<String, Object> data,boolean isGrid) {
		Map<String, Object> model=getBaseModel(col, data,isGrid);
		// The cached model is keyed by ssId, templateId and itemTypeArguments, as its lookup uses all three.
		JlComboModel jcm = getCachedJlComboModel(col);
		
		model.put("glMapData", StringUtil.jsonFromObject(jcm.glMapData));
		model.put("dictParMap", StringUtil.jsonFromObject(jcm.dictParMap));
		model.put("fldTyMap", StringUtil.jsonFromObject(jcm.fieldType));
		// The raw argument goes out as atPreParam, which is the same value stored in every
		// dictParMap entry.
		model.put("atPreParam", col.getItemTypeArguments());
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
		// A blank option is appended last with a null key and left out of the renderer map.
		oneItem=new HashMap();
		oneItem.put("key", null);
		oneItem.put("value", "");
		itemList.add(oneItem);
		model.put("rendererMap", StringUtil.jsonFromObject(renderMap));


		model.put("xtype", col.getItemType());
		model.put("columnItemComBox", itemList);
		
		return model;
	}
	private JlComboModel getCachedJlComboModel(final DisTemplateColumn col) {
		final String itemTypeArg=col.getItemTypeArguments();
		final String ssId = col.getSsId();
		final String templateId=col.getTemplateId();
		return (JlComboModel) Login.getBCacheValue(
				"JLCOMBOX_FIELD_NAME_" + ssId + "_" + templateId + "_" + itemTypeArg, new ObjectBuilder() {
					@Override
					public Object getObject() { 
						String sql = null;
						// A missing definition row makes queryForObject throw. The error is logged
						// and sql stays null, so a model with three empty maps is built and
						// returned.
						try {
							sql = JdbcSupportDAO.getJdbcTemplate()
									.queryForObject("select SCRIPT_CONTENT from jes_script where RES_ID=? and SS_ID=? and FOR_WHAT='JLCOMBO_DEFINE'", new Object[]{itemTypeArg,ssId},String.class);
						} catch (DataAccessException e) {
							
							logger.error("templateId:"+templateId+",columnId:"+col.getColumnId()+",itemTypeArguments:"+itemTypeArg+", jes_script:JLCOMBO_DEFINE未定义");
						}
						JlComboModel j = new JlComboModel();
						Map<String,String> glMapData=new HashMap();
						Map<String,String>  dictParMap=new HashMap();
						Map<String,String>  fieldType=new HashMap();
						if( null != sql){
							
							Map<String,String> map =JdbcSupportDAO.getFieldNameAndAlias(sql); 
							
							if(map != null){
								for(Map.Entry<String,String> e:map.entrySet()){
									// Here the alias map keys are parsed, whereas the picker
									// factories read the map values.
									String as = e.getKey();
									if(as.contains("#")){
										// Alias "ORG_ID#BRANCH" maps target BRANCH to source
										// ORG_ID; with "A#B#C" the target is C, the source is A,
										// and B is dropped. Aliases without # add nothing.
										String[] ass = as.split("#");
										String field = ass[ass.length-1];
										glMapData.put(field, ass[0]);
										dictParMap.put(field,itemTypeArg);
										String fiType = "";
										try {
											// Looks up the item type of the source column in the
											// same template; if the lookup fails, the error is
											// logged and the target's type stays empty.
											fiType = JdbcSupportDAO.getJdbcTemplate().queryForObject("select ITEM_TYPE from dis_template_column where TEMPLATE_ID=? and COLUMN_ID=?", new Object[]{col.getTemplateId(), ass[0]}, String.class);
										} catch (Exception e1) {
											logger.error("sql执行错误",e1);
										}
										fieldType.put(field,fiType);
									}
								}

							}
						} 
						j.fieldType=fieldType;
						j.dictParMap=dictParMap;
						j.glMapData=glMapData;
						return j; 
					}
				}); 
	}

}
