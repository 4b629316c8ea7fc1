/*
 * Exercises the data-entry workbench over HTTP against three task templates that share one
 * buffered template, each put into a different state by the fixture. TT stays at step S1 and gets
 * an extra status row for institution '200'. TT2 is moved to step S2 and finished. TT3 is redated
 * to the last day of the previous month. Each test reads one of these states back through the list
 * endpoints, and a second user, NOBODY, who has institution authority but not the template, gets
 * empty lists.
 */
package jes.ioc.web.c.dis;

import static jes.DisClient.list;
import static jes.DisClient.map;
import static jes.DisClient.p;
import static jes.DisClient.sql;
import static jes.DisFixture.DATE;
import static jes.DisFixture.INST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jes.DisClient;
import jes.DisFixture;

/** Job 1: the data-entry workbench and the signed-in user's task list. */
class DataEntryWorkbenchIT {
	/**
	 * Flow ids are each task id plus "_F", which the fixture and every URL below rely on.
	 */
	private static final String TPL = "I9A_W", TT = "I9A_TW", TT2 = "I9A_TW2", TT3 = "I9A_TW3", NOBODY = "I9A_U";
	private final DisClient client = new DisClient();

	@BeforeAll
	static void fixture() throws Exception {
		DisFixture.template(TPL, true);
		DisFixture.task(TT, TPL);
		DisFixture.task(TT2, TPL);
		DisFixture.task(TT3, TPL);
		// Going back one day from the first of the current month always lands on the previous
		// month's last day, whatever that month's length.
		String lastMonthEnd = LocalDate.now().withDayOfMonth(1).minusDays(1).toString();
		// INSERT IGNORE keeps reruns from failing on NOBODY's rows; the extra S1 status row for TT
		// at institution '200' is there so the workbench test can expect just one listed row, at
		// INST.
		sql("INSERT IGNORE INTO jes_user (USER_ID, USER_CNAME, INST_ID, DEPART_ID) VALUES (?, '无模板权限', ?, 'D01')", p(NOBODY, INST),
				"INSERT IGNORE INTO jes_inst_authority (USER_ID, SS_ID, INST_ID) VALUES (?, 'DIS', ?)", p(NOBODY, INST),
				"UPDATE dis_task_inst_status SET STEP_ID='S2' WHERE TT_ID=?", p(TT2),
				"UPDATE vine_task_instance SET TASK_STATUS='finish' WHERE TASK_TEMPLATE_ID=?", p(TT2),
				"INSERT INTO dis_task_inst_status (TT_ID, REPORT_ID, DATA_DATE, INST_ID, STEP_INST_ID, FLOW_ID, STEP_ID) VALUES (?, ?, ?, '200', '200', ?, 'S1')",
				p(TT, TPL, DATE, TT + "_F"),
				"UPDATE dis_task_inst_status SET DATA_DATE=? WHERE TT_ID=?", p(lastMonthEnd, TT3),
				"DELETE FROM vine_task_instance WHERE TASK_TEMPLATE_ID=? AND DATA_DATE=?", p(TT3, lastMonthEnd),
				"UPDATE vine_task_instance SET DATA_DATE=? WHERE TASK_TEMPLATE_ID=?", p(lastMonthEnd, TT3),
				"REPLACE INTO jes_ss_config (SS_ID, ITEM_ID, ITEM_VALUE) VALUES ('I21NP', 'DIS_DATA_FILL_NOPAGING', 'N')", p());
	}

	/**
	 * Task-list URL filtered on one flow and one step; start=0 and limit=20 ask for the first
	 * page.
	 */
	private static String tasks(String tt, String step) {
		return "getTemplateAndTaskList.ajax?f=*.DIS0201&ssId=DIS&start=0&limit=20&f.DTIS.FLOW_ID:eq=" + tt + "_F&f.DTIS.STEP_ID:eq=" + step;
	}

	@Test
	@SuppressWarnings("unchecked")
	void workbenchListsMyTasks() throws Exception {
		String page = client.get("dataWriteSub.do?f=*.DIS0201&ssId=DIS&flowId=" + TT + "_F&stepId=S1");
		// The page embeds the template and the step's action A1 as script text, so substring
		// checks are enough.
		assertTrue(page.contains("'TEMPLATE_ID': 'I9A_W'") && page.contains("actionId: 'A1', actionName: '提交'"), page);
		Map<String, Object> tasks = map(client.get(tasks(TT, "S1")));
		// Only one of TT's two S1 status rows is counted, the one at INST.
		assertEquals(1, tasks.get("dataWriteSubCount"));
		Map<String, Object> task = ((List<Map<String, Object>>) tasks.get("dataWriteSubList")).get(0);
		assertEquals(List.of(TPL, TT, INST, "总行", DATE, "BF_I9A_W"), List.of(task.get("reportId"), task.get("ttId"),
				task.get("instId"), task.get("instName"), task.get("dataDate"), task.get("bfTableName")));
		assertEquals(1, map(client.get("getTemplateByFlowIdAndStepId.ajax?f=*.DIS0201&ssId=DIS&start=0&limit=20&f.DTIS.FLOW_ID:eq="
				+ TT + "_F&f.DTIS.STEP_ID:eq=S1")).get("total"));
		assertEquals(List.of(Map.of("STEP_INST_ID", INST, "instName", "[100]总行")), list(client.get(
				"getTaskInstanceInstId.ajax?f=*.DIS0201&ssId=DIS&flowId=" + TT + "_F&stepId=S1&ttId=" + TT)));
	}

	@Test
	void unpagedListTakesTheDataDateAsAValue() throws Exception {
		String tasks = "getTemplateAndTaskList.ajax?f=*.DIS0201&ssId=I21NP&start=0&limit=20&ttId=" + TT + "&f.DTIS.INST_ID:eq=" + INST
				+ "&f.DTIS.DATA_DATE:eq=";
		// Under subsystem I21NP, filtering on institution and DATA_DATE alone finds TT's single
		// row.
		assertEquals(1, ((List<?>) map(client.get(tasks + DATE)).get("dataWriteSubList")).size());
		// A date with an encoded quote appended matches nothing and still returns an empty list
		// rather than an error, so the value is compared as data.
		assertEquals(List.of(), map(client.get(tasks + "2024-01-31%27")).get("dataWriteSubList"));
	}

	@Test
	void userWithoutTemplateAuthoritySeesNone() throws Exception {
		// Client acting as NOBODY, whose institution authority row alone does not give access to
		// the template.
		DisClient nobody = new DisClient(NOBODY);
		assertTrue(nobody.get("dataWriteSub.do?f=*.DIS0201&ssId=DIS&flowId=" + TT + "_F&stepId=S1")
				.contains("ttDataList: [],"));
		assertEquals(0, map(nobody.get(tasks(TT, "S1"))).get("dataWriteSubCount"));
		assertEquals(List.of(), list(nobody.get("getTaskInstanceInstId.ajax?f=*.DIS0201&ssId=DIS&flowId=" + TT + "_F&stepId=S1&ttId=" + TT)));
	}

	@Test
	void finishedTaskOfAnotherStepIsListedOnlyAmongReturnedTasks() throws Exception {
		// TT2 sits at S2 with a finished instance, so neither its S1 nor its S2 list counts it;
		// only the S1 list with backFlag=Y does.
		assertEquals(0, map(client.get(tasks(TT2, "S1"))).get("dataWriteSubCount"));
		assertEquals(0, map(client.get(tasks(TT2, "S2"))).get("dataWriteSubCount"));
		assertEquals(1, map(client.get(tasks(TT2, "S1") + "&backFlag=Y")).get("dataWriteSubCount"));
	}

	@Test
	void previousPeriodListsOnlyTasksOfTheLastMonthEnd() throws Exception {
		// queryData=Y limits the list to the previous period: TT3, redated to the last month end,
		// is found, and TT, still on DATE, is not.
		String query = "getTemplateByFlowIdAndStepId.ajax?f=*.DIS0201&ssId=DIS&start=0&limit=20&queryData=Y&f.DTIS.FLOW_ID:eq=";
		assertEquals(1, map(client.get(query + TT3 + "_F")).get("total"));
		assertEquals(0, map(client.get(query + TT + "_F")).get("total"));
	}
}
