/*
 * Carries three string settings of a task template with plain accessors and no validation, each
 * null until set.
 */
package jes.vine.entity;

/**
 * 任务模板（vine_task_template）。bankTreeType 为 "0" 时按 jes_inst 的上级机构上报，否则按汇总关系 bankTree。
 */
public class Task {

	/**
	 * In the test fixture this is the template id plus _F.
	 */
	private String flowId;
	private String bankTree;
	private String bankTreeType;

	public String getFlowId() {
		return flowId;
	}

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	public String getBankTree() {
		return bankTree;
	}

	public void setBankTree(String bankTree) {
		this.bankTree = bankTree;
	}

	public String getBankTreeType() {
		return bankTreeType;
	}

	public void setBankTreeType(String bankTreeType) {
		this.bankTreeType = bankTreeType;
	}
}
