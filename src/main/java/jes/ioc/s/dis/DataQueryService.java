/*
 * Builds and runs read queries for templates and report tables through the JDBC layer. The
 * template listing binds the ss id and the logged-in user, and chooses between two SQL texts by a
 * config flag. The report data and count methods build their where clause the same way, from an
 * optional data power condition plus a condition map. The data method then pages the result for
 * the current database type. getDataList and getDataCount do the same for a template's own select
 * SQL after request values are substituted, so a page and its total come from matching SQL.
 */
package jes.ioc.s.dis;

import java.util.List;
import java.util.Map;

import jes.ioc.entity.dis.DisTemplateInfo;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.JdbcUtil;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

/**
 * 查询服务类
 *
 */
@Service
public class DataQueryService {
    private static final Logger logger = Logger.getLogger(DataQueryService.class);

    @Autowired
    private JdbcSupportDAO jdbcSupportDAO;

    public List<Map<String, Object>> getAllTtIdAndTtName(String ssId) {
        String sql = "select  TEMPLATE_ID,TEMPLATE_NAME,BUFFER_STATUS,LOG_STATUS,V7 from dis_template_info where ss_id=? and template_id in (select r.res_imp_id from jes_res_authority r where r.ss_id=? and r.res_id= 'TEMPLATE_TPL' and r.user_id=?) ";
        // A null ss id falls back to "DIS", so the config key read next becomes
        // "DIS.SHOW_DIS_MAIN_TEMPLATE".
        if (ssId == null) {
            ssId = "DIS";
        }
        // The flag defaults to "N" when it is not configured, which keeps the first query. Only
        // the exact value "Y" switches to the query that drops templates having a SUBLIST_KEY
        // column.
        String showMainTemplate = JesConfig.getConfigValue(ssId + ".SHOW_DIS_MAIN_TEMPLATE", "N");

        if ("Y".equals(showMainTemplate))
            //不显示主从模板中的从模板
            sql = "select  TEMPLATE_ID,TEMPLATE_NAME,BUFFER_STATUS,LOG_STATUS,V7 from dis_template_info where ss_id = ? AND template_id not in (select template_id from dis_template_column where column_id = 'SUBLIST_KEY')  and template_id in (select r.res_imp_id from jes_res_authority r where r.ss_id=? and r.res_id= 'TEMPLATE_TPL' and r.user_id=?) ";
        // Both SQL texts have three placeholders in the same order: ss id, ss id, then user id.
        // One argument array therefore fits either one.
        return jdbcSupportDAO.queryForList(sql, new Object[]{ssId, ssId, LoginManager.getUserId()});
    }

    /**
     * 分页查询数据
     *
     * @param start
     * @param pageSize
     * @param tableName
     * @param conditions
     * @return
     */
    public List<Map<String, Object>> getQueryReportDatas(int start, int pageSize, String tableName,
                                                         Map<String, String> conditions, String dataPowerCondition) {
        // A non-empty data power condition is joined with "and". (1=1) keeps the where clause
        // valid when that condition is empty. For example, "A=1" gives "where A=1 and (1=1)
        // ${condition}".
        String whereStr = (StringUtil.isEmpty(dataPowerCondition)) ? "" : dataPowerCondition + " and ";
        String sql0 = "select * from " + tableName + " where " + whereStr + "(1=1) ${condition}";
        String sql = JdbcUtil.makeSqlCondition(conditions, sql0);
        // Paging wraps the SQL after the conditions are applied, so each page is taken from the
        // filtered rows.
        String userSql = JdbcUtil.getPagingSQL(JdbcSupportDAO.getDbType(), sql, start, pageSize);
        return jdbcSupportDAO.queryForList(userSql);
    }

    public int getQueryReportDataCount(String tableName, Map<String, String> conditions, String dataPowerCondition) {
        String whereStr = (StringUtil.isEmpty(dataPowerCondition)) ? "" : dataPowerCondition + " and ";
        // Uses the same where-building as getQueryReportDatas. Change both together, or the total
        // will not match the pages.
        String sql0 = "SELECT  count(*) FROM " + tableName + " WHERE " + whereStr + "(1=1) ${condition}";
        String sql = JdbcUtil.makeSqlCondition(conditions, sql0);
        return jdbcSupportDAO.queryForObject(sql, new Object[0]);
    }

    /**
     * Only builds the SQL and does not run it. The table is aliased d, and no data power condition
     * is added.
     */
    public String getQueryReportDataSql(String tableName, Map<String, String> conditions) {
        String sql0 = "SELECT * FROM " + tableName + " d WHERE (1=1) ${condition}";
        return JdbcUtil.makeSqlCondition(conditions, sql0);
    }

    public static void main(String[] args) {
        String sql = "INST_ID  = '${BANK_ID}'";
        System.out.println(sql.replaceAll("\\=\\s*\\'\\$\\{BANK_ID\\}\\'", "IN (SELECT INST_ID FROM )"));
    }

    /**
     * 功能描述：查看Excel格式数据
     *
     * @param disTemplateInfo
     * @param reportShowCondition
     * @return
     */
    public List<Map<String, Object>> getDataList(DisTemplateInfo disTemplateInfo, Map<String, String> reportShowCondition, Map<String, String> requestValues,
                                                 int start, int pageSize) {
        // Request values are substituted into the template's select SQL first. The show conditions
        // are applied to that result next, then paging is applied.
        String sql = JdbcUtil.makeSqlCondition(reportShowCondition, StringUtil.makeTruthString(disTemplateInfo.getSelecteSql(), requestValues), true);

        String userSql = JdbcUtil.getPagingSQL(JdbcSupportDAO.getDbType(), sql, start, pageSize);

        List<Map<String, Object>> result = null;
        // A DataAccessException is logged with the template id and swallowed, so callers get null
        // rather than an empty list. Other exceptions still propagate.
        try {
            result = JdbcSupportDAO.getJdbcTemplate().queryForList(userSql);
        } catch (DataAccessException e) {
            logger.error("模板id:" + disTemplateInfo.getTemplateId() + ",配置sql有误", e);
        }

        return result;
    }

    public int getDataCount(String selecSql, Map<String, String> reportShowCondition, Map<String, String> requestValues) {
        String sql1 = JdbcUtil.makeSqlCondition(reportShowCondition, StringUtil.makeTruthString(selecSql, requestValues), true);
        // Wraps the filtered query as the derived table t, so a count works for any select. The
        // same arguments as getDataList give a matching total. Unlike getDataList, errors here are
        // not caught.
        String sql2 = "select count(*) from ( " + sql1 + " ) t";

        return JdbcSupportDAO.getJdbcTemplate().queryForObject(sql2, Integer.class);
    }
}
