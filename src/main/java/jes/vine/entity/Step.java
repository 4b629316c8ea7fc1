/*
 * Holds one step's settings as strings plus the actions leaving it; the service name has only a
 * setter and is read back through isAuto.
 */
package jes.vine.entity;

import java.util.List;

/**
 * 流程步骤（vine_step）。autoService 为自动步骤的服务 bean 名（AutoStepServiceTemplate），为空表示人工步骤。
 */
public class Step {

	private String flowId;
	private String stepId;
	private String stepName;
	private String pageId;
	private String config;
	private String urgedFlag;
	private String autoService;
	/**
	 * Null until set; getActions hands out this same list object, so a caller's changes show up on
	 * the step.
	 */
	private List<Action> actions;

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	public String getStepId() {
		return stepId;
	}

	public void setStepId(String stepId) {
		this.stepId = stepId;
	}

	public String getStepName() {
		return stepName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public String getUrgedFlag() {
		return urgedFlag;
	}

	public void setUrgedFlag(String urgedFlag) {
		this.urgedFlag = urgedFlag;
	}

	public void setAutoService(String autoService) {
		this.autoService = autoService;
	}

	public boolean isAuto() {
		// A blank name counts as unset: null or only spaces give false, any other text gives true,
		// and null is tested before trim.
		return null != autoService && autoService.trim().length() > 0;
	}

	/**
	 * 离开本步骤的动作，按配置顺序
	 */
	public List<Action> getActions() {
		return actions;
	}

	public void setActions(List<Action> actions) {
		this.actions = actions;
	}
}
