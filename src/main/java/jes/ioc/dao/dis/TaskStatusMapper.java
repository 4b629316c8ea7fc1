/*
 * Reports task progress: which reports a task template has on a data date, how many institution
 * status rows sit at each workflow step, and the per-institution status of a report. Each paged
 * query has a count statement with the same joins and filters, so a page and its total agree.
 * Positional #{n} placeholders follow parameter order, skipping RowBounds.
 */
package jes.ioc.dao.dis;

import java.util.List;
import java.util.Map;

import jes.ioc.dao.DisSqlProvider;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.session.RowBounds;

public interface TaskStatusMapper {
	
	/**
	 * Returns one row per instance and linked report, and the link in vine_tt_report must share
	 * SS_ID and BUS_TYPE with the template. A user sees rows only if jes_res_authority grants
	 * TASK_TEMPLATE_TPL for this TT_ID and user, or WRITE_SCOPE equals the user id. For example,
	 * user u1 on a template whose WRITE_SCOPE is u1 passes without a grant. Inside EXISTS, the
	 * alias r names jes_res_authority, not the report link.
	 */
	@Select({"select t.TT_ID, t.TT_NAME, t.FLOW_ID, i.DATA_DATE, r.REPORT_ID, dt.TEMPLATE_NAME from vine_task_template t",
			 "join vine_task_instance i on i.TASK_TEMPLATE_ID = t.TT_ID",
			 "join vine_tt_report r on r.TT_ID = t.TT_ID and r.SS_ID = t.SS_ID and r.BUS_TYPE = t.BUS_TYPE",
			 "join dis_template_info dt on dt.TEMPLATE_ID = r.REPORT_ID where t.TT_ID = #{0} and i.DATA_DATE = #{1} and t.SS_ID = #{2} and (EXISTS (SELECT  1 FROM jes_res_authority r WHERE  r.SS_ID = #{2}  AND r.RES_ID = 'TASK_TEMPLATE_TPL' AND r.RES_IMP_ID =#{0}  AND r.USER_ID = #{3}) or t.WRITE_SCOPE=#{3})"})
	List<Map<String,String>> getTaskStatusPagging(RowBounds rowBounds, String ttId, String dataDate, String ssId,String userId);

	/**
	 * Uses the same joins and filters as getTaskStatusPagging, so reports with no template row are
	 * not counted either.
	 */
	@Select({"select count(1) from vine_task_template t",
	 "join vine_task_instance i on i.TASK_TEMPLATE_ID = t.TT_ID",
	 "join vine_tt_report r on r.TT_ID = t.TT_ID and r.SS_ID = t.SS_ID and r.BUS_TYPE = t.BUS_TYPE",
	 "join dis_template_info dt on dt.TEMPLATE_ID = r.REPORT_ID",
	 "where t.TT_ID = #{0} and i.DATA_DATE = #{1}  and t.SS_ID = #{2}  and (EXISTS (SELECT  1 FROM jes_res_authority r WHERE  r.SS_ID = #{2}  AND r.RES_ID = 'TASK_TEMPLATE_TPL' AND r.RES_IMP_ID =#{0}  AND r.USER_ID = #{3}) or t.WRITE_SCOPE=#{3})"})
	int getTaskStatusCount(String ttId, String dataDate, String ssId, String userId);

	/**
	 * Counts status rows per step and report. For example, three rows of report R at step S1 and
	 * one at S2 give {COUNT 3, S1, R} and {COUNT 1, S2, R}. Map values are Object because COUNT is
	 * numeric.
	 */
	@Select({"select count(1) as COUNT, STEP_ID, REPORT_ID from dis_task_inst_status where TT_ID = #{0} and DATA_DATE = #{1} group by STEP_ID, REPORT_ID"})
	List<Map<String,Object>> getTaskStatusGroupByStep(String ttId, String dataDate);

	/**
	 * The inner joins drop any status row whose template, task template, institution, or step
	 * within the same FLOW_ID has no match. getReportStatusCount repeats these joins and this
	 * filter.
	 */
	@Select({"select t.TEMPLATE_ID, t.TEMPLATE_NAME, s.DATA_DATE, s.INST_ID, s.STATUS, s.VERIFY_STATUS, s.STEP_ID, tt.TT_NAME, i.INST_NAME, vs.STEP_NAME from dis_template_info t ",
			"join dis_task_inst_status s on s.REPORT_ID = t.TEMPLATE_ID join vine_task_template tt on tt.TT_ID = s.TT_ID ",
			"join jes_inst i on i.INST_ID = s.INST_ID join vine_step vs on vs.STEP_ID = s.STEP_ID and s.FLOW_ID = vs.FLOW_ID ",
			"where s.TT_ID = #{0} and s.DATA_DATE = #{1} and s.REPORT_ID = #{2}"})
	List<Map<String,String>> getReportStatusPagging(RowBounds rowBounds, String ttId, String dataDate, String reportId);

	/**
	 * With no WHERE clause, RowBounds is the only limit across every task, date and report.
	 */
	@Select({"select t.TEMPLATE_ID, t.TEMPLATE_NAME, s.DATA_DATE, s.INST_ID, s.STATUS, s.VERIFY_STATUS, s.STEP_ID, tt.TT_NAME, i.INST_NAME, vs.STEP_NAME from dis_template_info t ",
			 "join dis_task_inst_status s on s.REPORT_ID = t.TEMPLATE_ID join vine_task_template tt on tt.TT_ID = s.TT_ID ",
			 "join jes_inst i on i.INST_ID = s.INST_ID join vine_step vs on vs.STEP_ID = s.STEP_ID and s.FLOW_ID = vs.FLOW_ID "})
	List<Map<String,String>> getTaskReport(RowBounds rowBounds);
	/**
	 * These three reports take their SQL from the DisSqlProvider methods named in their
	 * annotations, each built from the given map.
	 */
	@SelectProvider(method="getDisTaskReportAll",type=DisSqlProvider.class)
	List<Map<String,String>> getDisTaskReportAll(Map<String,String> map);
	@SelectProvider(method="getDisTaskReportByDataDate",type=DisSqlProvider.class)
	List<Map<String,String>> getDisTaskReportByDataDate(Map<String,String>  map);
	@SelectProvider(method="getDisTaskDoneReportByDataDate",type=DisSqlProvider.class)
    List<Map<String,String>> getDisTaskDoneReportByDataDate(Map<String,String> map);
	
	/**
	 * Counts the rows getReportStatusPagging returns for the same three arguments, ignoring
	 * paging.
	 */
	@Select({"select count(1) from dis_template_info t ",
			 "join dis_task_inst_status s on s.REPORT_ID = t.TEMPLATE_ID join vine_task_template tt on tt.TT_ID = s.TT_ID ",
			 "join jes_inst i on i.INST_ID = s.INST_ID join vine_step vs on vs.STEP_ID = s.STEP_ID and s.FLOW_ID = vs.FLOW_ID ",
			 "where s.TT_ID = #{0} and s.DATA_DATE = #{1} and s.REPORT_ID = #{2}"})
	int getReportStatusCount(String ttId, String dataDate, String reportId);
	
}
