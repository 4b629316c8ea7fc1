/*
 * Serves the sub-list behind a template column: the definition comes from the service, and rows
 * come from the business table of the template named by the column's item type arguments. Rows are
 * normally matched on SUBLIST_KEY. For subTemplateId "ga_sub_account" with a pkFilter, they are
 * matched on a parameterized clause that pkWhere parses from that filter. A filter that pkWhere
 * cannot parse becomes "1=0" and yields no rows.
 */
package jes.ioc.web.c.dis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jes.ioc.dao.dis.DisTemplateColumnMapper;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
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
	/**
	 * Matches one `COL = 'value'` term followed by "and " or the end, ignoring case; a doubled
	 * quote inside the value stands for one quote.
	 */
	private static final Pattern PK_ITEM = Pattern.compile("\\s*(\\w+)\\s*=\\s*'((?:[^']|'')*)'\\s*(and\\s|$)", Pattern.CASE_INSENSITIVE);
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
		
		// If the column is not found, an empty map is returned without datas or total.
		DisTemplateColumn column = disCommonService.getTemplate(templateId).getColumn(columnId);
		if (column != null) {
			String tableName = disCommonService.getTemplate(column.getItemTypeArguments()).getBussinessTName();
			String countSql = null;
			boolean instAuth = "inst_auth".equals(disCommonService.getTemplate(subTemplateId).getV7());
			String extraWhere = "";
			List<Object> pkArgs = new ArrayList<Object>();
			String pkWhere = pkWhere(disCommonService.getTemplate(column.getItemTypeArguments()), params.get("pkFilter"), pkArgs);
			if ("ga_sub_account".equals(params.get("subTemplateId"))&& params.get("pkFilter") != null) {
				countSql = "SELECT count(*) FROM  "+tableName+" WHERE " + pkWhere;
			}else{
				countSql = "SELECT count(*) FROM  "+tableName+" WHERE SUBLIST_KEY=?";
			}
			// The sub-template's V8 text is appended as it is to both queries right after the
			// WHERE clause, so it has to continue that clause.
			extraWhere = disCommonService.getTemplate(subTemplateId).getV8();
			String dataSql = null;
			if("ga_sub_account".equals(params.get("subTemplateId"))&& params.get("pkFilter") != null) {
				dataSql = "select * from  "+tableName+" WHERE " + pkWhere;
			}else{
				dataSql = "select * from  "+tableName+" where SUBLIST_KEY=? ";
			}
			if(StringUtil.isNotBlank(extraWhere)){
				dataSql+=extraWhere;
				countSql+=extraWhere;
			}
			// Only the data query is paged for the current database type; the count query runs
			// over all matching rows.
			String pagingSQL = JdbcUtil.getPagingSQL(JdbcSupportDAO.getDbType(), dataSql, start, limit);
			List<Map<String, Object>> datas = null;
			Integer total = 0;
			// On a query error the failure is logged and the response still returns. If the data
			// query succeeded and the count failed, datas is set and total stays 0; if the data
			// query failed, datas is null.
			try {
				//ga_sub_account使用别的查询sql
				if("ga_sub_account".equals(params.get("subTemplateId"))&& params.get("pkFilter") != null) {
					datas = JdbcSupportDAO.getJdbcTemplate().queryForList(pagingSQL, pkArgs.toArray());
					total = JdbcSupportDAO.getJdbcTemplate().queryForObject(countSql, Integer.class, pkArgs.toArray());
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

	/**
	 * pkFilter（形如 COL='值' and COL='值'）转为参数形式：列须为附表模板的字段，值放入 args；其他形式不取数据
	 */
	private static String pkWhere(DisTemplateInfo template, Object pkFilter, List<Object> args) {
		// A null filter becomes "null", which matches no term, so the result is "1=0". For
		// example, "acct_no='12' and ccy='C''D'" gives "ACCT_NO=? and CCY=?" with args ["12",
		// "C'D"] when both columns exist in the template.
		String text = String.valueOf(pkFilter);
		StringBuilder where = new StringBuilder();
		Matcher m = PK_ITEM.matcher(text);
		// lookingAt anchors each term at the start of the remaining region, so a gap or an unknown
		// column stops the loop. The column id written comes from the template, not from the
		// filter text.
		while (m.lookingAt() && template.getColumn(m.group(1).toUpperCase()) != null) {
			where.append(where.length() == 0 ? "" : " and ").append(template.getColumn(m.group(1).toUpperCase()).getColumnId()).append("=?");
			args.add(m.group(2).replace("''", "'"));
			// The clause is returned only once the whole text has been consumed; a trailing "and "
			// is absorbed by the last term.
			if (m.end() == text.length())
				return where.toString();
			m.region(m.end(), text.length());
		}
		// The arguments are cleared so that the caller binds none to "1=0".
		args.clear();
		return "1=0";
	}
}
