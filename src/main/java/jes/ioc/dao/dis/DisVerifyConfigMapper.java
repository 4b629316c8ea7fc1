/*
 * Provides row-level statements keyed by RULE_IMP_ID for dis_verify_config on top of the
 * template-level queries inherited from DisVerifyConfigMapperDao. The insert, select and full
 * update all use the same 23 columns, so a record read by selectByPrimaryKey can be written back
 * unchanged.
 */
package jes.ioc.dao.dis;

import jes.ioc.entity.dis.DisVerifyConfig;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface DisVerifyConfigMapper extends DisVerifyConfigMapperDao{
    /**
     * Overrides the inherited method of the same name, which deletes by TEMPLATE_ID, with a delete
     * of the single row whose RULE_IMP_ID matches. Callers holding this interface remove one rule,
     * not every rule of a template.
     */
    @Override
	@Delete({
        "delete from dis_verify_config",
        "where RULE_IMP_ID = #{ruleImpId,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(String ruleImpId);

    /**
     * Writes every column, including nulls. ENABLE, ERROR_LEVEL and TABS_VERIFY_FLAG are bound as
     * CHAR and all other columns as VARCHAR. The explicit jdbcType lets a null field bind without
     * the driver having to infer a type.
     */
    @Insert({
        "insert into dis_verify_config (RULE_IMP_ID, SS_ID, ",
        "TEMPLATE_ID, COL_ID, ",
        "RULE_ID, RULE_DES, ",
        "PARA1, FILTER_SQL, ",
        "REG_TYPE, ENABLE, PARA2, ",
        "PARA3, RULE_GROUP_ID, ",
        "COL_NAME, ERROR_LEVEL, ",
        "PARA4, PARA5, TABS_VERIFY_FLAG, ",
        "JS_CODE, VER_ID, TRACE_SQL, RULE_TYPE, BUSINESS_TYPE)",
        "values (#{ruleImpId,jdbcType=VARCHAR}, #{ssId,jdbcType=VARCHAR}, ",
        "#{templateId,jdbcType=VARCHAR}, #{colId,jdbcType=VARCHAR}, ",
        "#{ruleId,jdbcType=VARCHAR}, #{ruleDes,jdbcType=VARCHAR}, ",
        "#{para1,jdbcType=VARCHAR}, #{filterSql,jdbcType=VARCHAR}, ",
        "#{regType,jdbcType=VARCHAR}, #{enable,jdbcType=CHAR}, #{para2,jdbcType=VARCHAR}, ",
        "#{para3,jdbcType=VARCHAR}, #{ruleGroupId,jdbcType=VARCHAR}, ",
        "#{colName,jdbcType=VARCHAR}, #{errorLevel,jdbcType=CHAR}, ",
        "#{para4,jdbcType=VARCHAR}, #{para5,jdbcType=VARCHAR}, #{tabsVerifyFlag,jdbcType=CHAR}, ",
        "#{jsCode,jdbcType=VARCHAR}, #{verId,jdbcType=VARCHAR}, #{traceSql,jdbcType=VARCHAR}, #{ruleType,jdbcType=VARCHAR}, #{businessType,jdbcType=VARCHAR})"
    })
    int insert(DisVerifyConfig record);

    /**
     * This method has no annotation, so it relies on a same-named statement in mapper XML.
     */
    int insertSelective(DisVerifyConfig record);

    /**
     * Reads back the 23 columns that insert writes, mapped through BaseResultMap. It returns null
     * for an unknown RULE_IMP_ID.
     */
    @ResultMap("BaseResultMap")
    @Select({
        "select",
        "RULE_IMP_ID, SS_ID, TEMPLATE_ID, COL_ID, RULE_ID, RULE_DES, PARA1, FILTER_SQL, ",
        "REG_TYPE, ENABLE, PARA2, PARA3, RULE_GROUP_ID, COL_NAME, ERROR_LEVEL, PARA4, ",
        "PARA5, TABS_VERIFY_FLAG, JS_CODE, VER_ID, TRACE_SQL,RULE_TYPE,BUSINESS_TYPE",
        "from dis_verify_config",
        "where RULE_IMP_ID = #{ruleImpId,jdbcType=VARCHAR}"
    })
    DisVerifyConfig selectByPrimaryKey(String ruleImpId);

    /**
     * This method also has no annotation, so its SQL must be supplied by mapper XML.
     */
    int updateByPrimaryKeySelective(DisVerifyConfig record);

    /**
     * Overwrites all 22 non-key columns, so any field left null in the record becomes NULL in the
     * row. It returns the number of rows updated, which is 0 when RULE_IMP_ID matches nothing.
     */
    @Update({
        "update dis_verify_config",
        "set SS_ID = #{ssId,jdbcType=VARCHAR},",
          "TEMPLATE_ID = #{templateId,jdbcType=VARCHAR},",
          "COL_ID = #{colId,jdbcType=VARCHAR},",
          "RULE_ID = #{ruleId,jdbcType=VARCHAR},",
          "RULE_DES = #{ruleDes,jdbcType=VARCHAR},",
          "PARA1 = #{para1,jdbcType=VARCHAR},",
          "FILTER_SQL = #{filterSql,jdbcType=VARCHAR},",
          "REG_TYPE = #{regType,jdbcType=VARCHAR},",
          "ENABLE = #{enable,jdbcType=CHAR},",
          "PARA2 = #{para2,jdbcType=VARCHAR},",
          "PARA3 = #{para3,jdbcType=VARCHAR},",
          "RULE_GROUP_ID = #{ruleGroupId,jdbcType=VARCHAR},",
          "COL_NAME = #{colName,jdbcType=VARCHAR},",
          "ERROR_LEVEL = #{errorLevel,jdbcType=CHAR},",
          "PARA4 = #{para4,jdbcType=VARCHAR},",
          "PARA5 = #{para5,jdbcType=VARCHAR},",
          "TABS_VERIFY_FLAG = #{tabsVerifyFlag,jdbcType=CHAR},",
          "JS_CODE = #{jsCode,jdbcType=VARCHAR},",
          "VER_ID = #{verId,jdbcType=VARCHAR},",
          "TRACE_SQL = #{traceSql,jdbcType=VARCHAR},",
          "RULE_TYPE = #{ruleType,jdbcType=VARCHAR},",
          "BUSINESS_TYPE = #{businessType,jdbcType=VARCHAR}",
        "where RULE_IMP_ID = #{ruleImpId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(DisVerifyConfig record);
}
