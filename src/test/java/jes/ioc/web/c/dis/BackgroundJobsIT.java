/*
 * Drives the two background jobs, batch verification and re-extraction, end to end through their
 * ajax endpoints and checks what they leave behind. Each test seeds templates, tasks and rows,
 * then hands a list of per-task maps to runInBackground. That helper posts the list, takes the
 * returned thread id, polls jes_online_log until the finish flag appears, and returns the job's
 * messages as text. The tests then compare that log and the buffer, status, statistics and audit
 * tables with the outcome each input should produce.
 */
package jes.ioc.web.c.dis;

import static jes.DisClient.map;
import static jes.DisClient.p;
import static jes.DisClient.query;
import static jes.DisClient.sql;
import static jes.DisFixture.DATE;
import static jes.DisFixture.INST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import jes.DisClient;
import jes.DisFixture;

/** Batch verification and re-extraction, both run in the background and report to the online log. */
class BackgroundJobsIT {
	/**
	 * A fresh client per test instance; the static query and sql helpers reach the database
	 * directly, not through it.
	 */
	private final DisClient client = new DisClient();

	@Test
	void batchVerifyChecksEveryTaskAndLogsItsErrors() throws Exception {
		DisFixture.template("I10A_V1", false);
		DisFixture.template("I10A_V2", false);
		DisFixture.task("I10A_TV1", "I10A_V1");
		DisFixture.task("I10A_TV2", "I10A_V2");
		// The same verify script serves both templates: a row with a negative AMT yields an error
		// message, and any other row yields null.
		sql("UPDATE dis_template_info SET VERIFY_SCRIPT=? WHERE TEMPLATE_ID IN ('I10A_V1', 'I10A_V2')", p("AMT < 0 ? '金额为负' : null"));
		DisFixture.row("T_I10A_V1", "A1", "甲", "-5", "CNY");
		DisFixture.row("T_I10A_V1", "A2", "乙", "10", "CNY");
		DisFixture.row("T_I10A_V2", "B1", "丙", "7", "USD");

		// Three subtasks: the third names institution 999, which has a name in neither assertion,
		// so the job still runs for an unknown institution.
		String log = runInBackground("disBatchVerify.ajax?f=*.DIS0201", List.of(task("I10A_V1", INST), task("I10A_V2", INST),
				task("I10A_V2", "999")));

		// Only A1 (AMT -5) breaks the script, so I10A_V1 reports one error; the name after the
		// institution code comes from the institution lookup.
		assertTrue(log.contains("校验完成:模板ID号：I10A_V1,机构号：100,总行,数据日期：2024-01-31，错误数:1"), log);
		assertTrue(log.contains("校验完成:模板ID号：I10A_V2,机构号：100,总行,数据日期：2024-01-31，错误数:0"), log);
		// An unknown institution prints its name as null rather than failing the subtask.
		assertTrue(log.contains("校验完成:模板ID号：I10A_V2,机构号：999,null,数据日期：2024-01-31，错误数:0"), log);
		// The closing message is the last unfinished log line and counts all three submitted
		// subtasks.
		assertTrue(log.endsWith("<B>所有任务校验完成</B>,共[3]个子任务."), log);
		// Verification marks each buffer row: A1 fails the script and A2 passes.
		assertEquals(List.of(List.of("A1", "NOPASS"), List.of("A2", "PASS")),
				query("SELECT ACCT_NO, DIS_VERIFY_STATUS FROM T_I10A_V1 ORDER BY ACCT_NO"));
		// The task status takes the worst row result, so one failed row leaves I10A_V1 at NOPASS.
		assertEquals(List.of(List.of("I10A_V1", "NOPASS"), List.of("I10A_V2", "PASS")), query(
				"SELECT REPORT_ID, VERIFY_STATUS FROM dis_task_inst_status WHERE TT_ID IN ('I10A_TV1', 'I10A_TV2') ORDER BY REPORT_ID"));
	}

	@Test
	void reextractionReplacesTheBufferFromTheSource() throws Exception {
		DisFixture.template("I10A_E1", true);
		// Created with false, so the job reports below that this template has no buffer table.
		DisFixture.template("I10A_E2", false);
		DisFixture.task("I10A_TE1", "I10A_E1");
		DisFixture.row("T_I10A_E1", "A1", "甲", "1", "CNY");
		DisFixture.row("T_I10A_E1", "A2", "乙", "2", "USD");
		DisFixture.row("BF_I10A_E1", "Z9", "手工", "9", "CNY");
		// Z9 is marked as entered by a user, and earlier audit rows for this task are cleared so
		// the count checked at the end starts from zero.
		sql("UPDATE BF_I10A_E1 SET DIS_DATA_FROM='USER'", p(), "DELETE FROM jes_audit_log WHERE OPER_OBJECT_KEY LIKE ?", p("%I10A_TE1"));

		String log = runInBackground("disDataReextraction.ajax?f=*.DIS0201",
				List.of(Map.of("templateId", "I10A_E1", "instId", INST, "dataDate", DATE, "taskTemplateId", "I10A_TE1"),
						Map.of("templateId", "I10A_E2", "instId", INST, "dataDate", DATE, "taskTemplateId", "I10A_TE1"),
						Map.of("templateId", "I10A_E1", "instId", "999", "dataDate", DATE, "taskTemplateId", "I10A_TE1")));

		assertTrue(log.contains("重新抽取数据完成:模板ID号：I10A_E1,机构号：100,总行,数据日期：2024-01-31"), log);
		// The unbuffered template is skipped with a message instead of failing the batch.
		assertTrue(log.contains("模板ID号：I10A_E2没有创建缓存表，不需要抽取数据！"), log);
		assertTrue(log.contains("重新抽取数据完成:模板ID号：I10A_E1,机构号：999,null,数据日期：2024-01-31"), log);
		// The source rows replace the buffer for bank 100, including the user-entered Z9, and each
		// is marked as extracted (ETL).
		assertEquals(List.of(List.of("A1", "ETL", "100"), List.of("A2", "ETL", "100")),
				query("SELECT ACCT_NO, DIS_DATA_FROM, DIS_BANK_ID FROM BF_I10A_E1 WHERE DIS_BANK_ID='100' ORDER BY ACCT_NO"));
		// Re-extraction resets the task status to NOPASS even though verification never ran.
		assertEquals(List.of(List.of("NOPASS")), query("SELECT VERIFY_STATUS FROM dis_task_inst_status WHERE TT_ID='I10A_TE1'"));
		// Two audit entries: one for each I10A_E1 run (banks 100 and 999); the skipped I10A_E2
		// writes none.
		assertEquals(List.of(List.of("重新抽取数据", "admin"), List.of("重新抽取数据", "admin")),
				query("SELECT OPER_TYPE, OPER_USER FROM jes_audit_log WHERE OPER_OBJECT_KEY LIKE ?", "%I10A_TE1"));
	}

	@Test
	void reextractionAtAStepRunsOnlyWhereThatStepAloneHoldsData() throws Exception {
		DisFixture.template("I10A_E3", true);
		DisFixture.template("I10A_E4", true);
		DisFixture.task("I10A_TE3", "I10A_E3");
		DisFixture.row("T_I10A_E3", "A1", "甲", "1", "CNY");
		DisFixture.row("T_I10A_E4", "B1", "乙", "2", "CNY");
		DisFixture.row("BF_I10A_E3", "Z1", "旧", "9", "CNY");
		// Step statistics are seeded so I10A_E3 holds data only at S1, while I10A_E4 holds data at
		// both S1 and S2.
		sql("UPDATE BF_I10A_E3 SET DIS_STEP_ID='S1'", p(), "DELETE FROM dis_step_statistics WHERE REPORT_ID IN ('I10A_E3', 'I10A_E4')", p(),
				"INSERT INTO dis_step_statistics (REPORT_ID, BANK_ID, DATA_DATE, FLOW_ID, STEP_ID, DATA_COUNT) VALUES "
						+ "('I10A_E3', '100', ?, 'I10A_TE3_F', 'S1', 1), ('I10A_E4', '100', ?, 'I10A_TE3_F', 'S1', 1), "
						+ "('I10A_E4', '100', ?, 'I10A_TE3_F', 'S2', 3)", p(DATE, DATE, DATE));
		Map<String, String> e3 = Map.of("templateId", "I10A_E3", "instId", INST, "dataDate", DATE, "taskTemplateId", "I10A_TE3", "flowId",
				"I10A_TE3_F", "stepId", "S1");
		// A mutable copy, since the Map.of result cannot take put; only the template id differs
		// from e3.
		Map<String, String> e4 = new java.util.HashMap<>(e3);
		e4.put("templateId", "I10A_E4");

		String log = runInBackground("disDataReextraction.ajax?f=*.DIS0201", List.of(e3, e4));

		// I10A_E4 also has data at S2, so a re-extraction at S1 is refused for it.
		assertTrue(log.contains("模板ID号：I10A_E4的模板配置不允许重新抽取数据，该模板直接跳过。"), log);
		// Old row Z1 is gone and A1 now sits at step S1, the step the job was run for.
		assertEquals(List.of(List.of("A1", "S1")), query("SELECT ACCT_NO, DIS_STEP_ID FROM BF_I10A_E3"));
		// The refused template's buffer stays as it was, empty here.
		assertEquals(List.of(), query("SELECT ACCT_NO FROM BF_I10A_E4"));
		// After the run, I10A_E3 gains an S2 row with count 0, while I10A_E4's counts stay
		// untouched at 1 and 3.
		assertEquals(List.of(List.of("I10A_E3", "S1", 1), List.of("I10A_E3", "S2", 0), List.of("I10A_E4", "S1", 1), List.of("I10A_E4", "S2", 3)),
				query("SELECT REPORT_ID, STEP_ID, DATA_COUNT FROM dis_step_statistics WHERE REPORT_ID IN ('I10A_E3', 'I10A_E4') ORDER BY 1, 2"));
	}

	@Test
	void aFailedReextractionKeepsTheBuffer() throws Exception {
		DisFixture.template("I22_E5", true);
		DisFixture.row("BF_I22_E5", "Z9", "旧", "9", "CNY");
		// the source holds the account for two periods: both rows land on one buffer key
		DisFixture.row("T_I22_E5", "A1", "甲", "1", "CNY");
		// Adds a second period, 2023-12-31, for the same account and bank.
		sql("INSERT INTO T_I22_E5 (ACCT_NO, DIS_DATA_DATE, DIS_BANK_ID) VALUES ('A1', '2023-12-31', ?)", p(INST));

		String log = runInBackground("disDataReextraction.ajax?f=*.DIS0201",
				List.of(Map.of("templateId", "I22_E5", "instId", INST, "dataDate", DATE, "taskTemplateId", "I22_TE5")));

		// The key clash makes the job log a failure instead of throwing out of the request.
		assertTrue(log.contains("重新抽取数据失败！"), log);
		// The failed run leaves the buffer as it was, still holding the old Z9 row.
		assertEquals(List.of(List.of("Z9")), query("SELECT ACCT_NO FROM BF_I22_E5"));
	}

	/**
	 * Builds a verification subtask; unlike re-extraction inputs it carries no taskTemplateId.
	 */
	private static Map<String, String> task(String templateId, String instId) {
		return Map.of("templateId", templateId, "instId", instId, "dataDate", DATE);
	}

	/** Starts the job, waits for its finish flag and returns its online log, one message a line. */
	private String runInBackground(String path, Object body) throws Exception {
		// The post returns at once with success true, before the job has finished.
		Map<String, Object> result = map(client.postJson(path, body));
		assertEquals(true, result.get("success"));
		// The message field carries the job's thread id, which keys its rows in jes_online_log.
		String threadId = (String) result.get("message");
		// Polls at most 100 times at 200 ms, so it waits about 20 seconds before giving up.
		for (int i = 0; i < 100 && query("SELECT 1 FROM jes_online_log WHERE THREAD_ID=? AND FINISH_FLAG='Y'", threadId).isEmpty(); i++) {
			Thread.sleep(200);
		}
		// Fails the test if the job never finished, and also if it wrote more than one finish row.
		assertEquals(1, query("SELECT 1 FROM jes_online_log WHERE THREAD_ID=? AND FINISH_FLAG='Y'", threadId).size());
		// Only unfinished rows are messages; ordering by LOG_ID keeps write order, so the last one
		// is the summary line.
		return query("SELECT MESSAGE FROM jes_online_log WHERE THREAD_ID=? AND FINISH_FLAG='N' ORDER BY LOG_ID", threadId).stream()
				.map(row -> String.valueOf(row.get(0))).collect(Collectors.joining("\n"));
	}
}
