/*
 * Lists a subsystem's task instances joined with their task templates.
 */
package jes.ioc.s.vine;

import java.util.List;
import java.util.Map;

import jes.subsystem.s.JdbcSupportDAO;

import org.springframework.stereotype.Service;

/**
 * 任务实例（vine_task_instance）
 */
@Service
public class TaskInstanceService {

	/**
	 * 子系统的任务实例，最近的数据日期在前。TT_ID_DATE 为 "任务模板ID#数据日期"。
	 */
	public List<Map<String, Object>> getTIAndTimenList(String ssId) {
		// Instances with no matching template are dropped by the inner join; e.g. TT_ID "T1" with
		// DATA_DATE "D1" gives "T1#D1".
		return JdbcSupportDAO.getJdbcTemplate().queryForList(
				"SELECT t.TT_ID, t.TT_NAME, t.FLOW_ID, i.DATA_DATE, i.TASK_STATUS, CONCAT(t.TT_ID, '#', i.DATA_DATE) TT_ID_DATE"
						+ " FROM vine_task_instance i JOIN vine_task_template t ON t.TT_ID=i.TASK_TEMPLATE_ID"
						+ " WHERE t.SS_ID=? ORDER BY i.DATA_DATE DESC, t.TT_ID", ssId);
	}
}
