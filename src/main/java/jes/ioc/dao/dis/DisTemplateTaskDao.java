/*
 * Declares MyBatis statements for task templates in vine_task_template, the report templates
 * linked to them through vine_tt_report, and their entries in jes_audit_log. Each list that takes
 * RowBounds has a count statement with the same filter arguments, so a caller runs both with one
 * set of arguments to get a page and its total.
 */
package jes.ioc.dao.dis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.dao.DisSqlProvider;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dis.DisTemplateTask;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.session.RowBounds;

public interface DisTemplateTaskDao {
    /**
     * MyBatis applies the RowBounds offset and limit to the rows of the SQL that DisSqlProvider
     * builds from the map, so passing the same map to templateTaskListCount gives the matching
     * total.
     */
    @SelectProvider(method="templateTaskList",type=DisSqlProvider.class)
    @ResultMap("BaseResultMap")
	List<DisTemplateTask> templateTaskList(RowBounds rowBounds,Map<String,String> map);
    @SelectProvider(method="selectTemplateTaskListCount",type=DisSqlProvider.class)
	int templateTaskListCount(Map<String,String> map);
	/**
	 * Matches on TT_ID alone and returns null when no row matches. If more than one row matches,
	 * MyBatis throws instead of choosing one.
	 */
	@ResultMap("BaseResultMap")
	@Select({
	    "select",
	    "SS_ID, BUS_TYPE, TT_ID, TT_NAME, BANK_TREE, FREQUENCY, ",
	    "FLOW_ID, SCHEDULER_ID, TT_DESC, DELAY_BUFFER, WRITE_SCOPE ",
	    "from vine_task_template",
	    "where TT_ID = #{ttId,jdbcType=VARCHAR}"
	})
	DisTemplateTask selectByTTID(String ttId);
	/**
	 * Returns only templates linked to the task by a vine_tt_report row whose REPORT_ID equals
	 * TEMPLATE_ID, and each row also carries that TT_ID.
	 */
	@ResultMap("TemplateResultMap")
	@Select({
	    "SELECT DTI.*,VTR.TT_ID FROM dis_template_info DTI",
	     "JOIN vine_tt_report VTR ON DTI.TEMPLATE_ID = VTR.REPORT_ID",
	     "WHERE VTR.TT_ID = #{0}"
	})
	 List<DisTemplateInfo> getTemplateListByTtId(String ttId);
	/**
	 * Removes only the vine_task_template row and returns the number of rows deleted, which is 0
	 * when the TT_ID is unknown.
	 */
	@Delete({
		"DELETE FROM vine_task_template ",
		"WHERE TT_ID = #{0}"
	})
    int deleteTemplateTaskByTtId(String ttId);
	/**
 	 * 获取可以被选择的模板列表
 	 */
 	@ResultMap("TemplateResultMap")
 	@Select({
 	    "SELECT * FROM dis_template_info "
 	})
 	 List<DisTemplateInfo> getTemplateListForTask();
	/**
	 * 获取任务模板日志信息
	 * @param ssId
	 * @param operObjectKey
	 */
	@Select({
		"SELECT SS_ID,OPER_TYPE,OPER_OBJECT,OPER_CONTENT,OPER_USER,OPER_DATE_TIME,AUTIT_USER,AUTIT_DATE_TIME,OPER_OBJECT_KEY FROM jes_audit_log WHERE  ss_id=#{0} and OPER_OBJECT_KEY like #{1} ORDER BY OPER_DATE_TIME DESC"
	})
	List<HashMap<String, String>> getDisTaskLog(String ssId,String operObjectKey,RowBounds rowBounds);
	
	/**
	 * The LIKE pattern is used exactly as given, so the caller must supply any wildcards. The
	 * count arrives as the one row of a list of column maps.
	 */
	@Select({
		"SELECT count(1) FROM jes_audit_log WHERE ss_id=#{0} and OPER_OBJECT_KEY like #{1}"
	})
	List<HashMap<String, String>> getDisTaskLogCount(String ssId,String operObjectKey);
	
	/**
	 * Both LIKE conditions must hold, so a key is kept only when it matches the prefix pattern and
	 * the suffix pattern.
	 */
	@Select({
		"SELECT SS_ID,OPER_TYPE,OPER_OBJECT,OPER_CONTENT,OPER_USER,OPER_DATE_TIME,AUTIT_USER,AUTIT_DATE_TIME,OPER_OBJECT_KEY FROM jes_audit_log WHERE  ss_id=#{0} and OPER_OBJECT_KEY like #{1} and OPER_OBJECT_KEY like #{2} ORDER BY OPER_DATE_TIME DESC"
	})
	List<HashMap<String, String>> getSingleDisTaskLog(String ssId,String operObjectKeyPrefix,String operObjectKeySuffix,RowBounds rowBounds);
	
	@Select({
		"SELECT count(1) FROM jes_audit_log WHERE  ss_id=#{0} and OPER_OBJECT_KEY like #{1} and OPER_OBJECT_KEY like #{2}"
	})
	List<HashMap<String, String>> getSingleDisTaskLogCount(String ssId,String operObjectKeyPrefix,String operObjectKeySuffix);
		
}
