/*
 * Exercises two ways of moving rows into a template's buffer table from its source table: copying
 * rows the buffer lacks for a step, and returning chosen rows while sending a finished task back a
 * step. Each test seeds templates and rows through the fixture and raw SQL, opens the page
 * endpoint, lists candidates, posts the chosen keys as a JSON array, and then queries the buffer,
 * step statistics and task tables. Several calls repeat with a bank id holding an apostrophe, to
 * show that the value is kept as given in both filters and stored rows.
 */
package jes.ioc.web.c.dis;

import static jes.DisClient.map;
import static jes.DisClient.p;
import static jes.DisClient.query;
import static jes.DisClient.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import jes.DisClient;
import jes.DisFixture;

/** Rows copied from an earlier period, and rows returned item by item, both taken from the template's source table. */
class CopyAndReturnRowsIT {
	/**
	 * Shared query suffix: subsystem DIS, bank 100, date 2024-01-31; tests swap in other bank
	 * values with replace.
	 */
	private static final String AT = "&ssId=DIS&bankId=100&dataDate=2024-01-31";
	private final DisClient client = new DisClient();

	@Test
	void copyPicksSourceRowsTheBufferLacks() throws Exception {
		DisFixture.template("I10B_H1", true);
		DisFixture.task("I10B_TH1", "I10B_H1");
		DisFixture.row("T_I10B_H1", "A1", "甲", "1", "CNY");
		DisFixture.row("T_I10B_H1", "A2", "乙", "2", "USD");
		DisFixture.row("T_I10B_H1", "A3", "丙", "3", "CNY");
		DisFixture.row("BF_I10B_H1", "A3", "丙", "3", "CNY");
		// The target filter limits the source to the current bank, and stale step statistics are
		// cleared so the counts below start fresh.
		sql("UPDATE dis_template_info SET TARGET_FILTER=? WHERE TEMPLATE_ID='I10B_H1'", p("DIS_BANK_ID='${BANK_ID}'"),
				"DELETE FROM dis_step_statistics WHERE REPORT_ID='I10B_H1'", p());
		// The history list for 2023-12-31 offers only source rows absent from the buffer, so A3
		// never appears.
		String list = "getHistoryData.ajax?f=*.DIS0201&templateId=I10B_H1&queryDate=2023-12-31&start=0&limit=20" + AT;

		String page = client.get("getHistoryDataPage.do?f=*.DIS0201&templateId=I10B_H1&flowId=I10B_TH1_F&stepId=S1" + AT);
		assertTrue(page.contains("pkList: ['ACCT_NO', 'DIS_DATA_DATE', 'DIS_BANK_ID']") && page.contains("stepId: 'S1'"), page);
		// An empty colId means no column filter.
		assertEquals(List.of("A1", "A2"), client.accounts(list + "&colId=&colValue=", 2));
		assertEquals(List.of("A1"), client.accounts(list + "&colId=CUST_NAME&colValue=甲", 1));

		String insert = "insertHistoryData.ajax?f=*.DIS0201&templateId=I10B_H1&flowId=I10B_TH1_F&stepId=S1" + AT;
		// An empty selection is refused, with a message that starts with the failure prefix.
		assertTrue(((String) map(client.post(insert, "datas", "[]")).get("msg")).startsWith("获取失败："));
		assertEquals("获取历史数据成功！", map(client.post(insert, "datas", "[{\"ACCT_NO\":\"A1\"},{\"ACCT_NO\":\"A2\"}]")).get("msg"));
		// Copied rows come in as edited (E) and extracted (ETL), stamped with the request's step,
		// and with no verify status (ISNULL gives 1).
		assertEquals(List.of(List.of("A1", "E", "ETL", "S1", 1), List.of("A2", "E", "ETL", "S1", 1)), query("SELECT ACCT_NO, DIS_OPERATE_FLAG, "
				+ "DIS_DATA_FROM, DIS_STEP_ID, ISNULL(DIS_VERIFY_STATUS) FROM BF_I10B_H1 WHERE ACCT_NO<>'A3' ORDER BY ACCT_NO"));
		// S1 now counts the two copied rows, and S2 gets a zero row.
		assertEquals(List.of(List.of("S1", 2), List.of("S2", 0)),
				query("SELECT STEP_ID, DATA_COUNT FROM dis_step_statistics WHERE REPORT_ID='I10B_H1' ORDER BY STEP_ID"));
		// Once copied, the rows no longer show up as missing, so the list is empty.
		assertEquals(List.of(), client.accounts(list + "&colId=&colValue=", 0));
		// An apostrophe in the bank id matches no row instead of breaking the filter.
		assertEquals(List.of(), client.accounts(list.replace("bankId=100", "bankId=O'Brien") + "&colId=&colValue=", 0));
		assertEquals("获取历史数据成功！", map(client.post(insert.replace("bankId=100", "bankId=O'Brien").replace("stepId=S1", "stepId=S'1"),
				"datas", "[{\"ACCT_NO\":\"A1\"}]")).get("msg"));
		// Both the quoted bank and the quoted step are stored exactly as sent; the SQL literal
		// doubles the quote to match.
		assertEquals(List.of(List.of("A1", "S'1")), query("SELECT ACCT_NO, DIS_STEP_ID FROM BF_I10B_H1 WHERE DIS_BANK_ID='O''Brien'"));
	}

	@Test
	void returnItemByItemSendsTheTaskBackWithTheChosenRows() throws Exception {
		DisFixture.template("I10B_R1", true);
		DisFixture.task("I10B_TR1", "I10B_R1");
		DisFixture.row("T_I10B_R1", "A1", "甲", "1", "CNY");
		DisFixture.row("T_I10B_R1", "A2", "乙", "2", "USD");
		DisFixture.row("T_I10B_R1", "A3", "丙", "3", "CNY");
		// Puts the task at step S2, verified, with its workflow instance finished, the state from
		// which rows can be returned.
		sql("UPDATE dis_task_inst_status SET STEP_ID='S2', VERIFY_STATUS='PASS' WHERE TT_ID='I10B_TR1'", p(),
				"UPDATE vine_task_instance SET TASK_STATUS='finish' WHERE TASK_TEMPLATE_ID='I10B_TR1'", p());
		String task = "&templateId=I10B_R1&taskTemplateId=I10B_TR1&flowId=I10B_TR1_F&stepId=S2" + AT;

		String page = client.get("getDataBackPage.do?f=*.DIS0204&actionId=A2" + task);
		// Action A2 is echoed to the page with unlocking shown, along with the template's key
		// columns.
		assertTrue(page.contains("actionId: 'A2', showUnlock: true") && page.contains("businessKey: ['ACCT_NO', 'DIS_DATA_DATE', 'DIS_BANK_ID']"), page);
		assertEquals(List.of("A1", "A2", "A3"), client.accounts(
				"getHistoryDataBackPage.ajax?f=*.DIS0201&queryDate=2024-01-31&colId=&colValue=&start=0&limit=20" + task, 3));

		String back = "dataBackByOne.ajax?f=*.DIS0205" + task;
		// An action id that does not match the page's action is refused with the failure prefix.
		assertTrue(((String) map(client.post(back, "actionId", "A9", "datas", "[{\"ACCT_NO\":\"A1\"}]")).get("msg")).startsWith("数据退回失败："));
		assertEquals("数据退回成功！", map(client.post(back, "actionId", "A2", "datas", "[{\"ACCT_NO\":\"A1\"},{\"ACCT_NO\":\"A3\"}]")).get("msg"));
		// Only A1 and A3 are returned into the buffer, marked edited and with their verify status
		// cleared.
		assertEquals(List.of(List.of("A1", "E", 1), List.of("A3", "E", 1)),
				query("SELECT ACCT_NO, DIS_OPERATE_FLAG, ISNULL(DIS_VERIFY_STATUS) FROM BF_I10B_R1 ORDER BY ACCT_NO"));
		// The task moves back to S1 with the item-by-item return status and an empty, non-null
		// verify status.
		assertEquals(List.of(List.of("S1", "逐条打回", "")),
				query("SELECT STEP_ID, STATUS, VERIFY_STATUS FROM dis_task_inst_status WHERE TT_ID='I10B_TR1'"));
		// The workflow instance is reopened as sent.
		assertEquals(List.of(List.of("sent")), query("SELECT TASK_STATUS FROM vine_task_instance WHERE TASK_TEMPLATE_ID='I10B_TR1'"));
		// Returning under a quoted bank id works too, and A2 lands under that bank.
		assertEquals("数据退回成功！", map(client.post(back.replace("bankId=100", "bankId=O'Brien"), "actionId", "A2", "datas", "[{\"ACCT_NO\":\"A2\"}]")).get("msg"));
		assertEquals(List.of(List.of("A2")), query("SELECT ACCT_NO FROM BF_I10B_R1 WHERE DIS_BANK_ID='O''Brien'"));
	}

	@Test
	void returnListOfAnUnbufferedTemplateKeepsItsTargetFilter() throws Exception {
		// An unbuffered template, so the return list reads the source table directly.
		DisFixture.template("I10B_R2", false);
		sql("UPDATE dis_template_info SET TARGET_FILTER=? WHERE TEMPLATE_ID='I10B_R2'", p("CCY='CNY' and DIS_BANK_ID='${BANK_ID}'"));
		DisFixture.row("T_I10B_R2", "A1", "甲", "1", "CNY");
		DisFixture.row("T_I10B_R2", "A2", "乙", "2", "USD");

		// The filter keeps only CNY rows at the request's bank, so A2 (USD) is left out.
		assertEquals(List.of("A1"), client.accounts("getHistoryDataBackPage.ajax?f=*.DIS0201&templateId=I10B_R2"
				+ "&queryDate=2024-01-31&colId=&colValue=&start=0&limit=20" + AT, 1));
		// AT contains 100 only once, so the replace changes just the bank id, and no row matches
		// the quoted bank.
		assertEquals(List.of(), client.accounts("getHistoryDataBackPage.ajax?f=*.DIS0201&templateId=I10B_R2"
				+ "&queryDate=2024-01-31&colId=&colValue=&start=0&limit=20" + AT.replace("100", "O'Brien"), 0));
	}
}
