/*
 * Serves paged lookup rows for a grid pop-up window. It checks every column name that will be
 * spliced into SQL text, loads a stored script by sqlId, and wraps it in an outer select filtered
 * by a LIKE on one column plus optional conditions. It then returns one page of rows with the
 * matching total. The data and count queries share the same wrapped script and the same bound LIKE
 * value, so the total describes the same filter as the rows. Invalid column names or a failed
 * query produce a null row list and total 0 rather than an exception.
 */
package jes.ioc.web.c.dis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jes.pub.runtime.LoginManager;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.JesScriptService;
import jes.tools.EasyMap;
import jes.utils.JdbcUtil;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class GridWindowController {
	private static final Logger logger = Logger.getLogger(GridWindowController.class);
	
	/**
	 * Names must start with a letter or underscore, then use letters, digits, underscore, $ or #.
	 * For example, "CUST_NO" passes but "a b" and "x;--" fail. This check matters because name and
	 * selectname are concatenated into the SQL rather than bound.
	 */
	private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_$#]*");
	
	private static boolean isColumnName(String value) {
		return value != null && COLUMN_NAME.matcher(value).matches();
	}
	
	@Autowired
	JesScriptService jesScriptService;  // 脚本配置信息
	
	/**
	 * 读gridwindow 字段sql脚本内数据
	 * 
	 * **/
	@ResponseBody
	@RequestMapping(value = "getGridwindowStore.ajax")
	public HashMap<String, Object> getGridWindowStore(
			@RequestParam("ssId") String ssId, @RequestParam("page") int page,
			@RequestParam("fieldValue") String fieldValue,
			@RequestParam("name") String name,
			@RequestParam("start") int start, @RequestParam("limit") int limit,
			@RequestParam("sqlId") String sqlId,
			@RequestParam("selectname") String selectname,
			@RequestParam("selectvalue") String selectvalue,
			@RequestParam Map<String, String> conditions) {

		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		
		boolean conditionColumns = true;
		// Only keys shaped like "f.<column>:<op>" are checked, using the text between "f." and the
		// last colon; "f.CUST_NAME:like" checks CUST_NAME. Other request parameters such as page
		// or limit are ignored.
		for (String key : conditions.keySet()) {
			if (key.startsWith("f.") && key.lastIndexOf(':') > 0 && !isColumnName(key.substring(2, key.lastIndexOf(':'))))
				conditionColumns = false;
		}
		// The conditions map is applied only when selectname is empty, so a bad condition column
		// rejects the request only in that case.
		if (!isColumnName(name) || (!StringUtil.isEmpty(selectname) && !isColumnName(selectname))
				|| (StringUtil.isEmpty(selectname) && !conditionColumns)) {
			logger.error("无效的字段名: name=" + name + ", selectname=" + selectname + ", conditions=" + conditions.keySet());
			hashMap.put("datas", null);
			hashMap.put("total", 0);
			return hashMap;
		}
		
		String  bankId	= LoginManager.getLogin().getUser().getInstId();
		
		String dataSql=" ";
		String countSql=" ";
		String sqlWithoutOrder = jesScriptService.getScriptContent(sqlId,"DIS","GRIDWIN_DEFINE"); 
		if(!StringUtil.isEmpty(bankId)){
			 // Fills the bankId placeholder in the script with the user's institution id wrapped
			 // in single quotes. This step is skipped when the user has no institution.
			 sqlWithoutOrder = StringUtil.makeTruthString(sqlWithoutOrder, new EasyMap().putValue("bankId", "'" + bankId + "'"));
		}
		
		// ${condition} is the slot that makeSqlCondition fills later. The single ? is bound to
		// likeValue in both queries.
		dataSql="select tp1.* from (#scriptSql#) tp1 where tp1."+name+" like ? ${condition}";
		countSql="select count(*) from (#scriptSql#) tp1 where tp1."+name+" like ? ${condition} ";
		// A fieldValue of "12" becomes "%12%", a contains-match on the name column.
		String likeValue = "%" + fieldValue + "%";

		dataSql = dataSql.replace("#scriptSql#", sqlWithoutOrder);
		countSql = countSql.replace("#scriptSql#", sqlWithoutOrder);

		// Paging is applied to dataSql before the condition slot is filled, so the condition
		// substitution runs on the paged text. The count query is never paged.
		String pagedSql = JdbcUtil.getPagingSQL(JdbcSupportDAO.getDbType(), dataSql, start, limit);
		// 拼装sql
		if (!StringUtil.isEmpty(selectname)) {
			// With a selectname, only that one like-condition is used and the conditions map is
			// ignored.
			EasyMap condition = new EasyMap().putValue("f." + selectname+ ":like", selectvalue);
			pagedSql  = JdbcUtil.makeSqlCondition(condition, pagedSql) ;
			countSql  = JdbcUtil.makeSqlCondition(condition, countSql) ;
		} else {
			pagedSql  = JdbcUtil.makeSqlCondition(conditions, pagedSql) ;
			countSql  = JdbcUtil.makeSqlCondition(conditions, countSql) ;
		}
		
		LoginManager.getLogin().getUser().getBusAdminSs();
		List<Map<String, Object>> list = null;
		int total = 0;

		try {
			// If either query throws, the rows stay null or the total stays 0, and the partial
			// result is still returned.
			list = JdbcSupportDAO.getJdbcTemplate().queryForList(pagedSql, likeValue);
			total = JdbcSupportDAO.getJdbcTemplate().queryForObject(countSql, Integer.class, likeValue);
		} catch (Exception e) {
			logger.error("sql执行失败",e);
		}
		hashMap.put("datas", list);

		hashMap.put("total", total);

		return hashMap;
	}

}
