/*
 * Four independent tests of a data-entry task's side jobs: reference queries, workflow history, a
 * configured button and the total-branch check. Each test seeds its own templates, tasks, audit
 * rows or procedure before making its calls. Each checks the text or JSON the server returns, and
 * the history test also inserts an audit row directly to see it listed. AT holds the bank and date
 * for the button test, and action builds the JSON body of one workflow step.
 */
package jes.ioc.web.c.dis;

import static jes.DisClient.list;
import static jes.DisClient.map;
import static jes.DisClient.p;
import static jes.DisClient.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import jes.DisClient;
import jes.DisFixture;

/** The jobs a data-entry task offers beside its grid: reference data, workflow history, extension buttons, total check. */
class TaskSideJobsIT {
	private static final String AT = "&ssId=DIS&bankId=100&dataDate=2024-01-31";
	private final DisClient client = new DisClient();

	@Test
	void referenceDataRunsEachConfiguredQueryOnTheRecord() throws Exception {
		DisFixture.template("I10C_F1", false);
		DisFixture.template("I10C_F2", false);
		DisFixture.row("T_I10C_F1", "A1", "甲", "1", "CNY");
		DisFixture.row("T_I10C_F1", "A2", "乙", "2", "USD");
		// REFERENCE_SQL of I10C_F1 holds two title&query entries separated by ';'. ${CCY} is
		// filled from the posted record. I10C_F2 gets a single query on a column its table lacks.
		sql("UPDATE dis_template_info SET REFERENCE_SQL=? WHERE TEMPLATE_ID='I10C_F1'",
				p("同币种&select ACCT_NO from T_I10C_F1 where CCY='${CCY}';全部&select count(*) as N from T_I10C_F1"),
				"UPDATE dis_template_info SET REFERENCE_SQL=? WHERE TEMPLATE_ID='I10C_F2'", p("坏&select NOPE from T_I10C_F2"));

		// Lower-case usd still matches A2, stored as USD. The count entry returns N as the string
		// '2'.
		List<Map<String, Object>> pages = list(client.postJson("getReferencePage.ajax?f=*.DIS0201&templateId=I10C_F1", Map.of("CCY", "usd")));
		assertEquals(2, pages.size());
		String first = String.valueOf(pages.get(0)), second = String.valueOf(pages.get(1));
		assertTrue(first.startsWith("({title:'同币种'") && first.contains("datas:[{'ACCT_NO':'A2'}]"), first);
		assertTrue(second.contains("datas:[{'N':'2'}]"), second);
		// A value holding a quote gives an empty data list instead of an error.
		first = String.valueOf(list(client.postJson("getReferencePage.ajax?f=*.DIS0201&templateId=I10C_F1", Map.of("CCY", "O'Brien"))).get(0));
		assertTrue(first.contains("datas:[]"), first);
		// A failing query answers a one-element list errSqlFormat instead of pages.
		assertEquals(List.of("errSqlFormat"), list(client.postJson("getReferencePage.ajax?f=*.DIS0201&templateId=I10C_F2", Map.of())));
	}

	@Test
	void workflowHistoryListsTheActionsOfATaskAndOfOneRecord() throws Exception {
		DisFixture.template("I10C_L1", false);
		DisFixture.template("I10C_L2", false);
		DisFixture.task("I10C_TL1", "I10C_L1");
		DisFixture.task("I10C_TL2", "I10C_L2");
		// The LIKE pattern covers both I10C_L1 and I10C_L2, so the counts below start from zero on
		// each run.
		sql("DELETE FROM jes_audit_log WHERE OPER_OBJECT_KEY LIKE ?", p("%reportId=I10C_L%"));
		for (String[] t : new String[][] { { "I10C_TL1", "I10C_L1" }, { "I10C_TL2", "I10C_L2" } }) {
			// One submit action per task writes one audit row for each template.
			assertEquals("操作成功", client.postJson("processSwitch.ajax?f=*.DIS0201", List.of(action(t[0], t[1], "A1", "S1"))));
		}

		// The page script carries no data; the list arrives only through the ajax call below.
		assertEquals("var page = {};", client.get("getDisTaskLogPage.do?f=*.DIS0201&ttName=x&templateId=I10C_L1&ttId=I10C_TL1"
				+ "&instId=100&instName=x&ssId=DIS&dataDate=2024-01-31").trim());
		// Selects task I10C_TL1 through its flow id I10C_TL1_F, the form that action builds.
		String taskLog = "getDisTaskLogData.ajax?f=*.DIS0201&start=0&limit=25&templateId=I10C_L1&flowId=I10C_TL1_F&instId=100&ssId=DIS"
				+ "&dataDate=2024-01-31";
		Map<String, Object> log = map(client.get(taskLog));
		// The count comes back as a one-row list keyed by the raw column name count(1).
		assertEquals(List.of(Map.of("count(1)", 1)), log.get("logCount"));
		Map<?, ?> entry = (Map<?, ?>) ((List<?>) log.get("logList")).get(0);
		// Shows the action moved the record from step 填报 to 审核 as user admin.
		assertEquals(List.of("提交", "admin", "填报", "审核"),
				List.of(entry.get("OPER_TYPE"), entry.get("OPER_USER"), entry.get("FROM_STEP_ID"), entry.get("TO_STEP_ID")));
		// a log of the task that names one step alone
		sql("INSERT INTO jes_audit_log (SS_ID, OPER_TYPE, OPER_OBJECT_KEY) VALUES ('DIS', '锁定', ?)",
				p("ssId=DIS\treportId=I10C_L1\tinstId=100\tdataDate=2024-01-31\tstepId=S2"));
		// The hand-inserted row carries its keys only as tab-separated pairs in OPER_OBJECT_KEY,
		// and the task log still lists it beside the submitted action.
		assertEquals(2, ((List<?>) map(client.get(taskLog)).get("logList")).size());

		// keys is URL-encoded reportId=${templateId}; it is filled with I10C_L2 to select one
		// record's history.
		String single = "&keys=reportId%3D%24%7BtemplateId%7D&templateId=I10C_L2&instId=100&ssId=DIS&dataDate=2024-01-31";
		assertTrue(client.get("getSingleDisTaskLogPage.do?f=*.DIS0201" + single).contains("templateId: 'I10C_L2'"));
		Map<String, Object> one = map(client.get("getSingleDisTaskLogData.ajax?f=*.DIS0201&start=0&limit=25" + single));
		assertEquals(List.of(Map.of("count(1)", 1)), one.get("logCount"));
		// The tab after the id keeps the match from accepting a longer id that starts with
		// I10C_L2.
		assertTrue(String.valueOf(((Map<?, ?>) ((List<?>) one.get("logList")).get(0)).get("OPER_OBJECT_KEY")).contains("reportId=I10C_L2\t"));
	}

	@Test
	void extensionButtonCallsItsBatchBean() throws Exception {
		DisFixture.template("I10C_B1", false);
		// The button row names a class, a label, the type BATCH and the template. Pressing it
		// answers 操作完成, while an unknown button id answers text starting with 操作失败：.
		sql("REPLACE INTO jes_dev_info (SS_ID, INFO_TYPE, INFO_KEY, V1, V2, V3, V4) VALUES ('DIS', 'DIS_BUTTON_INFO', 'I10C_BTN', "
				+ "'jes.ioc.s.dis.TempService', '批处理', 'BATCH', 'I10C_B1')", p());
		String press = "disBtnFunc.ajax?f=*.DIS0201&templateId=I10C_B1" + AT + "&btnId=";

		assertEquals("操作完成", client.get(press + "I10C_BTN"));
		assertTrue(client.get(press + "I10C_NONE").startsWith("操作失败："));
	}

	@Test
	void totalBranchCheckRunsTheProcedureAndListsItsResults() throws Exception {
		// The procedure signals an error for a bank missing from jes_inst and otherwise inserts
		// two messages for the template, bank and date. The config names the procedure, and the
		// script holds the list query with ${BANK_ID} and ${DATA_DATE} slots.
		sql("CREATE TABLE IF NOT EXISTS I10C_TOTAL_RESULT (TEMPLATE_ID VARCHAR(50), BANK_ID VARCHAR(20), DATA_DATE VARCHAR(10), MSG VARCHAR(100))", p(),
				"DELETE FROM I10C_TOTAL_RESULT", p(), "DROP PROCEDURE IF EXISTS I10C_TOTAL_CHECK", p(),
				"CREATE PROCEDURE I10C_TOTAL_CHECK(IN tid VARCHAR(50), IN bid VARCHAR(20), IN dd VARCHAR(10)) BEGIN "
						+ "IF NOT EXISTS (SELECT 1 FROM jes_inst WHERE INST_ID=bid) THEN SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT='no bank'; END IF; "
						+ "INSERT INTO I10C_TOTAL_RESULT VALUES (tid, bid, dd, '总分不平'), (tid, bid, dd, '明细缺失'); END", p(),
				"REPLACE INTO jes_ss_config (SS_ID, ITEM_ID, ITEM_VALUE) VALUES ('DIS', 'TOTAL_BANCH_VERIFY_NAME', 'I10C_TOTAL_CHECK')", p(),
				"REPLACE INTO jes_script (RES_ID, SS_ID, FOR_WHAT, SCRIPT_CONTENT) VALUES ('SELECT_LIST_SQL', 'DIS', 'TOTAL_BRANCH_VERIFY', ?)",
				p("select TEMPLATE_ID, MSG from I10C_TOTAL_RESULT where BANK_ID='${BANK_ID}' and DATA_DATE='${DATA_DATE}' order by MSG"));
		String task = "&templateId=I10C_T1&ssId=DIS&dataDate=2024-01-31&bankId=";

		// Bank 100 passes the procedure's check. Bank 999 makes it signal, and the call turns that
		// into the error message.
		assertEquals("校验完成，请查看总分校验结果！", client.get("totalBranchVerify.ajax?f=*.DIS0201" + task + "100"));
		assertEquals("总分校验：执行存储过程出错，请检查存储过程是否存在问题！", client.get("totalBranchVerify.ajax?f=*.DIS0201" + task + "999"));
		assertTrue(client.get("totalBranchVerifyPage.do?f=*.DIS0201" + task + "100").contains("storeFiledList: ['TEMPLATE_ID', 'MSG']"));
		// start=1 and limit=10 over the two rows ordered by MSG: total stays 2 while datas holds
		// only 明细缺失. This shows start is a row offset.
		Map<String, Object> page = map(client.get("getTotalBranchVerifyList.ajax?f=*.DIS0201&start=1&limit=10" + task + "100"));
		assertEquals(2, page.get("total"));
		assertEquals(List.of(Map.of("TEMPLATE_ID", "I10C_T1", "MSG", "明细缺失")), page.get("datas"));
		// A bank id holding a quote matches no rows and gives total 0 rather than failing.
		assertEquals(0, map(client.get("getTotalBranchVerifyList.ajax?f=*.DIS0201&start=0&limit=10" + task + "O'Brien")).get("total"));
	}

	/**
	 * Every step uses institution 100 and date 2024-01-31. The flow id is the task id plus _F,
	 * which the log queries above rely on.
	 */
	private static Map<String, String> action(String tt, String templateId, String actionId, String stepId) {
		return Map.of("actionId", actionId, "flowId", tt + "_F", "stepId", stepId, "ssId", "DIS", "reportId", templateId, "instId", "100",
				"dataDate", "2024-01-31", "ttId", tt);
	}
}
