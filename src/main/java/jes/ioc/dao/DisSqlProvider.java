/*
 * Builds the SQL text for a MyBatis-style provider: each public method takes a string map, or a
 * subsystem id, and returns a statement whose #{...} placeholders are bound at run time from that
 * map or argument. Most methods pass a base query and the map to JdbcUtil.makeSqlCondition and
 * return its result; the rest return the text they build directly. The queries cover report
 * templates, data-entry task status rows, user-entered business tables, history data checked
 * against buffer tables, and verification rules, mostly as list and count pairs. Table names,
 * column lists and filter fragments read from the map are joined into the text as they are, so
 * callers must pass them as valid SQL. getDataWriteSubListNoPaging also writes one entry into the
 * caller's map.
 */
package jes.ioc.dao;

import java.util.Map;

import jes.pub.runtime.DBType;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.FuncJdbcUtil;
import jes.utils.JdbcUtil;
import jes.utils.StringUtil;

/**
 * 数据接收模块sql语句jdbc
 * 
 */
public class DisSqlProvider{

	/**
	 * 分页查询报表模板配置信息
	 * 
	 * @param map
	 */
	public String getTemplateList(Map<String, String> map) {
		// Templates with an empty or null OWNER_BANK are visible to every bank: with bankId B1,
		// rows owned by B1 and rows owned by no one both match, while rows owned by B2 do not. The
		// two LEFT JOINs only add the department and institution names and drop no template.
		return JdbcUtil
				.makeSqlCondition(
						map,
						"select t.*, DEPART_NAME AS OWNER_DEPT_NAME, INST_NAME AS OWNER_BANK_NAME"
								+ " from dis_template_info t"
								+ " left join jes_department d on t.OWNER_DEPT=d.DEPART_ID"
								+ " left join jes_inst i on t.OWNER_BANK=i.INST_ID"
								+ " where t.SS_ID=#{ssId,jdbcType=VARCHAR}"
								+ " and (t.OWNER_BANK=#{bankId,jdbcType=VARCHAR} or t.OWNER_BANK is null or t.OWNER_BANK='')");
	}

	/**
	 * 查询报表模板配置信息总数
	 * 
	 * @param map
	 */
	public String selectTemplateListCount(Map<String, String> map) {
		// Uses the same SS_ID and OWNER_BANK filter as getTemplateList but without its name joins,
		// since the count needs no display columns.
		return JdbcUtil
				.makeSqlCondition(
						map,
						"select count(*)"
								+ " from dis_template_info t"
								+ " where "
								+ " t.SS_ID=#{ssId,jdbcType=VARCHAR} and "
								+ "(t.OWNER_BANK=#{bankId,jdbcType=VARCHAR} or t.OWNER_BANK is null or t.OWNER_BANK='')");

	}
	
	/**
	 * 分页查询流程模板所关联的报表模板
	 */
	public String templateTaskList(Map<String, String> map) {
		// (1=1) gives a WHERE clause that any appended AND conditions can follow, even when there
		// are none.
		return JdbcUtil.makeSqlCondition(map,
						"select * from vine_task_template t "
								+ "where (1=1)"        );
	}
	
	/**
	 * 查询流程模板所关联的报表模板总数
	 */
	public String selectTemplateTaskListCount(Map<String, String> map) {
		// Pairs with templateTaskList and uses the same base filter, so the total matches the rows
		// that query pages through.
		return JdbcUtil.makeSqlCondition(map,
				"select count(*) from vine_task_template "
						+ "where (1=1)"         );
	}
	
	/**
	 * 数据录入任务列表数量统计
	 */
	public String selectDataWriteSubCount(Map<String, String> map) {
		// The derived table first keeps only status rows whose STEP_INST_ID the user may see, with
		// ${condition} placed inside it so extra filters narrow DTIS before any join. The LEFT
		// JOIN on dis_template_info acts like an inner join here: for an unmatched row
		// DTI.TEMPLATE_ID is NULL, and r.RES_IMP_ID = NULL is never true, so the EXISTS test drops
		// it.
		return JdbcUtil.makeSqlCondition(
				map,
				"SELECT COUNT(*) FROM (" +
				 "select DTIS.TT_ID,DTIS.REPORT_ID,DTIS.DATA_DATE,DTIS.STEP_INST_ID,DTIS.STEP_ID,DTIS.FLOW_ID,DTIS.VERIFY_STATUS,DTIS.STATUS,DTIS.INST_ID from dis_task_inst_status DTIS " +
				 " where EXISTS (SELECT 1 FROM jes_inst_authority i WHERE i.INST_ID = DTIS.STEP_INST_ID " +
                 " AND i.SS_ID = #{ssId,jdbcType=VARCHAR} AND i.USER_ID = #{userId,jdbcType=VARCHAR}) ${condition} ) DTIS"+
				" LEFT JOIN dis_template_info DTI" +
				" ON DTI.TEMPLATE_ID = DTIS.REPORT_ID" +
				" INNER JOIN vine_task_template  VTT ON VTT.TT_ID=DTIS.TT_ID"+
				" JOIN vine_task_instance vin ON vin.TASK_TEMPLATE_ID = DTIS.TT_ID and vin.DATA_DATE = DTIS.DATA_DATE"+
				" WHERE vin.TASK_STATUS !='finish' and"+
				" EXISTS" +
				" (SELECT 1 FROM jes_res_authority r" +
                " WHERE r.RES_IMP_ID = DTI.TEMPLATE_ID AND r.SS_ID = #{ssId,jdbcType=VARCHAR}" +
                " AND r.RES_ID = 'TEMPLATE_TPL'" +
                " AND r.USER_ID = #{userId,jdbcType=VARCHAR})" +
               " AND " +
                " EXISTS" +
                " (SELECT 1" +
                " FROM jes_inst_authority i" +
                " WHERE i.INST_ID = DTIS.STEP_INST_ID" +
                " AND i.SS_ID = #{ssId,jdbcType=VARCHAR}" +
                " AND i.USER_ID = #{userId,jdbcType=VARCHAR})");
	}

	/**
	 * 数据录入查询任务列表
	 */
	public String getDataWriteSubList(Map<String, String> map) {
		// A row survives only if its task instance for the same TT_ID and DATA_DATE is not
		// 'finish' and the user holds a 'TEMPLATE_TPL' resource right on the template. jes_inst is
		// LEFT JOINed, so a missing institution only leaves INST_NAME null. BF_TABLE_NAME repeats
		// DTI.BUFFER_TABLE_NAME under its own alias.
		return JdbcUtil.makeSqlCondition(
				map,
				"SELECT  VTT.TT_NAME,BI.INST_NAME, DTIS.*,DTI.*," +
				" DTI.BUFFER_TABLE_NAME AS BF_TABLE_NAME FROM ("+
				"select DTIS.TT_ID,DTIS.REPORT_ID,DTIS.DATA_DATE,DTIS.STEP_INST_ID,DTIS.STEP_ID,DTIS.FLOW_ID,DTIS.VERIFY_STATUS,DTIS.WARN_STATUS"
				+ ",DTIS.VERIFY_OUTER,DTIS.STATUS,DTIS.INST_ID from dis_task_inst_status DTIS " +
				" where EXISTS (SELECT 1 FROM jes_inst_authority i WHERE i.INST_ID = DTIS.STEP_INST_ID " +
                " AND i.SS_ID = #{ssId,jdbcType=VARCHAR} AND i.USER_ID = #{userId,jdbcType=VARCHAR}) ${condition} ) DTIS"+
				" JOIN dis_template_info DTI ON DTI.TEMPLATE_ID = DTIS.REPORT_ID" +
				" JOIN vine_task_instance vin ON vin.TASK_TEMPLATE_ID = DTIS.TT_ID and vin.DATA_DATE = DTIS.DATA_DATE"+
				" LEFT JOIN jes_inst BI ON BI.INST_ID = DTIS.INST_ID" +
				" INNER JOIN vine_task_template  VTT ON VTT.TT_ID=DTIS.TT_ID"+
				" WHERE vin.TASK_STATUS !='finish' and"+
				" EXISTS" +
				" (SELECT 1 FROM jes_res_authority r" +
                " WHERE r.RES_IMP_ID = DTI.TEMPLATE_ID AND r.SS_ID = #{ssId,jdbcType=VARCHAR}" +
                " AND r.RES_ID = 'TEMPLATE_TPL'" +
                " AND r.USER_ID = #{userId,jdbcType=VARCHAR})" +
               " AND " +
                " EXISTS" +
                " (SELECT 1" +
                " FROM jes_inst_authority i" +
                " WHERE i.INST_ID = DTIS.STEP_INST_ID" +
                " AND i.SS_ID = #{ssId,jdbcType=VARCHAR}" +
                " AND i.USER_ID = #{userId,jdbcType=VARCHAR})");

	}
	
	/**
	 * 根据用户信息分页查询任务信息
	 */
	public String getDataBackTaskList(Map<String, String> map) {
		// Same joins and permission checks as getDataWriteSubList, but without the TASK_STATUS
		// test, so rows of finished task instances are returned as well.
		return JdbcUtil.makeSqlCondition(
				map,
				"SELECT  VTT.TT_NAME,BI.INST_NAME, DTIS.*,DTI.*," +
				" DTI.BUFFER_TABLE_NAME AS BF_TABLE_NAME FROM ("+
				"select DTIS.TT_ID,DTIS.REPORT_ID,DTIS.DATA_DATE,DTIS.STEP_INST_ID,DTIS.STEP_ID,DTIS.FLOW_ID,DTIS.VERIFY_STATUS,DTIS.WARN_STATUS,DTIS.STATUS,DTIS.INST_ID "
				+ "from dis_task_inst_status DTIS " +
				" where EXISTS (SELECT 1 FROM jes_inst_authority i WHERE i.INST_ID = DTIS.STEP_INST_ID " +
                " AND i.SS_ID = #{ssId,jdbcType=VARCHAR} AND i.USER_ID = #{userId,jdbcType=VARCHAR}) ${condition} ) DTIS"+
				" JOIN dis_template_info DTI ON DTI.TEMPLATE_ID = DTIS.REPORT_ID" +
				" JOIN vine_task_instance vin ON vin.TASK_TEMPLATE_ID = DTIS.TT_ID and vin.DATA_DATE = DTIS.DATA_DATE"+
				" LEFT JOIN jes_inst BI ON BI.INST_ID = DTIS.INST_ID" +
				" INNER JOIN vine_task_template  VTT ON VTT.TT_ID=DTIS.TT_ID"+
				" WHERE " +
				" EXISTS" +
				" (SELECT 1 FROM jes_res_authority r" +
                " WHERE r.RES_IMP_ID = DTI.TEMPLATE_ID AND r.SS_ID = #{ssId,jdbcType=VARCHAR}" +
                " AND r.RES_ID = 'TEMPLATE_TPL'" +
                " AND r.USER_ID = #{userId,jdbcType=VARCHAR})" +
               " AND " +
                " EXISTS" +
                " (SELECT 1" +
                " FROM jes_inst_authority i" +
                " WHERE i.INST_ID = DTIS.STEP_INST_ID" +
                " AND i.SS_ID = #{ssId,jdbcType=VARCHAR}" +
                " AND i.USER_ID = #{userId,jdbcType=VARCHAR})");

	}
	
	/**
	 * 根据用户信息查询总数
	 */
	public String getDataBackTaskCount(Map<String, String> map) {
		// Counts with the same derived table, joins and EXISTS checks as getDataBackTaskList, so
		// the total covers the rows that query pages through.
		return JdbcUtil.makeSqlCondition(
				map,
				"SELECT  count(1) FROM ("+
				"select DTIS.TT_ID,DTIS.REPORT_ID,DTIS.DATA_DATE,DTIS.STEP_INST_ID,DTIS.STEP_ID,DTIS.FLOW_ID,DTIS.VERIFY_STATUS,DTIS.STATUS,DTIS.INST_ID from dis_task_inst_status DTIS " +
				" where EXISTS (SELECT 1 FROM jes_inst_authority i WHERE i.INST_ID = DTIS.STEP_INST_ID " +
                " AND i.SS_ID = #{ssId,jdbcType=VARCHAR} AND i.USER_ID = #{userId,jdbcType=VARCHAR}) ${condition} ) DTIS"+
				" JOIN dis_template_info DTI ON DTI.TEMPLATE_ID = DTIS.REPORT_ID" +
				" JOIN vine_task_instance vin ON vin.TASK_TEMPLATE_ID = DTIS.TT_ID and vin.DATA_DATE = DTIS.DATA_DATE"+
				" LEFT JOIN jes_inst BI ON BI.INST_ID = DTIS.INST_ID" +
				" INNER JOIN vine_task_template  VTT ON VTT.TT_ID=DTIS.TT_ID"+
				" WHERE " +
				" EXISTS" +
				" (SELECT 1 FROM jes_res_authority r" +
                " WHERE r.RES_IMP_ID = DTI.TEMPLATE_ID AND r.SS_ID = #{ssId,jdbcType=VARCHAR}" +
                " AND r.RES_ID = 'TEMPLATE_TPL'" +
                " AND r.USER_ID = #{userId,jdbcType=VARCHAR})" +
               " AND " +
                " EXISTS" +
                " (SELECT 1" +
                " FROM jes_inst_authority i" +
                " WHERE i.INST_ID = DTIS.STEP_INST_ID" +
                " AND i.SS_ID = #{ssId,jdbcType=VARCHAR}" +
                " AND i.USER_ID = #{userId,jdbcType=VARCHAR})");

	}
	
	/**
	 * 获取用户录入的数据
	 * 
	 * @param map
	 */
	public String getBusinessData(Map<String, String> map) {
		// The key is read as spelled, "prarmBankId". Its value is a column name of the data table,
		// not a bank id.
		String bankParam = map.get("prarmBankId");
		// tableName is concatenated as text, so a missing key yields the word null in the FROM
		// clause. With prarmBankId set to ORG_ID, the text gains ", i.INST_NAME as DIS_BANK_NAME"
		// and "LEFT JOIN jes_inst i ON i.INST_ID=t.ORG_ID". When the key is absent, both parts are
		// left out.
		return JdbcUtil.makeSqlCondition(
				map,
						"SELECT t.*, u.USER_CNAME as DIS_USER_NAME "
								+ (bankParam == null ? "" : " , i.INST_NAME as DIS_BANK_NAME ")
								+ "FROM "
								+ map.get("tableName")
								+ " t LEFT JOIN jes_user u "
								+ "ON u.USER_ID = t.DIS_USER "
								+ (bankParam == null ? ""
										: (" LEFT JOIN jes_inst i ON i.INST_ID=t." + bankParam ) )
										+ " WHERE (1=1)");
	}

	/**
	 * 
	 * 根据查询条件获取总数
	 * 
	 * @param map
	 */
	public String getDataParamCount(Map<String, String> map) {
		// Reads the same column-name key as getBusinessData, so the count applies the same joins.
		String bankParam = map.get("prarmBankId");
		// Keeps the jes_user join and the optional jes_inst join from getBusinessData, so filters
		// on u. or i. columns still resolve.
		return JdbcUtil.makeSqlCondition(
				map,
						"SELECT COUNT(*) FROM "
								+ map.get("tableName")
								+ " t LEFT JOIN jes_user u ON u.USER_ID = t.DIS_USER"
								+ ( bankParam == null ? "" : (" LEFT JOIN jes_inst i ON i.INST_ID=t." + bankParam ) )
								+ " WHERE (1=1)");
	}
	
	/**
	 * 分页查询单表数据
	 */
	public String getSoloDataPagging(Map<String, String> map) {
		// The table alias t lets appended conditions refer to t.<column>, as in the other data
		// queries.
		return JdbcUtil.makeSqlCondition(
				map,
						"select * from " + map.get("tableName") + " t where (1=1)");
	}

	/**
	 * 查询单表数据总数
	 */
	public String getSoloDataCount(Map<String, String> map) {
		// Same FROM and WHERE text as getSoloDataPagging, so the count matches its pages.
		return JdbcUtil.makeSqlCondition(
				map,
						"select count(*) from " + map.get("tableName") + " t where (1=1)");
	}

	/**
	 * 查询缓冲表中不存在的历史数据
	 */
	public String getHistoryData(Map<String, String> map){
		// tableName is lower-cased and must be present, or toLowerCase throws
		// NullPointerException; bufTableName is used as given. With targetFilter "A=1",
		// bufTableName B and exParams "B.ID=t.ID", the text reads "SELECT * FROM tbl t WHERE A=1
		// AND  NOT EXISTS (SELECT 1 FROM B WHERE B.ID=t.ID) ". A blank targetFilter drops the "A=1
		// AND" part. "other" is appended after the closing parenthesis.
		return JdbcUtil.makeSqlCondition(
				map,
				"SELECT * FROM "
						+ map.get("tableName").toLowerCase()
						+ " t WHERE "
						+ (StringUtil.isBlank(map.get("targetFilter")) ? ""
								: (map.get("targetFilter") + " AND "))
						+ " NOT EXISTS (SELECT 1 FROM " + map.get("bufTableName") + " WHERE " + map.get("exParams") + ") "
								+(map.get("other") == null?"":map.get("other")));
	}
	
	/**
	 * 查询缓冲表中不存在的历史数据总数
	 */
	public String getHistoryDataCount(Map<String, String> map){
		// Builds exactly the WHERE text of getHistoryData, with COUNT(*) in place of *, so the
		// total matches that list.
		return JdbcUtil.makeSqlCondition(
				map,
				"SELECT COUNT(*) FROM "
						+ map.get("tableName").toLowerCase()
						+ " t WHERE "
						+ (StringUtil.isBlank(map.get("targetFilter")) ? ""
								: (map.get("targetFilter") + " AND "))
						+ " NOT EXISTS (SELECT 1 FROM " + map.get("bufTableName") + " WHERE " + map.get("exParams") + ") "
								+(map.get("other") == null?"":map.get("other")));
	}

	/**
	 * 将历史数据插入缓冲表
	 */
	public String insertHistoryData(Map<String, String> map) {
		// INSERT ... SELECT pairs bufCols and cols by position, so both lists need the same number
		// of columns in the same order. exParams is the only filter on tableName. This text does
		// not go through makeSqlCondition.
		return "insert into " + map.get("bufTableName") + "(" + map.get("bufCols") + ")" + "select " + map.get("cols")
				+ " from " + map.get("tableName") + " where " + map.get("exParams");
	}
	
	/**
	 * 
	 * 获取数据库中所有的Table
	 * 
	 * @param ssId
	 */
	public String getAllTables(String ssId) {
		// Stays null when the database type matches none of the four branches, and is returned as
		// null.
		String sql = null;
		// Every branch looks up the table-name prefix in jes_ss_config under ITEM_ID ssId +
		// "_TABLE_PREFIX". For ssId ABC, the item is ABC_TABLE_PREFIX.
		if (DBType.oracle.equals(JdbcSupportDAO.getDbType())) {
			// USER_TABLES lists only the tables of the connected Oracle user. LIKE prefix || '%'
			// keeps names that start with the prefix.
			sql = "SELECT TABLE_NAME FROM  USER_TABLES WHERE TABLE_NAME LIKE "
					+ "(SELECT ITEM_VALUE FROM jes_ss_config WHERE ITEM_ID = #{ssId,jdbcType=VARCHAR} || '_TABLE_PREFIX' AND SS_ID="
					+ "#{ssId,jdbcType=VARCHAR})" + " ||'%'";
		} else if (DBType.db2.equals(JdbcSupportDAO.getDbType())) {
			// The creator is the connection user name in upper case. locate(...)>0 matches the
			// prefix anywhere in the table name, not only at its start.
			sql = "select name from sysibm.systables where creator='"
					+ JdbcSupportDAO.getDatabaseInfo().getUserName().toUpperCase()
					+ "' and locate((SELECT ITEM_VALUE FROM jes_ss_config WHERE ITEM_ID = #{ssId,jdbcType=VARCHAR} || '_TABLE_PREFIX' "
					+ " AND SS_ID=#{ssId,jdbcType=VARCHAR}),name)>0";
		} else if (DBType.mysql.equals(JdbcSupportDAO.getDbType())) {
			// The schema from the connection settings limits the search to one MySQL database.
			// concat builds both the item id and the LIKE pattern.
			sql = "select TABLE_NAME from INFORMATION_SCHEMA.TABLES" + " where TABLE_SCHEMA='"
					+ JdbcSupportDAO.getDatabaseInfo().getSchema() + "' and TABLE_NAME"
					+ " like (SELECT  concat(ITEM_VALUE,'%') FROM jes_ss_config WHERE ITEM_ID = concat(#{ssId,jdbcType=VARCHAR},"
					+ "'_TABLE_PREFIX') AND SS_ID=#{ssId,jdbcType=VARCHAR})";

		} else if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())){
			// Same as the MySQL branch, but the schema value is compared with TABLE_CATALOG.
			sql = "select TABLE_NAME from INFORMATION_SCHEMA.TABLES" + " where TABLE_CATALOG='"
					+ JdbcSupportDAO.getDatabaseInfo().getSchema() + "' and TABLE_NAME"
					+ " like (SELECT  concat(ITEM_VALUE,'%') FROM jes_ss_config WHERE ITEM_ID = concat(#{ssId,jdbcType=VARCHAR},"
					+ "'_TABLE_PREFIX') AND SS_ID=#{ssId,jdbcType=VARCHAR})";
		}
		// Callers get null for any database type not handled above.
		return sql;
	}

	/***************************************** 制度校验 *****************************************/
	/**
	 * 查询校验规则关联模板配置信息总数
	 * 
	 * @param map
	 */
	public String ruleVerifyConfigPagecount(Map<String, String> map) {
		// Joins only dis_template_info, so rule rows whose TEMPLATE_ID has no template are not
		// counted.
		return JdbcUtil.makeSqlCondition(map, "select count(*) from dis_verify_config t inner join dis_template_info f"
				+ " on t.TEMPLATE_ID=f.TEMPLATE_ID where t.ss_id=#{ssId,jdbcType=VARCHAR}" + " ${condition}");
	}

	/**
	 * 查询制度校验
	 * 
	 * @param map
	 */
	public String ruleVerifyConfigList(Map<String, String> map) {
		// The join to jes_dev_info on INFO_KEY = RULE_ID can repeat a rule row, and DISTINCT folds
		// identical rows back together. The newest RULE_IMP_ID comes first.
		return JdbcUtil.makeSqlCondition(map,
				"select DISTINCT t.*,f.TEMPLATE_NAME,f.TABLE_NAME,j.INFO_VALUE,j.V4"
						+ " from dis_verify_config t"
						+ " inner join dis_template_info f"
						+ " on t.TEMPLATE_ID=f.TEMPLATE_ID"
						+ " inner join jes_dev_info j"
						+ " on j.INFO_KEY=t.RULE_ID"
						+ " where t.ss_id=#{ssId,jdbcType=VARCHAR}" 
						+ " ${condition}"
						+ " order by t.RULE_IMP_ID desc");
	}

	/**
	 * 查询源字段信息
	 */
	public String getTemplateColumns(Map<String, String> map) {
		// SS_ID is a fixed literal here, not a map value, so only that subsystem's template
		// columns are returned.
		String sql = "SELECT i.TEMPLATE_ID,i.TEMPLATE_NAME,i.TABLE_NAME,c.COLUMN_ID,c.COLUMN_NAME,c.V2 FROM dis_template_column c JOIN dis_template_info i on c.TEMPLATE_ID = i.TEMPLATE_ID WHERE i.SS_ID = 'EAST2' ${condition}";
		return JdbcUtil.makeSqlCondition(map, sql);
	}
	
	/**
	 * 查询源字段信息总数
	 */
	public String countTemplateColumns(Map<String, String> map) {
		// Same FROM, fixed SS_ID literal and ${condition} as getTemplateColumns, so the count
		// matches its pages.
		String sql = "SELECT count(1) FROM dis_template_column c JOIN dis_template_info i on c.TEMPLATE_ID = i.TEMPLATE_ID WHERE i.SS_ID = 'EAST2' ${condition}";
		return JdbcUtil.makeSqlCondition(map, sql);
	}

	/**
	 * 更新模板字段的脱敏标识
	 */
	public String updateDisTemplateColumn(Map<String, String> map) {
		// WHERE 1=1 puts no limit on its own. If ${condition} adds nothing, every row of
		// dis_template_column gets the new V2 value.
		return JdbcUtil.makeSqlCondition(map, "UPDATE dis_template_column SET V2= #{densensitization,jdbcType=VARCHAR} WHERE 1=1 ${condition}");
	}

	/**
	 * 获取数据
	 * 
	 * @param map
	 */
	public String getHistoryDataBack(Map<String, String> map) {
		// Only the exact value "Y" takes the buffer branch; null or any other value takes the
		// direct branch.
		String bufferFlag = map.get("bufferFlag");
		String SQL = null;
		// Buffer branch: returns rows of tableName that have no match in bufTableName under
		// exParams, the same text as getHistoryData.
		if ("Y".equals(bufferFlag)) {
			SQL = "SELECT * FROM " + map.get("tableName").toLowerCase()

					+ " t WHERE " + (StringUtil.isBlank(map.get("targetFilter")) ? "" : (map.get("targetFilter") + " AND "))
					+ " NOT EXISTS (SELECT 1 FROM " + map.get("bufTableName") + " WHERE " + map.get("exParams") + ") "
					+ (map.get("other") == null ? "" : map.get("other"));
		} else {
			// Direct branch: exParams becomes a plain condition on tableName. No space comes
			// between exParams and "other", so "other" must begin with a space.
			SQL = "SELECT * FROM " + map.get("tableName").toLowerCase() + " t WHERE "
					+ (StringUtil.isBlank(map.get("targetFilter")) ? "" : map.get("targetFilter") + " AND ") + map.get("exParams")
					+ (map.get("other") == null ? "" : map.get("other"));
		}
		// Both branches need tableName, or toLowerCase throws NullPointerException before this
		// call.
		return JdbcUtil.makeSqlCondition(map, SQL);

	}

	/**
	 * 获取数据总数
	 * 
	 * @param map
	 */
	public String getHistoryDataBackCount(Map<String, String> map) {
		// Mirrors getHistoryDataBack, with the same "Y" test and the same two WHERE forms, so the
		// count agrees with that list.
		String bufferFlag = map.get("bufferFlag");
		String SQL = null;
		if ("Y".equals(bufferFlag)) {
			// Buffer branch: counts rows of tableName with no match in bufTableName under
			// exParams.
			SQL = "SELECT count(1) FROM " + map.get("tableName").toLowerCase() + " t WHERE "
					+ (StringUtil.isBlank(map.get("targetFilter")) ? "" : map.get("targetFilter") + " AND ")
					+ " NOT EXISTS (SELECT 1 FROM " + map.get("bufTableName") + " WHERE " + map.get("exParams") + ") "
					+ (map.get("other") == null ? "" : map.get("other"));
		} else {
			// Direct branch: exParams filters tableName directly, with "other" appended without a
			// space.
			SQL = "SELECT count(1) FROM " + map.get("tableName").toLowerCase() + " t WHERE "
					+ (StringUtil.isBlank(map.get("targetFilter")) ? "" : map.get("targetFilter") + " AND ") + map.get("exParams")
					+ (map.get("other") == null ? "" : map.get("other"));

		}
		// tableName must be present in both branches for toLowerCase to succeed.
		return JdbcUtil.makeSqlCondition(map, SQL);

	}
	
	/**
	 * 数据录入查询任务列表(不带分页参数)
	 */
	public String getDataWriteSubListNoPaging(Map<String, String> map) {
		// Unlike getDataWriteSubList, this statement has no jes_inst_authority or
		// jes_res_authority test. It keeps status rows whose task instance has status 'sent', for
		// the ttId template and the vinDataDate date.
		String sql ="SELECT VTT.TT_NAME, BI.INST_NAME, DIS.*, DTI.*, DTI.BUFFER_TABLE_NAME AS BF_TABLE_NAME "
				+ "FROM ( SELECT DTIS.TT_ID, DTIS.REPORT_ID, DTIS.DATA_DATE, DTIS.STEP_INST_ID, DTIS.STEP_ID, DTIS.FLOW_ID, DTIS.VERIFY_STATUS,"
				+ "DTIS.WARN_STATUS, DTIS.STATUS, DTIS.INST_ID FROM dis_task_inst_status DTIS WHERE 1=1  ${condition}) DIS "
			    + "JOIN dis_template_info DTI ON DTI.TEMPLATE_ID = DIS.REPORT_ID "
			    + "JOIN vine_task_instance vin ON vin.TASK_TEMPLATE_ID = DIS.TT_ID AND vin.DATA_DATE = DIS.DATA_DATE "
			    + "LEFT JOIN jes_inst BI ON BI.INST_ID = DIS.INST_ID "
			    + "INNER JOIN vine_task_template VTT ON VTT.TT_ID=DIS.TT_ID "
			    + "WHERE vin.TASK_STATUS ='sent' "
			    + "AND VTT.TT_ID=#{ttId,jdbcType=VARCHAR} AND vin.DATA_DATE=#{vinDataDate,jdbcType=VARCHAR} ";
		// Copies the value under the key f.DTIS.DATA_DATE:eq into vinDataDate, so #{vinDataDate}
		// binds that same date. This changes the caller's map. A missing key stores null, and the
		// date comparison then matches no row.
		map.put("vinDataDate", map.get("f.DTIS.DATA_DATE:eq"));
		
		// 按用户权限过滤的查询语句，结果未被使用
		String orgSql = "SELECT  VTT.TT_NAME,BI.INST_NAME, DTIS.*,DTI.*,"
				+ " DTI.BUFFER_TABLE_NAME AS BF_TABLE_NAME FROM (select DTIS.TT_ID,DTIS.REPORT_ID,DTIS.DATA_DATE,DTIS.STEP_INST_ID,"
				+ "DTIS.STEP_ID,DTIS.FLOW_ID,DTIS.VERIFY_STATUS,DTIS.STATUS,DTIS.INST_ID"
				+ " from dis_task_inst_status DTIS " 
				+ " where EXISTS (SELECT 1 FROM jes_inst_authority i WHERE i.INST_ID = DTIS.STEP_INST_ID "
                + " AND i.SS_ID = '" + map.get("ssId") + "' AND i.USER_ID = '" + map.get("userId") + "') ${condition} ) DTIS"
                + " JOIN dis_template_info DTI ON DTI.TEMPLATE_ID = DTIS.REPORT_ID" 
                + " JOIN vine_task_instance vin ON vin.TASK_TEMPLATE_ID = DTIS.TT_ID and vin.DATA_DATE = DTIS.DATA_DATE"
				+ " LEFT JOIN jes_inst BI ON BI.INST_ID = DTIS.INST_ID"    
				+ " INNER JOIN vine_task_template  VTT ON VTT.TT_ID=DTIS.TT_ID"
				+ " WHERE vin.TASK_STATUS !='finish' and"
				+ " EXISTS"
				+ " (SELECT 1 FROM jes_res_authority r"
                + " WHERE r.RES_IMP_ID = DTI.TEMPLATE_ID AND r.SS_ID = '" + map.get("ssId") + "'"
                + " AND r.RES_ID = 'TEMPLATE_TPL'"
                + " AND r.USER_ID = '" + map.get("userId") + "')";
		
				return JdbcUtil.makeSqlCondition(map, sql);
	}
	
	/**
	 *  P进度催报
	 */
	public String getDisTaskReportAll(Map<String, String> map) {
				// stepIds and flowIds go into IN (...) as text, so they must be ready-made lists
				// such as 'S1','S2'; an empty value leaves IN (), which SQL rejects. VINE_STEP is
				// LEFT JOINed, but URGED_FLAG='Y' then drops steps with no VINE_STEP row or
				// another flag. There is no ${condition}, so filtering comes only from these keys
				// and instId.
				return JdbcUtil.makeSqlCondition(
				map,
				"SELECT  VTT.TT_NAME,BI.INST_NAME, DTIS.*,DTI.*," +
				" DTI.BUFFER_TABLE_NAME AS BF_TABLE_NAME FROM ("+
				"select DTIS.TT_ID,DTIS.REPORT_ID,DTIS.DATA_DATE,DTIS.STEP_INST_ID,DTIS.STEP_ID,DTIS.FLOW_ID,DTIS.VERIFY_STATUS,DTIS.STATUS,DTIS.INST_ID from dis_task_inst_status DTIS "+
				" left join  VINE_STEP VS"+
				"  on   DTIS.STEP_ID= VS.STEP_ID and   DTIS.FLOW_ID=VS.FLOW_ID "+
				"   where EXISTS (SELECT 1 FROM jes_inst_authority i WHERE i.INST_ID = DTIS.STEP_INST_ID " +
                " AND i.SS_ID = #{ssId,jdbcType=VARCHAR} AND i.USER_ID = #{userId,jdbcType=VARCHAR})"+
                " AND  DTIS.STEP_ID in ("+map.get("stepIds")+")"+
                "  AND   DTIS.FLOW_ID in  ("+map.get("flowIds")+")"+
                "   AND  DTIS.INST_ID=#{instId,jdbcType=VARCHAR}"+
                "  AND ( VS.URGED_FLAG='Y')"+
               		 ") DTIS"+
				" JOIN dis_template_info DTI ON DTI.TEMPLATE_ID = DTIS.REPORT_ID" +
				" JOIN vine_task_instance vin ON vin.TASK_TEMPLATE_ID = DTIS.TT_ID and vin.DATA_DATE = DTIS.DATA_DATE"+
				" LEFT JOIN jes_inst BI ON BI.INST_ID = DTIS.INST_ID" +
				" INNER JOIN vine_task_template  VTT ON VTT.TT_ID=DTIS.TT_ID"+
				" WHERE vin.TASK_STATUS !='finish' and"+
				" EXISTS" +
				" (SELECT 1 FROM jes_res_authority r" +
                " WHERE r.RES_IMP_ID = DTI.TEMPLATE_ID AND r.SS_ID = #{ssId,jdbcType=VARCHAR}" +
                " AND r.RES_ID = 'TEMPLATE_TPL'" +
                " AND r.USER_ID = #{userId,jdbcType=VARCHAR})" +
               " AND " +
                " EXISTS" +
                " (SELECT 1" +
                " FROM jes_inst_authority i" +
                " WHERE i.INST_ID = DTIS.STEP_INST_ID" +
                " AND i.SS_ID = #{ssId,jdbcType=VARCHAR}" +
                " AND i.USER_ID = #{userId,jdbcType=VARCHAR})");
		
	
	
	}
	
	/**
	 *  p进度催报 通过日期查询
	 */
	public String getDisTaskReportByDataDate(Map<String, String> map) {	 
		// Same as getDisTaskReportAll, plus DATA_DATE IN (DataDates). The key is read as spelled,
		// with a capital D, and must hold a ready-made list such as '20240101','20240102'.
		return JdbcUtil.makeSqlCondition(
				map,
				"SELECT  VTT.TT_NAME,BI.INST_NAME, DTIS.*,DTI.*," +
				" DTI.BUFFER_TABLE_NAME AS BF_TABLE_NAME FROM ("+
				"select DTIS.TT_ID,DTIS.REPORT_ID,DTIS.DATA_DATE,DTIS.STEP_INST_ID,DTIS.STEP_ID,DTIS.FLOW_ID,DTIS.VERIFY_STATUS,DTIS.STATUS,DTIS.INST_ID from dis_task_inst_status DTIS "+
				" left join  VINE_STEP VS"+
				"  on   DTIS.STEP_ID= VS.STEP_ID and   DTIS.FLOW_ID=VS.FLOW_ID "+
				"   where EXISTS (SELECT 1 FROM jes_inst_authority i WHERE i.INST_ID = DTIS.STEP_INST_ID " +
                " AND i.SS_ID = #{ssId,jdbcType=VARCHAR} AND i.USER_ID = #{userId,jdbcType=VARCHAR})"+
                " AND  DTIS.STEP_ID in ("+map.get("stepIds")+")"+
                "  AND   DTIS.FLOW_ID in  ("+map.get("flowIds")+")"+
                "   AND  DTIS.INST_ID=#{instId,jdbcType=VARCHAR}"+
                "  AND ( VS.URGED_FLAG='Y')"+
                "  AND  DTIS.DATA_DATE IN("+map.get("DataDates")+")  "+
                ") DTIS"+
				" JOIN dis_template_info DTI ON DTI.TEMPLATE_ID = DTIS.REPORT_ID" +
				" JOIN vine_task_instance vin ON vin.TASK_TEMPLATE_ID = DTIS.TT_ID and vin.DATA_DATE = DTIS.DATA_DATE"+
				" LEFT JOIN jes_inst BI ON BI.INST_ID = DTIS.INST_ID" +
				" INNER JOIN vine_task_template  VTT ON VTT.TT_ID=DTIS.TT_ID"+
				" WHERE vin.TASK_STATUS !='finish' and"+
				" EXISTS" +
				" (SELECT 1 FROM jes_res_authority r" +
                " WHERE r.RES_IMP_ID = DTI.TEMPLATE_ID AND r.SS_ID = #{ssId,jdbcType=VARCHAR}" +
                " AND r.RES_ID = 'TEMPLATE_TPL'" +
                " AND r.USER_ID = #{userId,jdbcType=VARCHAR})" +
               " AND " +
                " EXISTS" +
                " (SELECT 1" +
                " FROM jes_inst_authority i" +
                " WHERE i.INST_ID = DTIS.STEP_INST_ID" +
                " AND i.SS_ID = #{ssId,jdbcType=VARCHAR}" +
                " AND i.USER_ID = #{userId,jdbcType=VARCHAR})");
		
	}
	
	/**
	 *  P进度催报 通过日期查询 完成的进度
	 */
	public String getDisTaskDoneReportByDataDate(Map<String, String> map) {
		// Same as getDisTaskReportByDataDate, but without the URGED_FLAG test. Rows are kept
		// whatever flag their step has, including steps with no VINE_STEP match, and the
		// TASK_STATUS test still excludes 'finish'.
		return JdbcUtil.makeSqlCondition(
				map,
				"SELECT  VTT.TT_NAME,BI.INST_NAME, DTIS.*,DTI.*," +
				" DTI.BUFFER_TABLE_NAME AS BF_TABLE_NAME FROM ("+
				"select DTIS.TT_ID,DTIS.REPORT_ID,DTIS.DATA_DATE,DTIS.STEP_INST_ID,DTIS.STEP_ID,DTIS.FLOW_ID,DTIS.VERIFY_STATUS,DTIS.STATUS,DTIS.INST_ID from dis_task_inst_status DTIS "+
				" left join  VINE_STEP VS"+
				"  on   DTIS.STEP_ID= VS.STEP_ID and   DTIS.FLOW_ID=VS.FLOW_ID "+
				"   where EXISTS (SELECT 1 FROM jes_inst_authority i WHERE i.INST_ID = DTIS.STEP_INST_ID " +
                " AND i.SS_ID = #{ssId,jdbcType=VARCHAR} AND i.USER_ID = #{userId,jdbcType=VARCHAR})"+
                " AND  DTIS.STEP_ID in ("+map.get("stepIds")+")"+
                "  AND   DTIS.FLOW_ID in  ("+map.get("flowIds")+")"+
                "   AND  DTIS.INST_ID=#{instId,jdbcType=VARCHAR}"+
                "    AND  DTIS.DATA_DATE IN("+map.get("DataDates")+")  "+
                ") DTIS"+
				" JOIN dis_template_info DTI ON DTI.TEMPLATE_ID = DTIS.REPORT_ID" +
				" JOIN vine_task_instance vin ON vin.TASK_TEMPLATE_ID = DTIS.TT_ID and vin.DATA_DATE = DTIS.DATA_DATE"+
				" LEFT JOIN jes_inst BI ON BI.INST_ID = DTIS.INST_ID" +
				" INNER JOIN vine_task_template  VTT ON VTT.TT_ID=DTIS.TT_ID"+
				" WHERE vin.TASK_STATUS !='finish' and"+
				" EXISTS" +
				" (SELECT 1 FROM jes_res_authority r" +
                " WHERE r.RES_IMP_ID = DTI.TEMPLATE_ID AND r.SS_ID = #{ssId,jdbcType=VARCHAR}" +
                " AND r.RES_ID = 'TEMPLATE_TPL'" +
                " AND r.USER_ID = #{userId,jdbcType=VARCHAR})" +
               " AND " +
                " EXISTS" +
                " (SELECT 1" +
                " FROM jes_inst_authority i" +
                " WHERE i.INST_ID = DTIS.STEP_INST_ID" +
                " AND i.SS_ID = #{ssId,jdbcType=VARCHAR}" +
                " AND i.USER_ID = #{userId,jdbcType=VARCHAR})");
	}
	/**
	 * 查询模板报告展示字段
	 */
	public String getTamplateReportColumn(Map<String, String> map) {
		// A column is shown when REPORT_FLAG is null, empty or 'Y'. FuncJdbcUtil.length supplies
		// the length expression for the empty check. Rows are sorted by VIEW_ORDER.
		return "SELECT * FROM dis_template_column WHERE TEMPLATE_ID=#{templateId,jdbcType=VARCHAR}"
				+ " AND (REPORT_FLAG IS NULL OR "+FuncJdbcUtil.length("REPORT_FLAG")+"=0 OR REPORT_FLAG='Y') ORDER BY VIEW_ORDER";
	}
	/**
	 * 查询有报送方案字段列
	 */
	public String getColumnInfo4Report(Map<String, String> map) {
		// Same column filter as getTamplateReportColumn, but ordered by REPORT_ORDER instead of
		// VIEW_ORDER.
		return "SELECT * FROM dis_template_column WHERE TEMPLATE_ID=#{templateId,jdbcType=VARCHAR} AND (REPORT_FLAG IS NULL OR "+FuncJdbcUtil.length("REPORT_FLAG")+"=0 OR REPORT_FLAG='Y') ORDER BY REPORT_ORDER";

	}
	
	/**
	 * 获取模板所有的源字段id
	 */
	public String listTempCoulmnId(Map<String, String> map) {
		// COLUMN_NAME falls back to COLUMN_ID when the name has no length. For a null name, the
		// length is null, the WHEN test is not true, and COLUMN_ID is used.
		return "select c.TEMPLATE_ID,c.COLUMN_ID, case when "+FuncJdbcUtil.length("c.COLUMN_NAME")+">0" +
				" then c.COLUMN_NAME else c.COLUMN_ID end as COLUMN_NAME "  +
				" from dis_template_info f join dis_template_column c on "
				+ "f.TEMPLATE_ID = c.TEMPLATE_ID where f.SS_ID = #{ssId,jdbcType=VARCHAR}"
				+ " and f.template_id=#{templateId,jdbcType=VARCHAR}";
	}
	
	/**
	 * 查询校验规则配置
	 */
	public String queryVerifyConfig(Map<String, String> map) {
		// Only rules with ENABLE='Y' are returned. The enclosing filters on templateId and ssId
		// are bound from the map before any condition is appended.
		return JdbcUtil.makeSqlCondition(map, "SELECT RULE_IMP_ID,SS_ID,TEMPLATE_ID,COL_ID,RULE_ID,RULE_DES,PARA1,FILTER_SQL,REG_TYPE," +
				"ENABLE,PARA2,PARA3,RULE_GROUP_ID,COL_NAME,ERROR_LEVEL,PARA4,PARA5,TABS_VERIFY_FLAG,JS_CODE,VER_ID,TRACE_SQL " +
				"FROM dis_verify_config WHERE ENABLE='Y' AND TEMPLATE_ID=#{templateId,jdbcType=VARCHAR} AND SS_ID=#{ssId,jdbcType=VARCHAR} ");
	}
	
	
	/**
	 * 获取校验结果（包括表内校验/表间校验/警告提示）
	 * @param map
	 */
 	public String getVerifyResultStatistics(Map<String, String> map) {
		// Each verify result row falls into one bucket. RULE_TYPE 'WARN' counts as WARN whatever
		// its flag. A non-WARN or null type counts as OUTER when TABS_VERIFY_FLAG is 'OUTER',
		// otherwise as INNER. A result with no config row has null columns after the LEFT JOIN and
		// counts as INNER. With no matching results, each SUM is NULL rather than 0.
		return "select sum(case when (c.RULE_TYPE <> 'WARN' or c.RULE_TYPE is null) and (c.TABS_VERIFY_FLAG is null or c.TABS_VERIFY_FLAG <> 'OUTER') then 1 "
				+ " else 0 end) as INNER_COUNT," + "sum(case when (c.RULE_TYPE <> 'WARN' or c.RULE_TYPE is null) "
				+ "and c.TABS_VERIFY_FLAG = 'OUTER' then 1 "
				+ " else 0 end) as OUTER_COUNT," + "sum(case when  c.RULE_TYPE = 'WARN' then 1 "
				+ " else 0 end) as WARN_COUNT " + " from dis_verify_info i "
				+ "left join dis_verify_config c on i.RULE_IMP_ID=c.RULE_IMP_ID where i.TEMPLATE_ID=#{templateId,jdbcType=VARCHAR}"
				+ " and i.DATA_DATE=#{dataDate,jdbcType=VARCHAR} and i.INST_ID=#{instId,jdbcType=VARCHAR} ";
		}
}
