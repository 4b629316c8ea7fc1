/*
 * Drives the review, lock and return pages for one task of template I11R_T, which has two source
 * rows, R1 and R2. Before each test the task's status row is put back at step S2 with the
 * submitted status. This is needed because the return test moves it to S1, and the tests may run
 * in any order. locks() reads the lock state straight from the source table's DIS_EDIT_LOCK
 * column.
 */
package jes.ioc.web.c.dis;

import static jes.DisClient.p;
import static jes.DisClient.query;
import static jes.DisClient.sql;
import static jes.DisFixture.DATE;
import static jes.DisFixture.INST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jes.DisClient;
import jes.DisFixture;

/** Review and lock reported data, return it to a lower level, and open the data-check page. */
class DataReviewIT {
	private static final String T = "I11R_T", TT = "I11R_TT", FLOW = TT + "_F";
	private final DisClient client = new DisClient();

	@BeforeAll
	static void task() throws Exception {
		DisFixture.template(T, false);
		DisFixture.row("T_" + T, "R1", "张三", "100.00", "CNY");
		DisFixture.row("T_" + T, "R2", "李四", "200.00", "USD");
		DisFixture.task(TT, T);
		// Step S2's config hides two task-grid items, which the return page is expected to echo as
		// hideItems.
		sql("UPDATE vine_step SET CONFIG='{\"taskGrid\":{\"hidden\":[\"AreaGrade\",\"InnerCode\"]}}' WHERE FLOW_ID=? AND STEP_ID='S2'", p(FLOW));
	}

	@BeforeEach
	void submitted() throws Exception {
		sql("UPDATE dis_task_inst_status SET STEP_ID='S2', STATUS='已提交' WHERE TT_ID=?", p(TT));
	}

	@Test
	void reviewPageListsTheStepActionsAndLocksByReportAndByRecord() throws Exception {
		String page = client.get("dataReview.do?f=*.DIS0203&ssId=DIS&flowId=" + FLOW + "&stepId=S2");
		assertTrue(page.contains("funButton: false, lookUpAble: true, unlock: false"), page);
		assertTrue(page.contains("'TEMPLATE_ID': '" + T + "'"), page);
		assertTrue(page.contains("actionList: [{actionId: 'A2', actionName: '退回', flowId: '" + FLOW + "'"), page);

		// A report is identified by template, institution and data date; locking it sets the flag
		// on every row of that report.
		Map<String, String> report = Map.of("templateId", T, "instId", INST, "dataDate", DATE);
		assertEquals("加锁成功！！", client.postJson("lockedDataOfReport.ajax?f=*.DIS0203", List.of(report)));
		assertEquals("[[R1, Y], [R2, Y]]", locks());
		// Record-level calls take the template id plus each row's primary-key values, here
		// unlocking R2 only.
		assertEquals("解锁成功！！", client.postJson("unlockedData.ajax?f=*.DIS0203", Map.of("templateId", T,
				"pkRecords", List.of(Map.of("ACCT_NO", "R2", "DIS_DATA_DATE", DATE, "DIS_BANK_ID", INST)))));
		assertEquals("[[R1, Y], [R2, N]]", locks());
		// Unlocking the whole report and then relocking only R1 ends in the same Y/N pattern as
		// before.
		assertEquals("解锁成功！！", client.postJson("unlockedDataOfReport.ajax?f=*.DIS0203", List.of(report)));
		assertEquals("加锁成功！！", client.postJson("lockedData.ajax?f=*.DIS0203", Map.of("templateId", T,
				"pkRecords", List.of(Map.of("ACCT_NO", "R1", "DIS_DATA_DATE", DATE, "DIS_BANK_ID", INST)))));
		assertEquals("[[R1, Y], [R2, N]]", locks());
		// Adding a second report at a different data date to the same batch turns the reply into
		// the failure message.
		assertEquals("加锁失败！", client.postJson("lockedDataOfReport.ajax?f=*.DIS0203",
				List.of(report, Map.of("templateId", T, "instId", INST, "dataDate", "2024-02-29"))));
	}

	@Test
	void backPagesOfferTheReturnActionThatSendsTheTaskDown() throws Exception {
		String page = client.get("dataBack.do?f=*.DIS0204&ssId=DIS&flowId=" + FLOW + "&stepId=S2&ifHide=hidden");
		assertTrue(page.contains("unlock: true,\n\tifHide: true"), page);
		assertTrue(page.contains("hideItems: ['AreaGrade','InnerCode']"), page);
		assertTrue(page.contains("actionList: [{actionId: 'A2'"), page);

		String byOne = client.get("dataBackByOne.do?f=*.DIS0204&ssId=DIS&flowId=" + FLOW + "&stepId=S2");
		assertTrue(byOne.contains("actionId: 'A2'"), byOne);
		assertTrue(byOne.contains("backFlag: 'Y'"), byOne);
		assertTrue(byOne.contains("'TEMPLATE_ID': '" + T + "'"), byOne);
		// (?s) lets .* cross the page's newlines; the pattern needs both status labels inside one
		// bracketed list, in this order, with no ']' between them.
		assertTrue(byOne.matches("(?s).*flowStatusQueryList: \\[[^]]*\"已退回\"[^]]*\"逐条打回\"\\].*"), byOne);

		// Action A2 on the S2 task sends it back; the status table then shows it at S1 with the
		// returned status.
		assertEquals("操作成功", client.postJson("processSwitch.ajax?f=*.DIS0201", List.of(Map.of("actionId", "A2", "ssId", "DIS",
				"flowId", FLOW, "stepId", "S2", "reportId", T, "dataDate", DATE, "instId", INST, "ttId", TT))));
		assertEquals("[[S1, 已退回]]", query("SELECT STEP_ID, STATUS FROM dis_task_inst_status WHERE TT_ID=?", TT).toString());
	}

	@Test
	void dataCheckPageRenders() throws Exception {
		assertTrue(client.get("dataCheck.do?f=*.DIS0202").contains("var page = {};"));
	}

	/**
	 * Rows as [[acct, lock], ...] in account order, compared by the tests as strings.
	 */
	private static String locks() throws Exception {
		return query("SELECT ACCT_NO, DIS_EDIT_LOCK FROM T_" + T + " ORDER BY ACCT_NO").toString();
	}
}
