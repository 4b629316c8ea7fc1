/*
 * Walks a workflow task through processSwitch.ajax, posting a list of action contexts and checking
 * the answer text, the task status row and the tables the plug-ins touch. flow() builds one report
 * template, its task and flow, extra steps, the triggers that join plug-ins to actions A1 to A3, a
 * log table, a stored procedure, an institution tree, config flags and a second user. Two clients
 * act as different users so a check that needs a second person can be passed. The later tests each
 * create their own task so their statuses stay apart.
 */
package jes.ioc.web.c.dis;

import static jes.DisClient.p;
import static jes.DisClient.query;
import static jes.DisClient.sql;
import static jes.DisFixture.DATE;
import static jes.DisFixture.INST;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jes.DisClient;
import jes.DisFixture;

/** Submit, return and approve a task through processSwitch.ajax with the plug-ins of jes.ioc.s.dis joined to its actions. */
class ProcessSwitchIT {
	/**
	 * A task tt runs the flow tt_F, a naming rule that act relies on.
	 */
	private static final String T = "I11W_T", TT = "I11W_TT", FLOW = TT + "_F", SS = "I11W", USER2 = "I11_U2";
	/**
	 * admin and second act as different users; second is the one who passes the check on A3.
	 */
	private final DisClient admin = new DisClient(), second = new DisClient(USER2);

	@BeforeAll
	static void flow() throws Exception {
		DisFixture.template(T, true);
		DisFixture.row("T_" + T, "A1", "张三", "100.00", "CNY");
		DisFixture.row("T_" + T, "A2", "李四", "200.00", "USD");
		DisFixture.task(TT, T);
		String dis = "jes.ioc.s.dis.";
		// DIS_LOG_ copies the columns of T_ with no rows, plus VERSION_TIME, and I11W_P records
		// its arguments in I11W_PROC so the test can see it ran. Triggers run by TRIGGER_ORDER: A1
		// extracts, locks with Y, calls I11W_P, then sends to the parent; A2 sends back; A3 checks
		// four eyes first (order 0), then writes back and copies the log. The summary tree places
		// INST under I11W_UP.
		sql("DROP TABLE IF EXISTS DIS_LOG_" + T, p(), "CREATE TABLE DIS_LOG_" + T + " AS SELECT * FROM T_" + T + " WHERE 1=0", p(),
				"ALTER TABLE DIS_LOG_" + T + " ADD VERSION_TIME VARCHAR(30)", p(),
				"CREATE TABLE IF NOT EXISTS I11W_PROC (REPORT_ID VARCHAR(50), INST_ID VARCHAR(20), DATA_DATE VARCHAR(10))", p(),
				"DELETE FROM I11W_PROC", p(), "DROP PROCEDURE IF EXISTS I11W_P", p(),
				"CREATE PROCEDURE I11W_P(IN r VARCHAR(50), IN i VARCHAR(20), IN d VARCHAR(10)) INSERT INTO I11W_PROC VALUES (r, i, d)", p(),
				"INSERT INTO vine_step (FLOW_ID, STEP_ID, STEP_NAME, STEP_ORDER, AUTO_SERVICE) VALUES (?, 'S3', '自动归档', 3, ?), (?, 'S4', '完成', 4, NULL)",
				p(FLOW, dis + "DisDataAutoStepService", FLOW),
				"INSERT INTO vine_action (FLOW_ID, ACTION_ID, ACTION_NAME, FROM_STEP_ID, TO_STEP_ID, STATUS_ALIAS, ACTION_ORDER) VALUES "
						+ "(?, 'A3', '审核通过', 'S2', 'S3', '已审核', 3), (?, 'A4', '归档', 'S3', 'S4', '已完成', 4)", p(FLOW, FLOW),
				"INSERT INTO vine_action_trigger (FLOW_ID, ACTION_ID, BEAN_NAME, TIGGER_PARAMS, TRIGGER_ORDER) VALUES "
						+ "(?, 'A1', ?, NULL, 1), (?, 'A1', ?, 'Y', 2), (?, 'A1', ?, 'I11W_P', 3), (?, 'A1', ?, NULL, 4), "
						+ "(?, 'A2', ?, NULL, 1), (?, 'A3', ?, NULL, 0), (?, 'A3', ?, NULL, 1), (?, 'A3', ?, NULL, 2)",
				p(FLOW, dis + "DisDataExtractionService", FLOW, dis + "DisDataLockService", FLOW, dis + "DisCallProcedureService",
						FLOW, dis + "ParentAuditService", FLOW, dis + "ParentBackService", FLOW, dis + "DisFourEyesCheck",
						FLOW, dis + "DisDataWriteBackService", FLOW, dis + "DisDataLogCopyService"),
				"UPDATE vine_task_template SET BANK_TREE='I11W_TREE', BANK_TREE_TYPE='1' WHERE TT_ID=?", p(TT),
				"REPLACE INTO jes_inst_summary_rela (SUMMARY_TYPE_ID, SUBORDINATE_INST_ID, SUPERIOR_INST_ID) VALUES ('I11W_TREE', ?, 'I11W_UP')", p(INST),
				"REPLACE INTO jes_ss_config (SS_ID, ITEM_ID, ITEM_VALUE) VALUES (?, 'FOUR_EYES', 'Y'), (?, 'FINISH_TASK_CLEAR_BUFFER', 'Y')", p(SS, SS),
				"INSERT IGNORE INTO jes_user (USER_ID, USER_CNAME, INST_ID, DEPART_ID) VALUES (?, '复核员', ?, 'D01')", p(USER2, INST));
	}

	@Test
	void submitReturnAndApproveRunTheJoinedPlugins() throws Exception {
		// Submit moves the task to S2 at the parent institution. Rows are extracted into BF_ at
		// step S2 and locked, and the procedure gets the report, institution and date.
		assertEquals("操作成功", act(admin, "A1", "S1"));
		assertEquals(List.of(List.of("S2", "已提交", "I11W_UP", "admin")), status());
		assertEquals(List.of(List.of("A1", "S2", "Y"), List.of("A2", "S2", "Y")),
				query("SELECT ACCT_NO, DIS_STEP_ID, DIS_EDIT_LOCK FROM BF_" + T + " WHERE DIS_BANK_ID=? ORDER BY ACCT_NO", INST));
		assertEquals(List.of(List.of(T, INST, DATE)), query("SELECT * FROM I11W_PROC"));

		assertEquals("操作成功", act(admin, "A2", "S2"));
		// Returning sends the task back to S1 at the task's own institution.
		assertEquals(List.of(List.of("S1", "已退回", INST, "admin")), status());
		assertEquals("操作成功", act(admin, "A1", "S1"));
		// Between submits the buffer is edited: A1 changed (E), A2 flagged D and A3 added (A),
		// which the write-back then applies to T_.
		sql("UPDATE BF_" + T + " SET AMT=150, DIS_OPERATE_FLAG='E' WHERE ACCT_NO='A1'", p(),
				"UPDATE BF_" + T + " SET DIS_OPERATE_FLAG='D' WHERE ACCT_NO='A2'", p(),
				"INSERT INTO BF_" + T + " (ACCT_NO, CUST_NAME, AMT, DIS_OPERATE_FLAG, DIS_DATA_DATE, DIS_BANK_ID) VALUES ('A3', '王五', 300, 'A', ?, ?)",
				p(DATE, INST));

		// admin, who submitted, is refused approval and the step stays S2. The second user passes,
		// and the automatic step S3 carries the task on to S4.
		assertEquals("未通过检查，不能执行此操作", act(admin, "A3", "S2"));
		assertEquals("S2", status().get(0).get(0));
		assertEquals("操作成功", act(second, "A3", "S2"));
		assertEquals(List.of(List.of("S4", "已完成", "I11W_UP", USER2)), status());
		// The write-back applied A1's 150, dropped A2 and added A3.
		assertEquals("[[A1, 150.00], [A3, 300.00]]", query("SELECT ACCT_NO, AMT FROM T_" + T + " ORDER BY ACCT_NO").toString());
		// Three rows in the log table, all with a single VERSION_TIME.
		assertEquals(List.of(List.of(3L, 1L)), query("SELECT COUNT(*), COUNT(DISTINCT VERSION_TIME) FROM DIS_LOG_" + T));
		assertEquals(List.of(List.of("finish")), query("SELECT TASK_STATUS FROM vine_task_instance WHERE TASK_TEMPLATE_ID=?", TT));
		// FINISH_TASK_CLEAR_BUFFER empties BF_ once the task finishes.
		assertEquals(List.of(List.of(0L)), query("SELECT COUNT(*) FROM BF_" + T));
	}

	@Test
	void recordsSwitchInTurnUntilOneIsRefused() throws Exception {
		String tt = "I11W_TT2", flow = tt + "_F";
		DisFixture.task(tt, T);
		// Three identical submits in one list. The first moves the task to S2; the second no
		// longer finds it at S1 and stops the batch with that message, while the first switch
		// stays done.
		Map<String, Object> submit = Map.of("actionId", "A1", "ssId", SS, "flowId", flow, "stepId", "S1", "reportId", T,
				"dataDate", DATE, "instId", INST, "ttId", tt);
		assertEquals("任务不在当前步骤，请刷新后重试", admin.postJson("processSwitch.ajax?f=*.DIS0201", List.of(submit, submit, submit)));
		assertEquals("[[S2, 已提交]]", query("SELECT STEP_ID, STATUS FROM dis_task_inst_status WHERE TT_ID=?", tt).toString());
		// An action id the flow does not have is refused.
		assertEquals("流程动作不存在", admin.postJson("processSwitch.ajax?f=*.DIS0201", List.of(Map.of("actionId", "A9", "ssId", SS,
				"flowId", flow, "stepId", "S2", "reportId", T, "dataDate", DATE, "instId", INST))));
	}

	@Test
	void aRefusedAutomaticStepLeavesTheSwitchUndone() throws Exception {
		String tt = "I11W_TA", flow = tt + "_F";
		DisFixture.task(tt, T);
		// S2 becomes an automatic step and A2 is joined to the four-eyes check. admin's submit is
		// then refused, the task stays at S1 and no audit log row is added.
		sql("UPDATE vine_step SET AUTO_SERVICE='jes.ioc.s.dis.DisDataAutoStepService' WHERE FLOW_ID=? AND STEP_ID='S2'", p(flow),
				"INSERT INTO vine_action_trigger (FLOW_ID, ACTION_ID, BEAN_NAME) VALUES (?, 'A2', 'jes.ioc.s.dis.DisFourEyesCheck')", p(flow));
		List<List<Object>> audit = query("SELECT COUNT(*) FROM jes_audit_log");
		assertEquals("未通过检查，不能执行此操作", act(admin, "A1", "S1", tt, T));
		assertEquals("[[S1, 待填报]]", query("SELECT STEP_ID, STATUS FROM dis_task_inst_status WHERE TT_ID=?", tt).toString());
		assertEquals(audit, query("SELECT COUNT(*) FROM jes_audit_log"));
	}

	@Test
	void anInstitutionAtTheTopOfTheSummaryTreeSubmitsWithoutAParent() throws Exception {
		String tt = "I11W_TP", flow = tt + "_F";
		DisFixture.task(tt, T);
		// This task uses tree I11W_TOP, where INST has no superior, so the parent audit keeps the
		// task at INST.
		sql("UPDATE vine_task_template SET BANK_TREE='I11W_TOP', BANK_TREE_TYPE='1' WHERE TT_ID=?", p(tt),
				"INSERT INTO vine_action_trigger (FLOW_ID, ACTION_ID, BEAN_NAME) VALUES (?, 'A1', 'jes.ioc.s.dis.ParentAuditService')", p(flow));
		assertEquals("操作成功", act(admin, "A1", "S1", tt, T));
		assertEquals("[[S2, 已提交, " + INST + "]]", query("SELECT STEP_ID, STATUS, STEP_INST_ID FROM dis_task_inst_status WHERE TT_ID=?", tt).toString());
	}

	@Test
	void writeBackEmptiesTheBufferItselfUnlessKeptForTheTaskEnd() throws Exception {
		String t = "I11W_V", tt = "I11W_TV", flow = tt + "_F";
		DisFixture.template(t, true);
		DisFixture.task(tt, t);
		DisFixture.row("BF_" + t, "V1", "赵六", "10.00", "CNY");
		// The request uses SS_ID I11V, for which flow() stores no FINISH_TASK_CLEAR_BUFFER, so the
		// write-back empties BF_ on its own.
		sql("UPDATE BF_" + t + " SET DIS_OPERATE_FLAG='A'", p(), "INSERT INTO vine_action_trigger (FLOW_ID, ACTION_ID, BEAN_NAME) VALUES (?, 'A1', ?)",
				p(flow, "jes.ioc.s.dis.DisDataWriteBackService"));
		assertEquals("操作成功", admin.postJson("processSwitch.ajax?f=*.DIS0201", List.of(Map.of("actionId", "A1", "ssId", "I11V",
				"flowId", flow, "stepId", "S1", "reportId", t, "dataDate", DATE, "instId", INST))));
		assertEquals("[[V1, 10.00]]", query("SELECT ACCT_NO, AMT FROM T_" + t).toString());
		assertEquals("[[0]]", query("SELECT COUNT(*) FROM BF_" + t).toString());
	}

	@Test
	void aFailedExtractionUndoesTheSwitchAndKeepsTheBuffer() throws Exception {
		String t = "I22_X", tt = "I22_TX", flow = tt + "_F";
		DisFixture.template(t, true);
		DisFixture.task(tt, t);
		DisFixture.row("BF_" + t, "Z9", "旧", "9", "CNY");
		// the source holds the account for two periods: both rows land on one buffer key
		DisFixture.row("T_" + t, "A1", "甲", "1", "CNY");
		// The 2023 row shares A1's key with the current one, so the extraction fails. The answer
		// is the failure text, Z9 remains in BF_ and the task stays at S1.
		sql("INSERT INTO T_" + t + " (ACCT_NO, DIS_DATA_DATE, DIS_BANK_ID) VALUES ('A1', '2023-12-31', ?)", p(INST),
				"INSERT INTO vine_action_trigger (FLOW_ID, ACTION_ID, BEAN_NAME) VALUES (?, 'A1', 'jes.ioc.s.dis.DisDataExtractionService')", p(flow));
		assertEquals("操作失败", act(admin, "A1", "S1", tt, t));
		assertEquals("[[Z9]]", query("SELECT ACCT_NO FROM BF_" + t).toString());
		assertEquals("[[S1]]", query("SELECT STEP_ID FROM dis_task_inst_status WHERE TT_ID=?", tt).toString());
	}

	private static List<List<Object>> status() throws Exception {
		// Status row of the shared task TT.
		return query("SELECT STEP_ID, STATUS, STEP_INST_ID, STEP_USER_ID FROM dis_task_inst_status WHERE TT_ID=?", TT);
	}

	private String act(DisClient client, String action, String step) throws Exception {
		return act(client, action, step, TT, T);
	}

	/** Runs the action on the task tt (flow tt_F) of the report. */
	private String act(DisClient client, String action, String step, String tt, String report) throws Exception {
		// Map.of rejects null values, so every one of the eight keys must be filled.
		Map<String, Object> context = Map.of("actionId", action, "ssId", SS, "flowId", tt + "_F", "stepId", step, "reportId", report,
				"dataDate", DATE, "instId", INST, "ttId", tt);
		return client.postJson("processSwitch.ajax?f=*.DIS0201", List.of(context));
	}
}
