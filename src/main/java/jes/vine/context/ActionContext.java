package jes.vine.context;

import java.util.HashMap;

/**
 * 流程动作上下文：一条任务记录在流转时携带的键值（reportId、dataDate、instId、ssId、flowId、stepId、
 * actionId 等由页面提交；userId、nextStepId、TIGGER_PARAMS 由流程引擎放入）。
 * 作为 Map，Jackson 与 MyBatis 都可直接创建它。
 */
public class ActionContext extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

}
