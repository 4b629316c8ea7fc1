/*
 * Carries one configured flow action as eight string properties with plain accessors, no
 * validation and no defaults, so each field is null until set.
 */
package jes.vine.entity;

/**
 * 流程动作（vine_action）：从 fromStepId 步骤流转到 toStepId 步骤，statusAlias 为流转后的任务状态。
 */
public class Action {

	/**
	 * Action ids repeat between flows in the test fixture, where each flow it builds gets its own
	 * A1 and A2, so actionId alone does not single out one action.
	 */
	private String flowId;
	private String actionId;
	private String actionName;
	private String actionIcon;
	private String needMemo;
	private String fromStepId;
	private String toStepId;
	/**
	 * Example from the fixture: A1 moves S1 to S2 with 已提交, and A2 moves S2 back to S1 with 已退回.
	 */
	private String statusAlias;

	public String getFlowId() {
		return flowId;
	}

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getActionIcon() {
		return actionIcon;
	}

	public void setActionIcon(String actionIcon) {
		this.actionIcon = actionIcon;
	}

	public String getNeedMemo() {
		return needMemo;
	}

	public void setNeedMemo(String needMemo) {
		this.needMemo = needMemo;
	}

	public String getFromStepId() {
		return fromStepId;
	}

	public void setFromStepId(String fromStepId) {
		this.fromStepId = fromStepId;
	}

	public String getToStepId() {
		return toStepId;
	}

	public void setToStepId(String toStepId) {
		this.toStepId = toStepId;
	}

	public String getStatusAlias() {
		return statusAlias;
	}

	public void setStatusAlias(String statusAlias) {
		this.statusAlias = statusAlias;
	}
}
