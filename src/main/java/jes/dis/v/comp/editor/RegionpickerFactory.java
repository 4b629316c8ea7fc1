/*
 * Builds the model for a region picker. The item type arguments hold the subsystem id, and v1
 * supplies the default value. A region map for that subsystem is attached, taken from a shared
 * cache entry keyed Region_map_ plus the id. The builder passed to Login.getBCacheValue queries
 * the area table to fill that entry.
 */
package jes.dis.v.comp.editor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.pub.runtime.Login;
import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.ObjectBuilder;

import org.apache.log4j.Logger;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * 地区选择编辑器
 * <ul>
 * <li>itemTypeArguments:ss_id</li>
 * </ul>
 */
public class RegionpickerFactory extends EditorFactory {

	private static final Logger logger = Logger.getLogger(RegionpickerFactory.class);

	@Override
	public Map<String, Object> getModel(DisTemplateColumn disTemplateColumn,
			Map<String, Object> paramMap, boolean isGrid) {
		Map<String, Object> rs = getBaseModel(disTemplateColumn, paramMap, isGrid);
		String ssId = disTemplateColumn.getItemTypeArguments();
		rs.put("defaultValue", disTemplateColumn.getV1());
		rs.put("ssId",ssId);
		rs.put("regionMap",getRegionMap(ssId));
		return rs;
	}
	// 按 ss_id 缓存地区表：AREA_ID -> {key, value}
	private Object getRegionMap(String ssId){
		 return Login.getBCacheValue("Region_map_"+ssId, new ObjectBuilder() {			
				@Override
				public Object getObject() {
					Map regionMap=new HashMap();
					try {
						// Each area row becomes AREA_ID mapped to {key: AREA_ID, value:
						// AREA_NAME}. A repeated AREA_ID keeps the last row.
						for (java.util.Iterator it = JdbcSupportDAO.getJdbcTemplate().queryForList(
								"select AREA_ID,AREA_NAME,PARENT_AREA_ID from jes_pboc_area  where SS_ID =?", new Object[] { ssId }).iterator(); it
								.hasNext();) {
							Map<String, Object> m = (Map<String, Object>) it.next();
							Map o=new HashMap();
							o.put("key", (String) m.get("AREA_ID"));
							o.put("value", (String) m.get("AREA_NAME"));
							regionMap.put((String) m.get("AREA_ID"), o);
						}
						return regionMap;
					} catch (EmptyResultDataAccessException e) {
						return null;
					} catch (Exception e) {
						logger.error("数据查询失败!!",e);
						return null;
					}
				}
			});
	}

}
