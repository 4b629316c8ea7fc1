/*
 * Looks up one task template's flow and bank-tree settings by ID.
 */
package jes.ioc.s.vine;

import jes.subsystem.s.JdbcSupportDAO;
import jes.vine.entity.Task;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Service;

/**
 * 任务模板（vine_task_template）
 */
@Service
public class TaskService {

	public Task getTaskByTTId(String ttId) {
		// queryForObject throws when no row or several rows match, rather than returning null.
		return JdbcSupportDAO.getJdbcTemplate().queryForObject(
				"SELECT FLOW_ID, BANK_TREE, BANK_TREE_TYPE FROM vine_task_template WHERE TT_ID=?",
				new BeanPropertyRowMapper<Task>(Task.class), ttId);
	}
}
