/*
 * Builds a statistics grid from a JSON definition stored as a DIS STATISTICS_DEFINE script for the
 * column. The definition's sql is passed through makeTruthString with the parameter data and run.
 * The column names, row data and rel setting are then sent to the client. Each result column also
 * becomes a column script rendered from the column.js template, carrying rel as its click
 * renderer. When the definition is missing or cannot be parsed, a warning is logged and only the
 * base model with name and column label is returned.
 */
package jes.dis.v.comp.editor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;

/**
 * 统计表格编辑器
 * <ul>
 * <li>itemTypeArguments:统计脚本编号，脚本内容为含 sql 与 rel 的 JSON</li>
 * </ul>
 */
public class StatisticsgridFactory extends EditorFactory {
	private static final Logger logger = Logger.getLogger(StatisticsgridFactory.class);

	@Override
	public Map<String, Object> getModel(DisTemplateColumn disTemplateColumn, Map<String, Object> paramMap, boolean isGrid) {

		Map<String, Object> rs = getBaseModel(disTemplateColumn, paramMap, isGrid);
		rs.put("name", disTemplateColumn.getColumnId());
		rs.put("columnName", disTemplateColumn.getColumnName());
		ObjectMapper om = new ObjectMapper();
		/** 读取统计脚本定义 */
		Map<String, Object> statisticsDefine = null;
		String sql = "select SCRIPT_CONTENT from jes_script where SS_ID='DIS' and RES_ID=? and FOR_WHAT='STATISTICS_DEFINE'";
		try {
			// Jackson reads the script text into a Map, so the definition must be a JSON object.
			// Its sql and rel keys are read below.
			statisticsDefine = om.readValue(
					JdbcSupportDAO.getJdbcTemplate().queryForObject(sql, String.class, new Object[] { disTemplateColumn.getItemTypeArguments() }), Map.class);
		} catch (DataAccessException e) {
			// Every failure branch logs the same warning and leaves statisticsDefine null, which
			// skips the grid part entirely.
			logger.warn("templateId" + disTemplateColumn.getTemplateId() + " columnId:" + disTemplateColumn.getColumnId() + " 脚本未定义或定义有误");
		} catch (JsonParseException e) {
			logger.warn("templateId" + disTemplateColumn.getTemplateId() + " columnId:" + disTemplateColumn.getColumnId() + " 脚本未定义或定义有误");
		} catch (JsonMappingException e) {
			logger.warn("templateId" + disTemplateColumn.getTemplateId() + " columnId:" + disTemplateColumn.getColumnId() + " 脚本未定义或定义有误");
		} catch (IOException e) {
			logger.warn("templateId" + disTemplateColumn.getTemplateId() + " columnId:" + disTemplateColumn.getColumnId() + " 脚本未定义或定义有误");
		}
		if (null != statisticsDefine) {
			String _sql = StringUtil.makeTruthString((String) statisticsDefine.get("sql"), paramMap);
			// Column names come from the prepared SQL, and the data come from running that same
			// text. The names and the rows therefore line up.
			List fields = JdbcSupportDAO.getFieldName(_sql);
			List datas = JdbcSupportDAO.getJdbcTemplate().queryForList(_sql);
			rs.put("fields", fields);
			rs.put("datas", datas);
			rs.put("rel", statisticsDefine.get("rel"));

			List cols = new ArrayList();
			for (java.util.Iterator it = fields.iterator(); it.hasNext();) {
				String _field = (String) it.next();
				Map m = new HashMap();
				m.put("text", _field);
				m.put("dataIndex", _field);
				m.put("flex", 1);
				m.put("align","center");
				m.put("clickRenderer", statisticsDefine.get("rel"));
				// Renders the classpath template with this map, so cols holds one rendered text
				// per result field, in field order.
				cols.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/column.js", m));
			}
			rs.put("cols", cols);
		}
		return rs;
	}
}
