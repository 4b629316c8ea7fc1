/*
 * Reads rule definitions for the DIS subsystem, which are stored as generic rows in jes_dev_info
 * with INFO_TYPE RULE_DEFINE. It also reads the enabled rule rows from dis_verify_config for a
 * template. Definitions come back as Rule objects, while configurations come back as plain column
 * maps.
 */
package jes.ioc.dao.dis;

import java.util.List;
import java.util.Map;

import jes.ioc.dao.DisSqlProvider;
import jes.ioc.entity.dis.Rule;

import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.type.JdbcType;

public interface RuleMapper {
	
	/**
	 * INFO_KEY becomes ruleId and INFO_VALUE becomes ruleName. V1 to V5 fill ruleType, jsFlag,
	 * papaFlag, domeSql and jsCode in that order. Only rows with V6 set to Y are selected.
	 */
	@Results({
		@Result(property="ruleId", column="INFO_KEY", javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="ruleName", column="INFO_VALUE", javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="ssId", column="SS_ID", javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="ruleType", column="V1", javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="jsFlag",column="V2",javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="papaFlag", column="V3", javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="domeSql", column="V4", javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="jsCode", column="V5", javaType=String.class, jdbcType=JdbcType.VARCHAR)
	})
	@Select({"SELECT INFO_KEY,INFO_VALUE,SS_ID,V1,V2,V3,V4,V5 FROM jes_dev_info WHERE INFO_TYPE='RULE_DEFINE' AND V6='Y' AND SS_ID='DIS'"})
	List<Rule> queryRule();
	
	/**
	 * Returns only rows with ENABLE set to Y for the given template and subsystem. RULE_TYPE and
	 * BUSINESS_TYPE are not selected, so those keys are absent from each map.
	 */
	@Select({"SELECT RULE_IMP_ID,SS_ID,TEMPLATE_ID,COL_ID,RULE_ID,RULE_DES,PARA1,FILTER_SQL,REG_TYPE,ENABLE,PARA2,PARA3,RULE_GROUP_ID,COL_NAME,ERROR_LEVEL,PARA4,PARA5,TABS_VERIFY_FLAG,JS_CODE,VER_ID,TRACE_SQL FROM dis_verify_config WHERE ENABLE='Y' AND TEMPLATE_ID=#{0} AND SS_ID=#{1} "})
	List<Map<String,String>> queryVerifyConfig(String templateId,String ssId);
	
	/**
	 * DisSqlProvider builds the SQL from the map, so which keys filter the rows depends on that
	 * provider method.
	 */
	@SelectProvider(method="queryVerifyConfig",type=DisSqlProvider.class)
	List<Map<String,String>> queryVerifyConfigByType(Map<String,String> map);
    
	/**
	 * Uses the same mapping as queryRule plus V6 as isUse. Because it does not filter on V6, rules
	 * not marked Y are listed too, for any SS_ID passed.
	 */
	@Results({
		@Result(property="ruleId", column="INFO_KEY", javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="ruleName", column="INFO_VALUE", javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="ssId", column="SS_ID", javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="ruleType", column="V1", javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="jsFlag",column="V2",javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="papaFlag", column="V3", javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="domeSql", column="V4", javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="jsCode", column="V5", javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="isUse", column="V6", javaType=String.class, jdbcType=JdbcType.VARCHAR)
	})
	@Select({"SELECT INFO_KEY,INFO_VALUE,SS_ID,V1,V2,V3,V4,V5,V6 FROM jes_dev_info WHERE INFO_TYPE='RULE_DEFINE' AND SS_ID=#{ssId} "})
	List<Rule> listRule(String ssId);	
	
	/**
	 * Returns the whole row as one column map, or null when nothing matches. If two rows share the
	 * key and subsystem, MyBatis throws.
	 */
	@Select("SELECT * FROM jes_dev_info WHERE INFO_TYPE='RULE_DEFINE' AND INFO_KEY=#{0} AND SS_ID=#{1}")
	Map<String,String> getRuleById(String ruleId,String ssId);
	
}
