/*
 * Reads and deletes dis_verify_config rule rows, either for one template or through filter maps
 * whose SQL DisSqlProvider builds. The paged list and its count take the same map, so one filter
 * yields both a page and its total.
 */
package jes.ioc.dao.dis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.dao.DisSqlProvider;
import jes.ioc.entity.dis.DisVerifyConfig;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.session.RowBounds;

public interface DisVerifyConfigMapperDao {

	/**
	 * VerifyConfigMap shapes each row into a string map. MyBatis then applies RowBounds to the
	 * provider's rows.
	 */
	@SelectProvider(method="ruleVerifyConfigList",type=DisSqlProvider.class)
    @ResultMap("VerifyConfigMap")
    List<HashMap<String,String>> getRuleVerifyConfigList(RowBounds rowBounds,Map<String,String> map);
	

	@SelectProvider(method="ruleVerifyConfigPagecount",type=DisSqlProvider.class)
	int getCountVerifyConfig(Map<String,String> map);
	
    /**
     * BUSINESS_TYPE is not in the select list, so that property stays unset on the returned
     * objects.
     */
    @Select({
        "select RULE_IMP_ID, SS_ID, TEMPLATE_ID, COL_ID, RULE_ID, RULE_DES, PARA1, FILTER_SQL, ",
        "REG_TYPE, ENABLE, PARA2, PARA3, RULE_GROUP_ID, COL_NAME, ERROR_LEVEL, PARA4, ",
        "PARA5, TABS_VERIFY_FLAG, JS_CODE, VER_ID, TRACE_SQL, RULE_TYPE from dis_verify_config where TEMPLATE_ID= #{templateId}"
    })
    @ResultMap("ResultBaseMap")
    List<DisVerifyConfig> getDisVerifyConfig(String templateId);
    
    /**
     * Returns every column of the template's rules as raw column-name maps, with no result map
     * applied.
     */
    @Select({
        "select * from dis_verify_config where TEMPLATE_ID=#{templateId}"
    })
    List<HashMap<String,String>> getDisVerifyConfigList(String templateId);
    
    /**
     * Deletes every rule row of the template and returns the number removed.
     */
    @Delete({
        "delete  from dis_verify_config where TEMPLATE_ID=#{templateId}"
    })
    int deleteByPrimaryKey(String templateId);
	
}
