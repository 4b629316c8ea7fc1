package jes.pub.vine;

import jes.vine.context.ActionContext;

/**
 * 动作触发器：动作流转后执行，在 vine_action_trigger 中按 bean 名配置给动作。
 * 返回值仅供记录，失败以异常表示。
 */
public interface IActionTrigger {

	int trigger(ActionContext context);
}
