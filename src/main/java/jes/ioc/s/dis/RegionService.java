/*
 * Builds the area tree of a subsystem from jes_pboc_area. It goes through Login.getBCacheValue
 * under the key "Region_" plus ssId, passing a builder that runs the query.
 */
package jes.ioc.s.dis;

import java.util.List;
import java.util.Map;

import jes.pub.model.TreeModel;
import jes.pub.model.TreeNodeModel;
import jes.pub.runtime.Login;
import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.ObjectBuilder;

import org.apache.log4j.Logger;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Service;

/**
 * 功能描述: 地区服务
 */
@Service
public class RegionService {
    private static final Logger logger = Logger.getLogger(RegionService.class);
    public Object getRegionList(final String ssId) {
		return Login.getBCacheValue("Region_" + ssId, new ObjectBuilder() {
			@Override
			public Object getObject() {
				TreeModel tree = new TreeModel();
				try{
					String sql = "select AREA_ID,AREA_NAME,PARENT_AREA_ID from jes_pboc_area  where SS_ID =?";
					List<Map<String, Object>> list =JdbcSupportDAO.getJdbcTemplate().queryForList(sql,new Object[] { ssId });
					// Each row becomes a node holding the area ID and name, attached under its
					// PARENT_AREA_ID.
					for(Map<String, Object> mm:list){
						TreeNodeModel node=new TreeNodeModel();
						node.setId((String) mm.get("AREA_ID"));
						node.setText((String) mm.get("AREA_NAME"));
						tree.addNode(node, (String)mm.get("PARENT_AREA_ID"));
					}
				}
				catch(EmptyResultDataAccessException e2){
					return null;
				}catch(Exception e){
					logger.error("数据查询失败!!", e);
					return null;
				}
				return tree;
			}
		});
	}
}
