/*
 * Holds a flow's steps keyed by stepId, with a helper for the first one.
 */
package jes.vine.entity;

import java.util.LinkedHashMap;

/**
 * 流程（vine_flow），steps 按步骤顺序以 stepId 为键。
 */
public class Flow {

	private String flowId;
	private LinkedHashMap<String, Step> steps;

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	public LinkedHashMap<String, Step> getSteps() {
		return steps;
	}

	public void setSteps(LinkedHashMap<String, Step> steps) {
		this.steps = steps;
	}

	/**
	 * 首个步骤（顺序最前的步骤）
	 */
	public String getFirstStep() {
		// Insertion order decides, and a null or empty map gives null rather than an exception.
		return null == steps || steps.isEmpty() ? null : steps.keySet().iterator().next();
	}
}
