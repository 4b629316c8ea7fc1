/*
 * Manages verification rules and their per-template configs for the DIS scope. Rule lists come
 * from RuleMapper and are merged so that a database-specific rule, whose ID is the db type plus a
 * dot plus the name, hides the plain rule of the same name. listRule also stores the merged set in
 * realRuleMap, which getVerifyByEntity later reads to switch a config's rule ID to the prefixed
 * one, so listRule must run first for that switch to happen. Verify SQL is built by filling a
 * rule's V4 template from a config's values and then wrapping it in a select over the config's
 * table. Other methods toggle ENABLE flags, page configs, add dropdown prompts and export rule
 * definitions.
 */
package jes.ioc.s.dis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;

import jes.ioc.dao.dis.DisTemplateColumnMapper;
import jes.ioc.dao.dis.DisTemplateInfoMapper;
import jes.ioc.dao.dis.DisVerifyConfigMapper;
import jes.ioc.dao.dis.RuleMapper;
import jes.ioc.entity.dis.DisVerifyConfig;
import jes.ioc.entity.dis.Rule;
import jes.pub.model.EasyResult4FormSubmit;
import jes.subsystem.s.ExcelExportService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.DateUtil;
import jes.utils.StringUtil;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

@Service
public class RuleService {

    private static final Logger logger = Logger.getLogger(RuleService.class);

    @Autowired
    private JdbcSupportDAO jdbcSupportDAO;

    @Autowired
    private RuleMapper ruleMapper;

    @Autowired
    private DisTemplateInfoMapper disTemplateInfoMapper;

    @Autowired
    private DisTemplateColumnMapper disTemplateColumnMapper;

    @Autowired
    private ExcelExportService excelExportService;

    @Autowired
    private DisVerifyConfigMapper disVerifyConfigMapper;

    // 平台规则 比 系统规则 优先级高
    private Map<String, Rule> realRuleMap = new ConcurrentHashMap<String, Rule>();

    /**
     * Merges the DIS rules so each rule name appears once, preferring the database-specific copy.
     * With db type D, rules "R1" and "D.R1" give only "D.R1" in either order: if "R1" comes first
     * it is added, then removed when "D.R1" arrives; if "D.R1" comes first, the later "R1" is
     * skipped. IDs that contain a dot but carry another prefix are dropped. The result is added to
     * realRuleMap, which nothing here clears, and the list follows HashMap order.
     */
    public List<Rule> listRule(String ssId) {
        Map<String, Rule> ruleMap = new HashMap<String, Rule>();
        List<Rule> ruleList = this.ruleMapper.listRule("DIS");
        String dbType = jdbcSupportDAO.getDbType().toString();
        for (int i = 0; i < ruleList.size(); i++) {
            //平台规则，尚无同名系统规则
            if (!ruleMap.containsKey(ruleList.get(i).getRuleId().replace(dbType + ".",
                    "")) && ruleList.get(i).getRuleId().startsWith(dbType + ".")) {
                ruleMap.remove(ruleList.get(i).getRuleId().replace(dbType + ".", ""));
                ruleMap.put(ruleList.get(i).getRuleId(), ruleList.get(i));
            }//平台规则覆盖已有的同名系统规则
            else if (ruleList.get(i).getRuleId().startsWith(dbType + ".")) {
                ruleMap.put(ruleList.get(i).getRuleId(), ruleList.get(i));
                ruleMap.remove(ruleList.get(i).getRuleId().replace(dbType + ".", ""));
            }
            //无平台规则，有系统规则
             else if (!ruleMap.containsKey(dbType + "." + ruleList.get(i).getRuleId()) &&
                     ruleList.get(i).getRuleId().indexOf(".") < 0) {
                ruleMap.put(ruleList.get(i).getRuleId(), ruleList.get(i));
            }
        }
        realRuleMap.putAll(ruleMap);
        return new ArrayList<>(ruleMap.values());
    }

    public int getCountRuleVerifyConfig(HashMap<String, String> condition) {
        return disVerifyConfigMapper.getCountVerifyConfig(condition);
    }

    /**
     * start is the row offset and limit the page size, both applied through MyBatis RowBounds.
     */
    public List<HashMap<String, String>> getRuleVerifyConfig(int start, int limit, HashMap<String, String> condition) {
        RowBounds row = new RowBounds(start, limit);
        return disVerifyConfigMapper.getRuleVerifyConfigList(row, condition);
    }

    /**
     * Puts a "请选择" prompt with an empty TEMPLATE_ID at the head of the list, for use as a
     * dropdown's first choice.
     */
    public List<Map<String, String>> getTemplateList(String ssId) {
        List<Map<String, String>> list = disTemplateInfoMapper.getTemplateInfoBySsId(ssId);
        Map<String, String> map = new HashMap<>();
        map.put("TEMPLATE_NAME", "请选择");
        map.put("TEMPLATE_ID", "");
        list.add(0, map);
        return list;
    }

    /**
     * Sets ENABLE to flag for one config and returns the count of rows changed.
     */
    public int changRuleVerifyConfig(String ruleImpId, String flag) {
        String sql = "UPDATE dis_verify_config  SET ENABLE=? WHERE RULE_IMP_ID=?";
        return jdbcSupportDAO.getJdbcTemplate().update(sql, new Object[]{flag, ruleImpId});
    }

    /**
     * Builds the verify SQL for a stored config. queryForMap throws when the RULE_IMP_ID has no
     * row or its template does not join. A null FILTER_SQL becomes 1=1, so a rule condition that
     * uses it still parses.
     */
    public String getVerifySqlView(String ruleImpId) {
        String sql = "SELECT v.RULE_IMP_ID,v.SS_ID,v.TEMPLATE_ID,v.COL_ID,v.RULE_ID,v.RULE_DES,v.PARA1," +
                " case when v.FILTER_SQL is null then '1=1' else FILTER_SQL end as FILTER_SQL," +
                "t.TABLE_NAME,v.REG_TYPE,v.ENABLE,v.PARA2,v.PARA3,v.RULE_GROUP_ID,v.COL_NAME," +
                "v.ERROR_LEVEL,v.PARA4,v.PARA5,v.TABS_VERIFY_FLAG,v.JS_CODE,v.VER_ID,v.TRACE_SQL " +
                "FROM dis_verify_config v JOIN dis_template_info t ON v.TEMPLATE_ID=t.TEMPLATE_ID " +
                "WHERE RULE_IMP_ID=?";
        Map<String, Object> map = jdbcSupportDAO.getJdbcTemplate().queryForMap(sql, new Object[]{ruleImpId});
        String ruleId = (String) map.get("RULE_ID");
        Map<String, String> ruleMap = this.ruleMapper.getRuleById(ruleId, "DIS");
        // The rule's V4 text is filled from the config's columns first, and that result is then
        // put into the wrapper as demoSql, so these two substitutions must run in this order.
        map.put("demoSql", StringUtil.makeTruthString(ruleMap.get("V4"), map));
        // The wrapper selects the config's identifiers as constants, plus the checked column from
        // the config's table, and keeps only the rows that match the rule condition.
        String str = " select '${SS_ID}' AS SS_ID,'${TABLE_NAME}' as TABLE_NAME,'${COL_NAME}' as COL_NAME," +
                "'${RULE_IMP_ID}' as RULE_IMP_ID,'${RULE_ID}' as RULE_ID," +
                "'${ERROR_LEVEL}' as ERROR_LEVEL,'${RULE_DES}' as RULE_DES ," +
                "${COL_ID} as COL_ID from ${TABLE_NAME} where (${demoSql}) ";
        return StringUtil.makeTruthString(str, map);
    }

    /**
     * Exports every RULE_DEFINE entry of the subsystem, with Chinese column headings, to an Excel
     * file named after today's date.
     */
    public void reportExcel(String ssId, HttpServletResponse response) {
        String sql = "SELECT INFO_KEY AS 校验编码 , INFO_VALUE AS 校验名称,V4 AS 查询语句, " +
                "V1 AS 校验类型 ,V2 AS 是否参与JS校验,V3 AS 是否有参数,V6 AS 是否启用  FROM jes_dev_info " +
                "WHERE INFO_TYPE='RULE_DEFINE' AND SS_ID=?";
        StringBuffer file = new StringBuffer(DateUtil.getToday() + "_规则导出");
        excelExportService.export(sql, response, file.toString(), ssId);
    }

    /**
     * Sets the V6 enable flag of one rule definition for the subsystem and returns the count of
     * rows changed.
     */
    public int useRule(String infoKey, String enable, String ssId) {
        String sql = "UPDATE jes_dev_info SET V6=? WHERE INFO_TYPE='RULE_DEFINE' " +
                "AND INFO_KEY=? AND SS_ID=?";
        return jdbcSupportDAO.getJdbcTemplate().update(sql, new Object[]{enable, infoKey, ssId});
    }

    /**
     * Disables every config of the subsystem that uses this rule and returns how many were
     * changed.
     */
    public int changRuleVerifyConfigByRuleId(String ruleId, String ssId) {
        String sql = "UPDATE dis_verify_config SET ENABLE='N' WHERE RULE_ID=? AND SS_ID=?";
        return jdbcSupportDAO.getJdbcTemplate().update(sql, new Object[]{ruleId, ssId});
    }

    /**
     * ruleImpIds is a comma-separated list. Each ID is trimmed, stripped of one pair of
     * surrounding single quotes and bound to its own placeholder. For "'A', B" the SQL gets
     * in(?,?) with the args flag, A, B, ssId, in the same order as the placeholders. An empty
     * string still yields one empty ID, because split returns a single element.
     */
    public int changRuleVerifyConfigs(String ruleImpIds, String flag, String ssId) {
        List<Object> args = new ArrayList<>();
        args.add(flag);
        StringBuilder placeholders = new StringBuilder();
        for (String id : ruleImpIds.split(",")) {
            String value = id.trim();
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1);
            }
            if (placeholders.length() > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
            args.add(value);
        }
        args.add(ssId);
        String sql = "UPDATE dis_verify_config  SET ENABLE=? WHERE RULE_IMP_ID in(" + placeholders + ") AND SS_ID=?";
        return jdbcSupportDAO.getJdbcTemplate().update(sql, args.toArray());
    }

    /**
     * Same prompt-at-head pattern as getTemplateList, applied to the columns of one template.
     */
    public List<Map<String, String>> listTempCoulmnId(String ssId, String tempId) {
        List<Map<String, String>> list = disTemplateColumnMapper.listTempCoulmnId(ssId, tempId);
        Map<String, String> map = new HashMap<>();
        map.put("COLUMN_NAME", "请选择");
        map.put("COLUMN_ID", "");
        list.add(0, map);
        return list;
    }

    /**
     * Applies the same merge as listRule to the rules of the given type, after prepending a "请选择"
     * rule with an empty ID. That entry has no dot, so it is kept under the key "". Unlike
     * listRule, this method leaves realRuleMap unchanged, and the result order follows the
     * HashMap, not the prepended position.
     */
    public List<Rule> listRuleType(String ruleType) {
        List<Rule> ruleList = this.ruleMapper.listRule(ruleType);
        Rule rule = new Rule();
        rule.setRuleId("");
        rule.setRuleName("请选择");
        ruleList.add(0, rule);

        String dbType = jdbcSupportDAO.getDbType().toString();
        Map<String, Rule> ruleMap = new HashMap<String, Rule>();
        for (int i = 0; i < ruleList.size(); i++) {
            //平台规则，尚无同名系统规则
            if (!ruleMap.containsKey(ruleList.get(i).getRuleId().replace(dbType + ".",
                    "")) && ruleList.get(i).getRuleId().startsWith(dbType + ".")) {
                ruleMap.remove(ruleList.get(i).getRuleId().replace(dbType + ".", ""));
                ruleMap.put(ruleList.get(i).getRuleId(), ruleList.get(i));
            }//平台规则覆盖已有的同名系统规则
            else if (ruleList.get(i).getRuleId().startsWith(dbType + ".")) {
                ruleMap.put(ruleList.get(i).getRuleId(), ruleList.get(i));
                ruleMap.remove(ruleList.get(i).getRuleId().replace(dbType + ".", ""));
            }
            //无平台规则，有系统规则
            else if (!ruleMap.containsKey(dbType + "." + ruleList.get(i).getRuleId()) &&
                    ruleList.get(i).getRuleId().indexOf(".") < 0) {
                ruleMap.put(ruleList.get(i).getRuleId(), ruleList.get(i));
            }
        }
        return new ArrayList<>(ruleMap.values());
    }

    public int addDisVerifyConfig(DisVerifyConfig disVerifyConfig) {
        return disVerifyConfigMapper.insert(disVerifyConfig);
    }

    /**
     * Runs the built SQL once to see whether it executes. Only DataAccessException is caught, and
     * success means the SQL ran without error, not that any rows were found.
     */
    public EasyResult4FormSubmit testDisVerifyConfig(DisVerifyConfig disVerifyConfig) {
        String sql = getVerifyTestSql(disVerifyConfig);
        try {
            jdbcSupportDAO.getJdbcTemplate().execute(sql);
        } catch (DataAccessException e) {
            logger.error("testDisVerifyConfig(DisVerifyConfig)", e);
            return new EasyResult4FormSubmit(false, "运行失败");
        }
        return new EasyResult4FormSubmit(true, "运行成功");
    }

    /**
     * Same two-stage substitution as getVerifySqlView, but the values come from the given entity
     * instead of the database.
     */
    public String getVerifyTestSql(DisVerifyConfig disVerifyConfig) {
        Map<String, String> map = getVerifyByEntity(disVerifyConfig);
        String ruleId = map.get("RULE_ID");
        Map<String, String> ruleMap = this.ruleMapper.getRuleById(ruleId, "DIS");
        map.put("demoSql", StringUtil.makeTruthString(ruleMap.get("V4"), map));
        String str = " select '${SS_ID}' AS SS_ID,'${TABLE_NAME}' as TABLE_NAME,'${COL_NAME}' as COL_NAME," +
                "'${RULE_IMP_ID}' as RULE_IMP_ID,'${RULE_ID}' as RULE_ID," +
                "'${ERROR_LEVEL}' as ERROR_LEVEL,'${RULE_DES}' as RULE_DES ," +
                "${COL_ID} as COL_ID from ${TABLE_NAME} where (${demoSql}) ";
        return StringUtil.makeTruthString(str, map);
    }

    /**
     * If listRule has already stored a db-specific version of the rule in realRuleMap, the
     * entity's own ruleId is changed to the prefixed ID, so the caller's object is modified. A
     * null or empty filter SQL becomes 1=1.
     */
    public Map<String, String> getVerifyByEntity(DisVerifyConfig disVerifyConfig) {
        Map<String, String> map = new HashMap<>();
        String dbType = jdbcSupportDAO.getDbType().toString();
        if (realRuleMap.containsKey(dbType + "." + disVerifyConfig.getRuleId())) {
            disVerifyConfig.setRuleId(dbType + "." + disVerifyConfig.getRuleId());
        }
        map.put("RULE_IMP_ID", disVerifyConfig.getRuleImpId());
        map.put("SS_ID", disVerifyConfig.getSsId());
        map.put("TEMPLATE_ID", disVerifyConfig.getTemplateId());
        map.put("COL_ID", disVerifyConfig.getColId());
        map.put("RULE_ID", disVerifyConfig.getRuleId());
        map.put("RULE_DES", disVerifyConfig.getRuleDes());
        map.put("PARA1", disVerifyConfig.getPara1());
        map.put("FILTER_SQL",disVerifyConfig.getFilterSql() == null || disVerifyConfig.getFilterSql().equals("")?  "1=1":disVerifyConfig.getFilterSql());
        map.put("TABLE_NAME", disVerifyConfig.getTableName());
        map.put("PARA5", disVerifyConfig.getPara5());
        map.put("REG_TYPE", disVerifyConfig.getRegType());
        map.put("ENABLE", disVerifyConfig.getEnable());
        map.put("PARA2", disVerifyConfig.getPara2());
        map.put("PARA3", disVerifyConfig.getPara3());
        map.put("RULE_GROUP_ID", disVerifyConfig.getRuleGroupId());
        map.put("COL_NAME", disVerifyConfig.getColName());
        map.put("ERROR_LEVEL", disVerifyConfig.getErrorLevel());
        map.put("PARA4", disVerifyConfig.getPara4());
        map.put("TABS_VERIFY_FLAG", disVerifyConfig.getTabsVerifyFlag());
        map.put("JS_CODE", disVerifyConfig.getJsCode());
        map.put("VER_ID", disVerifyConfig.getVerId());
        map.put("TRACE_SQL", disVerifyConfig.getTraceSql());
        return map;
    }

    public DisVerifyConfig getDisVerifyConfigById(String id) {
        return disVerifyConfigMapper.selectByPrimaryKey(id);
    }

    /**
     * Reports success only when at least one row was updated.
     */
    public EasyResult4FormSubmit updateDisVerifyConfig(DisVerifyConfig disVerifyConfig) {
        int num =disVerifyConfigMapper.updateByPrimaryKey(disVerifyConfig);
        EasyResult4FormSubmit result ;
        if (num>0){
             result = new EasyResult4FormSubmit(true, "更新成功");
        }else{
             result = new EasyResult4FormSubmit(false, "更新失败");
        }
        return result;
    }

    /**
     * Returns the built SQL as the result message instead of running it.
     */
    public EasyResult4FormSubmit viewDisVerifyConfigSql(DisVerifyConfig disVerifyConfig) {
        String sql = getVerifyTestSql(disVerifyConfig);
        return new EasyResult4FormSubmit(true, sql);
    }
}
