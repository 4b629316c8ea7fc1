/*
 * Reads workflow definitions with plain JDBC: getFlow assembles a flow whose steps keep STEP_ORDER
 * through a LinkedHashMap keyed by step ID, each given the actions leaving it, and getAction
 * fetches one action.
 */
package jes.ioc.s.vine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jes.subsystem.s.JdbcSupportDAO;
import jes.vine.entity.Action;
import jes.vine.entity.Flow;
import jes.vine.entity.Step;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Service;

/**
 * 流程定义：vine_flow、vine_step（按 STEP_ORDER）、vine_action（按 ACTION_ORDER）。
 */
@Service
public class FlowService {

	/**
	 * 取流程及其有序步骤，每个步骤带离开它的动作；流程不存在时返回 null。
	 */
	public Flow getFlow(String flowId) {
		List<String> ids = JdbcSupportDAO.getJdbcTemplate().queryForList(
				"SELECT FLOW_ID FROM vine_flow WHERE FLOW_ID=?", String.class, flowId);
		if (ids.isEmpty()) {
			return null;
		}
		// A duplicate STEP_ID would replace the earlier step while keeping its original position.
		LinkedHashMap<String, Step> steps = new LinkedHashMap<String, Step>();
		for (Step step : JdbcSupportDAO.getJdbcTemplate().query(
				"SELECT * FROM vine_step WHERE FLOW_ID=? ORDER BY STEP_ORDER, STEP_ID",
				new BeanPropertyRowMapper<Step>(Step.class), flowId)) {
			steps.put(step.getStepId(), step);
		}
		List<Action> actions = JdbcSupportDAO.getJdbcTemplate().query(
				"SELECT * FROM vine_action WHERE FLOW_ID=? ORDER BY ACTION_ORDER, ACTION_ID",
				new BeanPropertyRowMapper<Action>(Action.class), flowId);
		// Each step scans all actions, so its actions keep ACTION_ORDER; a step with none gets an
		// empty list, not null.
		for (Step step : steps.values()) {
			List<Action> stepActions = new ArrayList<Action>();
			for (Action action : actions) {
				if (step.getStepId().equals(action.getFromStepId())) {
					stepActions.add(action);
				}
			}
			step.setActions(stepActions);
		}
		Flow flow = new Flow();
		flow.setFlowId(flowId);
		flow.setSteps(steps);
		return flow;
	}

	/**
	 * 取流程中的动作，不存在时返回 null。
	 */
	public Action getAction(String flowId, String stepId, String actionId) {
		List<Action> list = JdbcSupportDAO.getJdbcTemplate().query(
				"SELECT * FROM vine_action WHERE FLOW_ID=? AND ACTION_ID=?",
				new BeanPropertyRowMapper<Action>(Action.class), flowId, actionId);
		// The first row is taken if several match.
		return list.isEmpty() ? null : list.get(0);
	}
}
