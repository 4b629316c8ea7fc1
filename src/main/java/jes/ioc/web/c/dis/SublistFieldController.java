package jes.ioc.web.c.dis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.dao.dis.DisTemplateColumnMapper;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.s.dis.DisCommonService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.JdbcUtil;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SublistFieldController {
	private static final Logger logger = Logger.getLogger(SublistFieldController.class);
	@Autowired
	private DisTemplateColumnMapper disTemplateColumnMapper;

	@Autowired
	private DisCommonService disCommonService;
 
	@ResponseBody
	@RequestMapping("getSublistDefine.ajax")
	public Map<String, Object> getSublistDefine(@RequestParam("ssId") String ssId,
			@RequestParam("templateId") String templateId,
			@RequestParam("columnId") String columnId) {
		return disCommonService.getSublistDefine(templateId, columnId);
	} 
	
	 

	@ResponseBody
	@RequestMapping("getSublistData.ajax")
	public Map<String, Object> getSublistData(@RequestParam("start") int start,
			@RequestParam("limit") int limit,
			@RequestParam("templateId") String templateId,
			@RequestParam("columnId") String columnId,
			@RequestParam("sublistKey") String sublistKey,
			@RequestParam("subTemplateId") String subTemplateId,
			@RequestParam Map<String, Object> params  ) {
		Map<String, Object> result = new HashMap<String, Object>();
		
		DisTemplateColumn column = disCommonService.getTemplate(templateId).getColumn(columnId);
		if (column != null) {
			String tableName = disCommonService.getTemplate(column.getItemTypeArguments()).getBussinessTName();
			String countSql = null;
			boolean newUserSql = "inst_auth".equals(disCommonService.getTemplate(subTemplateId).getV7());
			String extraWhere = "";
			if ("ga_sub_account".equals(params.get("subTemplateId"))&& params.get("pkFilter") != null) {
				countSql = "SELECT count(*) FROM  "+tableName+" WHERE " + params.get("pkFilter");
			}else{
				countSql = "SELECT count(*) FROM  "+tableName+" WHERE SUBLIST_KEY=?";
			}
			extraWhere = disCommonService.getTemplate(subTemplateId).getV8();
			String dataSql = null;
			if("ga_sub_account".equals(params.get("subTemplateId"))&& params.get("pkFilter") != null) {
				dataSql = "select * from  "+tableName+" WHERE " + params.get("pkFilter");
			}else{
				dataSql = "select * from  "+tableName+" where SUBLIST_KEY=? ";
			}
			if(StringUtil.isNotBlank(extraWhere)){
				dataSql+=extraWhere;
			}
			String pagingSQL = JdbcUtil.getPagingSQL(JdbcSupportDAO.getDbType(), dataSql, start, limit);
			List<Map<String, Object>> datas = null;
			Integer total = 0;
			try {
				//ga_sub_account使用别的查询sql
				if("ga_sub_account".equals(params.get("subTemplateId"))&& params.get("pkFilter") != null) {
					datas = JdbcSupportDAO.getJdbcTemplate().queryForList(pagingSQL);
					total = JdbcSupportDAO.getJdbcTemplate().queryForObject(countSql, Integer.class);
				}else{
					datas = JdbcSupportDAO.getJdbcTemplate().queryForList(pagingSQL, new Object[]{sublistKey});
					total = JdbcSupportDAO.getJdbcTemplate().queryForObject(countSql, new Object[]{sublistKey} , Integer.class);
				}
			} catch (Exception e) {
				logger.error("sublistTable="+tableName+",countSql="+countSql+",dataSql="+pagingSQL, e);
			}
			result.put("datas", datas);
			result.put("total", total);
		}
		return result;
	}
}
