/*
 * Enforces the four-eyes rule for a workflow step. When the subsystem's FOUR_EYES switch is Y, the
 * check fails if the current user already has a status row for the same flow, step, report, data
 * date and institution; otherwise it passes.
 */
package jes.ioc.s.dis;

import java.util.List;
import java.util.Map;

import jes.pub.runtime.JesConfig;
import jes.pub.vine.IActionCheck;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;
import jes.vine.context.ActionContext;

import org.springframework.stereotype.Service;

/**
 * 四眼原则检查
 * 
 *
 */
@Service
public class DisFourEyesCheck implements IActionCheck {

	@Override
	public boolean check(ActionContext context) {
		String exeSsId = (String)context.get("ssId");
		//检查四眼原则配置
		String key_value = JesConfig.getConfigValue(exeSsId+".FOUR_EYES","N");
		if(StringUtil.isY(key_value)){
			//检查当前用户是否已处理过该步骤
			String sql = "SELECT REPORT_ID FROM DIS_TASK_INST_STATUS "
					+ "WHERE FLOW_ID=? AND STEP_ID = ? AND REPORT_ID=? "
					+ "AND DATA_DATE=? AND INST_ID=? AND STEP_USER_ID=?";
			// Each missing context entry is sent as the text null because of String.valueOf.
			List<Map<String, Object>> listContentTemp = JdbcSupportDAO.getJdbcTemplate()
					.queryForList(sql, String.valueOf(context.get("flowId")),
							String.valueOf(context.get("stepId")),
							String.valueOf(context.get("reportId")),
							String.valueOf(context.get("dataDate")),
							String.valueOf(context.get("instId")),
							String.valueOf(context.get("userId")));
			if(0<listContentTemp.size()){
				return false;
			}
		}
		return true;
	}
}
