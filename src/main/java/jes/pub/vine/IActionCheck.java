package jes.pub.vine;

import jes.vine.context.ActionContext;

/**
 * 动作检查：动作流转前执行，在 vine_action_trigger 中按 bean 名配置给动作，返回 false 时阻止流转。
 */
public interface IActionCheck {

	boolean check(ActionContext context);
}
