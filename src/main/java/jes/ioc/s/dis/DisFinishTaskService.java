/*
 * At task completion, clears the buffer tables of the reports a set of task instances touched,
 * when the subsystem's FINISH_TASK_CLEAR_BUFFER switch is Y. DisDataWriteBackService skips its own
 * clearing under that same switch, so this is where those buffer rows are removed.
 */
package jes.ioc.s.dis;

import java.util.List;
import java.util.Map;

import jes.ioc.entity.dis.DisTemplateInfo;
import jes.pub.runtime.JesConfig;
import jes.pub.vine.FinishTaskInstancePlugin;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;
import jes.vine.entity.TaskInstance;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 结束任务时,清空缓存表
 *
 */
@Service
public class DisFinishTaskService implements FinishTaskInstancePlugin{

	@Autowired
	private DisCommonService disCommonService;
	
	@Override
	public void clearBufferTable(String ssId,List<TaskInstance> taskInstances) {
		//系统配置为Y时,在结束任务时清理缓存表
		String Key_Value = JesConfig.getConfigValue(ssId+".FINISH_TASK_CLEAR_BUFFER","N");
		if(StringUtil.isY(Key_Value)){
			for (TaskInstance task : taskInstances) {
				String templateId = task.getTaskTemplateId();
				String dataDate = task.getDataDate();
				// group by REPORT_ID returns each report once per task template and date, even
				// when several institutions have status rows.
				String sql = "select REPORT_ID from dis_task_inst_status where TT_ID=? and DATA_DATE=? group by REPORT_ID";
				List<Map<String, Object>> queryForList = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, templateId,dataDate);
				for (Map<String, Object> map : queryForList) {
					String reportId = (String)map.get("REPORT_ID");
					DisTemplateInfo disTemplateInfo = disCommonService.getTemplate(reportId);
					// Templates without buffering have no buffer table and are skipped.
					if("Y".equals(disTemplateInfo.getBufferFlag())){
						// 清空缓存表
						String clearSql = "DELETE FROM " + disTemplateInfo.getBufferTableName()
								+ " WHERE DIS_DATA_DATE=?";
						JdbcSupportDAO.getJdbcTemplate().update(clearSql,dataDate);
					}
				}
			}
		}
	
	}
	
}
