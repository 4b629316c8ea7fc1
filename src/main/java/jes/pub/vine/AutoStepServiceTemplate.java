/*
 * Subclasses supply the records waiting at an automatic step. runAutoStep fills in keys on each
 * record, then switches the records one at a time through the action service with the triggering
 * action, and stops at the first failure.
 */
package jes.pub.vine;

import java.util.ArrayList;
import java.util.List;

import jes.ioc.s.vine.ActionService;
import jes.pub.model.ResultMsg;
import jes.vine.context.ActionContext;
import jes.vine.entity.Action;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 自动步骤服务模板：记录进入自动步骤（vine_step.AUTO_SERVICE 为本 bean 名）后，
 * 由子类给出待流转的上下文，引擎对其中停在该步骤的记录执行该步骤的动作。
 */
public abstract class AutoStepServiceTemplate {

	@Autowired
	private ActionService actionService;

	/**
	 * 自动步骤（flowId、stepId）上待流转的记录。
	 */
	protected abstract List<ActionContext> getActionContexts(String taskTodoId, String flowId, String stepId);

	public ResultMsg runAutoStep(Action action, ActionContext source) {
		List<ActionContext> contexts = getActionContexts(String.valueOf(source.get("ttId")), action.getFlowId(),
				action.getFromStepId());
		if (null != contexts) {
			for (ActionContext context : contexts) {
				// 表记录的大写列名（如 REPORT_ID）补上驼峰键（reportId）
				for (String key : new ArrayList<String>(context.keySet())) {
					// Only keys that are already all upper case get a camel-case copy, and
					// putIfAbsent never overwrites an existing key.
					if (key.equals(key.toUpperCase())) {
						context.putIfAbsent(camel(key), context.get(key));
					}
				}
				context.putIfAbsent("ssId", source.get("ssId"));
				context.put("actionId", action.getActionId());
				// Records are switched one by one. When a record fails, its result is returned and
				// the records switched before it stay switched.
				ResultMsg rs = actionService.processSwitch(context);
				if (!rs.isSuccess()) {
					return rs;
				}
			}
		}
		return new ResultMsg(true, null);
	}

	/**
	 * Lower-cases the key and upper-cases the letter after each underscore. REPORT_ID becomes
	 * reportId, and a repeated or trailing underscore adds nothing: A__B becomes aB.
	 */
	private static String camel(String key) {
		StringBuilder sb = new StringBuilder();
		boolean upper = false;
		for (char c : key.toLowerCase().toCharArray()) {
			if (c == '_') {
				upper = true;
			} else {
				sb.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		return sb.toString();
	}
}
