/*
 * Statements for the data roll-back and review screens. Roll-back and history roll-back lists are
 * paged through RowBounds and counted by separate DisSqlProvider methods. The SQL is chosen by the
 * provider method name rather than the Java name, so selectDataBackTaskCount runs
 * getDataBackTaskCount. The inline queries limit results by user rights: a template counts only
 * when jes_res_authority holds a TEMPLATE_TPL row linking it to the given user and ss_id.
 * Institution lists also require a jes_inst_authority row for that user.
 */
package jes.ioc.dao.dis;

import java.util.List;
import java.util.Map;

import jes.ioc.dao.DisSqlProvider;
import jes.ioc.entity.dis.DisDataWriteAndSub;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.session.RowBounds;

public interface DisDataWriteAndSubMapperDAO {

	/**
	 * 查询数据底表回退列表信息
	 * @param rowBounds
	 * @param paramsMap
	 * @return
	 */
	@SelectProvider(type = DisSqlProvider.class, method = "getDataBackTaskList")
	@ResultMap("BaseResultMap")
	List<DisDataWriteAndSub> getDataBackTaskList(RowBounds rowBounds,
			Map<String, String> paramsMap);
	
	/**
	 * 取得数据底表回退列表查询记录数
	 * @param paramsMap
	 * @return
	 */
	@SelectProvider(type = DisSqlProvider.class, method = "getDataBackTaskCount")
	int selectDataBackTaskCount(Map<String, String> paramsMap);
	
	/**
	 * 通过权限控制，查出报表id
	 * @param ssId
	 * @param flowId
	 * @param userId
	 * @param instId
	 * @param deptId
	 * @return
	 */
	@Select("SELECT t.TEMPLATE_ID, t.TEMPLATE_NAME FROM dis_template_info t "+
	  "  	WHERE EXISTS "+
	  "		(SELECT 1 FROM dis_task_inst_status s  "+
	  " 			WHERE s.REPORT_ID = t.TEMPLATE_ID AND s.FLOW_ID=#{flowId, jdbcType=VARCHAR}) "+
	  "  	AND EXISTS "+
	  "		(SELECT 1 FROM jes_res_authority r "+
	  "  	WHERE r.RES_IMP_ID = t.TEMPLATE_ID AND r.SS_ID = #{ssId,jdbcType=VARCHAR} AND"+ 
	  " r.RES_ID = 'TEMPLATE_TPL' AND r.USER_ID = #{userId,jdbcType=VARCHAR}) "
			)
	List<Map<String, String>> getTtIdAndTtNameBackPage(
			@Param("ssId") String ssId,
			@Param("flowId") String flowId,
			@Param("userId") String userId,
			@Param("instId") String instId,
			@Param("deptId") String deptId);
	
	/**
	 * 历史数据回退查询列表信息
	 * @param rowBounds
	 * @param paramsMap
	 * @return
	 */
	@SelectProvider(type = DisSqlProvider.class, method = "getHistoryDataBack")
	List<Map<String, String>> getHistoryDataBackPagging(RowBounds rowBounds,
			Map<String, String> paramsMap);
	
	/**
	 * 取得历史数据回退
	 * @param paramsMap
	 * @return
	 */
	@SelectProvider(type = DisSqlProvider.class, method = "getHistoryDataBackCount")
	int getHistoryDataBackCount(Map<String, String> paramsMap);
	
	/**
	 * 审核界面查询任务列表信息
	 * @param ssId
	 * @param stepId
	 * @param userId
	 * @param flowId
	 * @return
	 */
	@Select("SELECT dtis.TT_ID, vtt.TT_NAME, dtis.DATA_DATE FROM ( SELECT DISTINCT TT_ID, DATA_DATE FROM dis_task_inst_status DIT WHERE DIT.STEP_ID=#{stepId,jdbcType=VARCHAR} AND DIT.FLOW_ID=#{flowId,jdbcType=VARCHAR}"+
            " AND EXISTS ( SELECT 1 FROM jes_res_authority r WHERE r.RES_IMP_ID = DIT.REPORT_ID AND r.SS_ID = #{ssId,jdbcType=VARCHAR} AND r.RES_ID = 'TEMPLATE_TPL' AND r.USER_ID = #{userId,jdbcType=VARCHAR}) "+
            " )dtis JOIN vine_task_template vtt  "+
            "ON vtt.tt_id=dtis.tt_id JOIN vine_task_instance vti on dtis.TT_ID=vti.TASK_TEMPLATE_ID and dtis.DATA_DATE=vti.DATA_DATE AND vti.TASK_STATUS = 'sent' AND ss_id=#{ssId,jdbcType=VARCHAR}"
			)
	List<Map<String, String>> getTaskListNoPaging(@Param("ssId") String ssId, 
			@Param("stepId")String stepId, 
			@Param("userId")String userId,
			@Param("flowId")String flowId);
	
	/**
	 * 审核界面,查询机构
	 * @param ssId
	 * @param stepId
	 * @param userId
	 * @param ttId
	 * @param flowId
	 * @return
	 */
	@Select(" SELECT DISTINCT DIT.STEP_INST_ID FROM dis_task_inst_status DIT WHERE DIT.FLOW_ID=#{flowId,jdbcType=VARCHAR} AND DIT.STEP_ID=#{stepId,jdbcType=VARCHAR} AND DIT.TT_ID=#{ttId,jdbcType=VARCHAR} AND EXISTS ( SELECT 1 FROM jes_res_authority r WHERE r.RES_IMP_ID = DIT.REPORT_ID AND r.SS_ID = #{ssId,jdbcType=VARCHAR} AND r.RES_ID = 'TEMPLATE_TPL'"+
            " AND r.USER_ID = #{userId,jdbcType=VARCHAR}) AND EXISTS ( SELECT 1 FROM jes_inst_authority i WHERE i.INST_ID = STEP_INST_ID AND i.SS_ID = #{ssId,jdbcType=VARCHAR} AND i.USER_ID = #{userId,jdbcType=VARCHAR}) "+
			"")
	List<Map<String, String>> getAuthInstNoPaging(@Param("ssId") String ssId,
			@Param("stepId") String stepId,
			@Param("userId") String userId,
			@Param("ttId") String ttId,
			@Param("flowId") String flowId);
	
	/**
	 * 查询报表预警，是否有预警校验结果，
	 * @param templateId
	 * @param dataDate
	 * @param instId
	 * @return
	 */
	@Select( "SELECT count(*) from dis_verify_info WHERE  TEMPLATE_ID=#{templateId,jdbcType=VARCHAR} and DATA_DATE=#{dataDate,jdbcType=VARCHAR}"+
			" and INST_ID=#{instId,jdbcType=VARCHAR} and EXISTS (SELECT 1 FROM dis_verify_config c where c.RULE_IMP_ID=dis_verify_info.RULE_IMP_ID and RULE_TYPE ='WARN')")
	int getWarnResultCount(@Param("templateId") String templateId,
			@Param("dataDate") String dataDate,
			@Param("instId") String instId);
	
	/**
	 * 查询校验结果数量统计
	 * @param templateId
	 * @param dataDate
	 * @param instId
	 * @return
	 */
	@SelectProvider(type = DisSqlProvider.class, method = "getVerifyResultStatistics")
	List<Map<String, Object>> getVerifyResultStatistics(@Param("templateId") String templateId,
			@Param("dataDate") String dataDate,
			@Param("instId") String instId);
}
