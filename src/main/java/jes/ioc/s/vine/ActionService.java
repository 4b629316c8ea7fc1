/*
 * Moves task status rows for one report, data date and institution from a workflow step to the
 * next. processSwitch resolves the action, finds the rows in its from-step, runs check beans,
 * updates the rows, runs trigger beans and writes an audit entry. It then either finishes task
 * instances when the target step has no leaving actions or hands off to that step's auto-service
 * bean. The shared ActionContext is mutated along the way, and everything runs in one transaction,
 * which an auto-step failure marks for rollback.
 */
package jes.ioc.s.vine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jes.pub.entity.AuditLog;
import jes.pub.model.ResultMsg;
import jes.pub.runtime.LoginManager;
import jes.pub.vine.AutoStepServiceTemplate;
import jes.pub.vine.FinishTaskInstancePlugin;
import jes.pub.vine.IActionCheck;
import jes.pub.vine.IActionTrigger;
import jes.subsystem.s.AuditLogService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.utils.DateUtil;
import jes.utils.StringUtil;
import jes.vine.context.ActionContext;
import jes.vine.entity.Action;
import jes.vine.entity.TaskInstance;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * 流程动作：列出步骤的动作，执行动作使任务记录（dis_task_inst_status）从一个步骤流转到下一步骤。
 * 动作的检查与触发器配置在 vine_action_trigger（BEAN_NAME 为 bean 名，TIGGER_PARAMS 为参数，按 TRIGGER_ORDER 执行）：
 * 实现 IActionCheck 的 bean 在流转前检查，实现 IActionTrigger 的 bean 在流转后触发。
 */
@Service
public class ActionService {

	private static final Logger logger = Logger.getLogger(ActionService.class);

	@Autowired
	private FlowService flowService;

	@Autowired
	private AuditLogService auditLogService;

	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * 离开该步骤的动作，按 ACTION_ORDER 排序；无动作时为空列表。
	 */
	public List<Action> getActionList(String flowId, String stepId) {
		return JdbcSupportDAO.getJdbcTemplate().query(
				"SELECT * FROM vine_action WHERE FLOW_ID=? AND FROM_STEP_ID=? ORDER BY ACTION_ORDER, ACTION_ID",
				new BeanPropertyRowMapper<Action>(Action.class), flowId, stepId);
	}

	/**
	 * 执行上下文中的动作：检查、流转、触发、记录流程日志；进入自动步骤时继续执行，
	 * 任务实例的记录全部到达终止步骤（无离开动作的步骤）时结束任务实例。
	 */
	@Transactional
	public ResultMsg processSwitch(ActionContext context) {
		JdbcTemplate jdbc = JdbcSupportDAO.getJdbcTemplate();
		// Context values go through str, so absent keys become null and then match no row in the
		// status queries.
		String flowId = str(context.get("flowId"));
		Action action = flowService.getAction(flowId, str(context.get("stepId")), str(context.get("actionId")));
		if (null == action) {
			return new ResultMsg(false, MessagesSupport.getMessage(
					"dis.jes.ioc.s.vine.ActionService.lcdzbcz", null, "流程动作不存在", null));
		}
		String reportId = str(context.get("reportId"));
		String dataDate = str(context.get("dataDate"));
		String instId = str(context.get("instId"));
		// Shared WHERE clause for both the lookup and the update, so only rows still in the
		// action's from-step are moved; its five placeholders bind after any SET values.
		String keySql = " WHERE REPORT_ID=? AND DATA_DATE=? AND INST_ID=? AND FLOW_ID=? AND STEP_ID=?";
		List<String> ttIds = jdbc.queryForList("SELECT TT_ID FROM dis_task_inst_status" + keySql, String.class,
				reportId, dataDate, instId, flowId, action.getFromStepId());
		if (ttIds.isEmpty()) {
			return new ResultMsg(false, MessagesSupport.getMessage(
					"dis.jes.ioc.s.vine.ActionService.rwbzdqbz", null, "任务不在当前步骤，请刷新后重试", null));
		}
		String userId = LoginManager.getUserId();
		context.put("userId", userId);
		context.put("nextStepId", action.getToStepId());
		// putIfAbsent keeps a stepId or ttId the caller supplied; otherwise the from-step and the
		// first matching TT_ID are filled in for the plugins.
		context.putIfAbsent("stepId", action.getFromStepId());
		context.putIfAbsent("ttId", ttIds.get(0));
		// The same ordered list serves both loops below; a bean implementing both interfaces runs
		// as a check and later as a trigger.
		List<Map<String, Object>> plugins = jdbc.queryForList(
				"SELECT BEAN_NAME, TIGGER_PARAMS FROM vine_action_trigger WHERE FLOW_ID=? AND ACTION_ID=? ORDER BY TRIGGER_ORDER, BEAN_NAME",
				flowId, action.getActionId());
		for (Map<String, Object> plugin : plugins) {
			Object bean = applicationContext.getBean((String) plugin.get("BEAN_NAME"));
			if (bean instanceof IActionCheck) {
				context.put("TIGGER_PARAMS", plugin.get("TIGGER_PARAMS"));
				if (!((IActionCheck) bean).check(context)) {
					// The parameters text, when present, becomes the refusal message, and an empty
					// one falls back to the generic text; nothing has been written yet.
					return new ResultMsg(false, StringUtil.isEmpty(plugin.get("TIGGER_PARAMS"))
							? MessagesSupport.getMessage("dis.jes.ioc.s.vine.ActionService.wtgjc", null,
									"未通过检查，不能执行此操作", null)
							: plugin.get("TIGGER_PARAMS"));
				}
			}
		}
		// Moves every matching row, not only ttIds.get(0).
		jdbc.update("UPDATE dis_task_inst_status SET STEP_ID=?, STATUS=?, STEP_USER_ID=?" + keySql,
				action.getToStepId(), action.getStatusAlias(), userId, reportId, dataDate, instId, flowId,
				action.getFromStepId());
		for (Map<String, Object> plugin : plugins) {
			Object bean = applicationContext.getBean((String) plugin.get("BEAN_NAME"));
			if (bean instanceof IActionTrigger) {
				context.put("TIGGER_PARAMS", plugin.get("TIGGER_PARAMS"));
				// The return value is only logged, so a trigger cannot stop the flow by what it
				// returns.
				int result = ((IActionTrigger) bean).trigger(context);
				logger.debug(plugin.get("BEAN_NAME") + " trigger: " + result);
			}
		}
		String ssId = str(context.get("ssId"));
		AuditLog log = new AuditLog();
		log.setSsId(ssId);
		log.setOperType(action.getActionName());
		log.setOperObject("ActionContext");
		log.setOperObjectKey(StringUtil.safeJoin(new String[] { "ssId=" + ssId, "reportId=" + reportId,
				"instId=" + instId, "dataDate=" + dataDate, "fromStepId=" + action.getFromStepId(),
				"toStepId=" + action.getToStepId() }));
		log.setOperContent(action.getActionName());
		log.setOperDateTime(DateUtil.getNowTime());
		log.setOperUser(userId);
		auditLogService.addAuditLog(log);

		List<Action> nextActions = getActionList(flowId, action.getToStepId());
		if (nextActions.isEmpty()) {
			finishTaskInstances(ssId, ttIds, dataDate);
		} else {
			List<String> autoService = jdbc.queryForList(
					"SELECT AUTO_SERVICE FROM vine_step WHERE FLOW_ID=? AND STEP_ID=?", String.class, flowId,
					action.getToStepId());
			// Only the first AUTO_SERVICE row is used, and a blank value means no automatic step.
			if (!autoService.isEmpty() && StringUtil.isNotBlank(autoService.get(0))) {
				ResultMsg rs = ((AutoStepServiceTemplate) applicationContext.getBean(autoService.get(0)))
						.runAutoStep(nextActions.get(0), context);
				if (!rs.isSuccess()) {
					// 自动步骤未通过检查：整个流转回滚
					TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
				}
				return rs;
			}
		}
		return new ResultMsg(true, null);
	}

	/**
	 * 任务实例的记录都已到达终止步骤时置为 finish，并调用 FinishTaskInstancePlugin。
	 */
	private void finishTaskInstances(String ssId, List<String> ttIds, String dataDate) {
		JdbcTemplate jdbc = JdbcSupportDAO.getJdbcTemplate();
		List<TaskInstance> finished = new ArrayList<TaskInstance>();
		for (String ttId : ttIds) {
			// Counts this task's rows for the date still on a step that has a leaving action; e.g.
			// three rows with one still pending give 1, so the instance stays open.
			Integer open = jdbc.queryForObject("SELECT COUNT(1) FROM dis_task_inst_status s WHERE s.TT_ID=? AND s.DATA_DATE=?"
					+ " AND EXISTS (SELECT 1 FROM vine_action a WHERE a.FLOW_ID=s.FLOW_ID AND a.FROM_STEP_ID=s.STEP_ID)",
					Integer.class, ttId, dataDate);
			// The status guard makes the update touch no row when the instance is already
			// finished, so plugins fire only on the first completion.
			if (0 == open && 0 < jdbc.update("UPDATE vine_task_instance SET TASK_STATUS='finish'"
					+ " WHERE TASK_TEMPLATE_ID=? AND DATA_DATE=? AND (TASK_STATUS IS NULL OR TASK_STATUS<>'finish')",
					ttId, dataDate)) {
				finished.add(new TaskInstance(ttId, dataDate));
			}
		}
		if (!finished.isEmpty()) {
			for (FinishTaskInstancePlugin plugin : applicationContext.getBeansOfType(FinishTaskInstancePlugin.class).values()) {
				plugin.clearBufferTable(ssId, finished);
			}
		}
	}

	private static String str(Object value) {
		return null == value ? null : value.toString();
	}
}
