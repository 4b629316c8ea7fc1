/*
 * Queries behind the data-entry screens: a paged list of DisDataWriteAndSub with its count, an
 * unpaged variant, template lookups for a task template, institution lookups and verification-info
 * counts. It extends DisDataWriteAndSubMapperDAO, so one mapper exposes both sets of statements.
 * The list methods share the BaseResultMap resolved in this mapper's namespace. Count and page
 * queries come from separate DisSqlProvider methods and are called as a pair.
 */
package jes.ioc.dao.dis;

import java.util.List;
import java.util.Map;

import jes.ioc.dao.DisSqlProvider;
import jes.ioc.entity.dis.DisDataWriteAndSub;
import jes.vine.context.ActionContext;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.session.RowBounds;

/**
 * getInsts returns the institutions named in the comma-separated instPId that also sit under
 * instId in jes_inst_path, because the LIKE compares each path with instId's own path followed by
 * %. The foreach splits instPId on commas, so "A01,A02" becomes IN (?, ?) with one bound value per
 * piece. If instId has no path row, the subquery yields NULL and no institution matches.
 */
public interface DisDataWriteAndSubMapper extends
		DisDataWriteAndSubMapperDAO {


	/**
	 * 取得数据录入列表查询总件数
	 * @param paramsMap
	 * @return
	 */
	@SelectProvider(type = DisSqlProvider.class, method = "selectDataWriteSubCount")
	int selectDataWriteSubCount(Map<String, String> paramsMap);
	
	/**
	 * 查询数据列表信息
	 * @param rowBounds
	 * @param paramsMap
	 * @return
	 */
	@SelectProvider(type = DisSqlProvider.class, method = "getDataWriteSubList")
	@ResultMap("BaseResultMap")
	List<DisDataWriteAndSub> getDataWriteSubList(RowBounds rowBounds,
			Map<String, String> paramsMap);
	
	/**
	 * 根据ttId查询报表模板ID
	 * @param ttId
	 * @param dataDate
	 * @param instId
	 * @return
	 */
	@Select( "SELECT DTI.TEMPLATE_NAME, DTI.TEMPLATE_ID , DTI.BUFFER_TABLE_NAME AS BF_TABLE_NAME, DTIS.FLOW_ID,DTIS.STEP_ID " +
		"FROM dis_task_inst_status DTIS " +
		"JOIN dis_template_info DTI ON DTIS.REPORT_ID = DTI.TEMPLATE_ID " +
		"WHERE DTIS.TT_ID = #{0}  AND DTIS.DATA_DATE = #{1}  AND DTIS.INST_ID = #{2} ")
	List<Map<String, Object>> getTemplateIdAndNameByTtId(String ttId,String dataDate,String instId);
	
	
	/**
	 * 查询模板任务名称列表信息
	 * @param ssId
	 * @param flowId
	 * @param stepId
	 * @param userId
	 * @param instId
	 * @param deptId
	 * @return
	 */
	List<Map<String, String>> getTtIdAndTtName(
			@Param("ssId") String ssId,
			@Param("flowId") String flowId,
			@Param("stepId") String stepId,
			@Param("userId") String userId,
			@Param("instId") String instId,
			@Param("deptId") String deptId);
	
	/**
	 * 查询机构
	 * @param instId
	 * @param instPId
	 * @return
	 */
	@Select("<script>SELECT I.INST_ID, I.INST_NAME FROM jes_inst I, jes_inst_path P " +
			"WHERE I.INST_ID =P.INST_ID AND P.INST_PATH LIKE " +
			"(SELECT INST_PATH || '%' FROM jes_inst_path WHERE INST_ID =#{instId}) " +
			"AND I.INST_ID IN " +
			"<foreach collection='instPId.split(\",\")' item='pId' open='(' separator=',' close=')'>#{pId}</foreach>" +
			"</script>")
	List<Map<String,String>> getInsts(@Param("instId") String instId,@Param("instPId") String instPId);
	
	/**
	 * Reads one jes_inst row by ID as a column-name map; an unknown ID returns null.
	 */
	@Select("SELECT * FROM jes_inst WHERE INST_ID = #{bankId}")
	Map<String, String> getInst(@Param("bankId") String bankId);
	
	/**
	 * 取得校验信息查询总件数
	 * @return
	 */
	int getVerifyInfoCount(String templateId, String instId, String dataDate, String dataKey);

	/**
	 * 取得校验信息查询信息（分页）
	 * @param rowBounds
	 * @return
	 */
	List<Map<String, String>> getVerifyInfoPagging(String templateId, String instId, String dataDate, String dataKey, RowBounds rowBounds);
	
	
	/**
	 * Each dis_task_inst_status row at the given flow and step is auto-mapped onto an
	 * ActionContext by matching column names to properties, since no result map is declared.
	 */
	@Select("SELECT * FROM dis_task_inst_status WHERE FLOW_ID=#{0} and STEP_ID=#{1}")
	List<ActionContext> selectTaskInstance(String flowId, String stepId);
	
	/**
	 * 数据录入(不分页)
	 * @param paramsMap
	 * @return
	 */
	@SelectProvider(type = DisSqlProvider.class, method = "getDataWriteSubListNoPaging")
	@ResultMap("BaseResultMap")
	List<DisDataWriteAndSub> getDataWriteSubListNoPaging(Map<String, String> paramsMap);
}
