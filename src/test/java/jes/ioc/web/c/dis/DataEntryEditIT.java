/*
 * Edits buffered rows through the update form and through the grid's inline save, then reads the
 * rows back to check values and operate flags. The fixture seeds rows with different flags (E3
 * deleted, E4 user-added) and a verified task, plus a second template moved into subsystem I9A,
 * whose config turns on data history. pk builds the three-part key the endpoints expect, and row
 * reads one record back through the filtered grid query.
 */
package jes.ioc.web.c.dis;

import static jes.DisClient.map;
import static jes.DisClient.p;
import static jes.DisClient.query;
import static jes.DisClient.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jes.DisClient;
import jes.DisFixture;

/** Job 6: edit a row through the form and inline in the grid. */
class DataEntryEditIT {
	private static final String TPL = "I9A_E", TT = "I9A_TE", HIS = "I9A_EH";
	private final DisClient client = new DisClient();

	@BeforeAll
	static void fixture() throws Exception {
		DisFixture.template(TPL, true);
		DisFixture.task(TT, TPL);
		DisFixture.row("BF_" + TPL, "E1", "张三", "10.5", "CNY");
		DisFixture.row("BF_" + TPL, "E2", "李四", "20", "USD");
		DisFixture.row("BF_" + TPL, "E3", "删过", "3", "CNY");
		DisFixture.row("BF_" + TPL, "E4", "补录", "4", "CNY");
		// A PASS task lets the test check that an edit does not add it to the pending-write count.
		sql("UPDATE dis_task_inst_status SET VERIFY_STATUS='PASS' WHERE TT_ID=?", p(TT),
				"UPDATE BF_" + TPL + " SET DIS_OPERATE_FLAG='D' WHERE ACCT_NO='E3'", p(),
				"UPDATE BF_" + TPL + " SET DIS_OPERATE_FLAG='A', DIS_DATA_FROM='USER' WHERE ACCT_NO='E4'", p());
		// a template of its own subsystem I9A, which keeps the history of edits
		DisFixture.template(HIS, true);
		DisFixture.row("BF_" + HIS, "H1", "旧名", "1", "CNY");
		// REPLACE keeps the config inserts repeatable; old history rows for the template are
		// cleared so the query at the end sees only this run.
		sql("UPDATE dis_template_info SET SS_ID='I9A' WHERE TEMPLATE_ID=?", p(HIS),
				"REPLACE INTO jes_ss_config (SS_ID, ITEM_ID, ITEM_VALUE) VALUES ('I9A', 'UPDATE_DATA_PLUGIN_WITH_DATA', 'Y'), "
						+ "('I9A', 'I9A_SAVE_DATA_HISTORY', 'Y')", p(),
				"DELETE FROM jes_data_history WHERE TEMPLATE_ID=?", p(HIS));
	}

	/**
	 * Key of a buffer row: account, date 2024-01-31 and bank 100.
	 */
	private static Map<String, Object> pk(String acct) {
		return Map.of("ACCT_NO", acct, "DIS_DATA_DATE", "2024-01-31", "DIS_BANK_ID", "100");
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> row(String acct) throws Exception {
		return ((List<Map<String, Object>>) map(client.get("selectColumnData.ajax?f=*.DIS0201&ssId=DIS&start=0&limit=5&templateId=" + TPL
				+ "&bankId=100&dataDate=2024-01-31&colId=ACCT_NO&colValue=" + acct)).get("commonColumnList")).get(0);
	}

	@Test
	void formAndGridEditTheRow() throws Exception {
		// The update page is opened by posting the key as a JSON pkObject; the form is prefilled
		// with the stored values.
		String form = client.postJson("getUpdatePage.do?f=*.DIS0201&ssId=DIS", Map.of("templateId", TPL, "pkObject", pk("E1")));
		assertTrue(form.contains("title: '业务数据修改'") && form.contains("dataKey: 'E1,2024-01-31,100'")
				&& form.contains("saveUpdateUrl: 'updateDataWrite.ajax?f=*.DIS0201&ssId=DIS'"), form);
		assertTrue(form.contains("name:'CUST_NAME', columnId:'CUST_NAME', fieldLabel:'客户名称', value:'张三'"), form);

		Map<String, Object> saved = map(client.post("updateDataWrite.ajax?f=*.DIS0201&ssId=DIS", "templateId", TPL, "dataDate", "2024-01-31",
				"instId", "100", "ACCT_NO", "E1", "CUST_NAME", "张三改", "AMT", "99", "CCY", "USD"));
		assertEquals(List.of(true, "修改业务数据成功！", Map.of("dataKey", "E1,2024-01-31,100")),
				List.of(saved.get("success"), saved.get("msg"), saved.get("result")));
		Map<String, Object> row = row("E1");
		// After the edit the row keeps PASS, is flagged E, and records the editing user.
		assertEquals(List.of("张三改", 99.0, "USD", "admin", "E", "PASS"), Arrays.asList(row.get("CUST_NAME"), row.get("AMT"), row.get("CCY"),
				row.get("DIS_USER"), row.get("DIS_OPERATE_FLAG"), row.get("DIS_VERIFY_STATUS")));
		// The filter picks this task's flow at PASS, and the edit leaves its pending-write count
		// at 0.
		assertEquals(0, map(client.get("getTemplateAndTaskList.ajax?f=*.DIS0201&ssId=DIS&start=0&limit=5&f.DTIS.FLOW_ID:eq=" + TT
				+ "_F&f.DTIS.VERIFY_STATUS:eq=PASS")).get("dataWriteSubCount"));

		Map<String, Object> grid = new HashMap<>(pk("E2"));
		// The grid sends display columns (user and bank names) along with the data; the save still
		// succeeds with them in the map.
		grid.putAll(Map.of("CUST_NAME", "李四改", "AMT", "7", "CCY", "CNY", "DIS_USER_NAME", "管理员", "DIS_BANK_NAME", "总行"));
		assertEquals("修改业务数据成功！", client.postJson("saveUpdateDataWriteForGrid.ajax?f=*.DIS0201", Map.of("templateId", TPL, "updateValue", grid)));
		row = row("E2");
		assertEquals(List.of("李四改", 7.0, "E"), Arrays.asList(row.get("CUST_NAME"), row.get("AMT"), row.get("DIS_OPERATE_FLAG")));
	}

	@Test
	void editMarksExtractedRowsEditedAndKeepsTheFlagOfEnteredRows() throws Exception {
		// E3 starts flagged D and E4 flagged A.
		for (String acct : List.of("E3", "E4")) {
			Map<String, Object> grid = new HashMap<>(pk(acct));
			grid.put("CUST_NAME", "改" + acct);
			assertEquals("修改业务数据成功！", client.postJson("saveUpdateDataWriteForGrid.ajax?f=*.DIS0201", Map.of("templateId", TPL, "updateValue", grid)));
		}
		// An edit turns the deleted E3 into E, but the user-added E4 keeps A.
		assertEquals(List.of("E", "A"), List.of(row("E3").get("DIS_OPERATE_FLAG"), row("E4").get("DIS_OPERATE_FLAG")));
	}

	@Test
	void gridEditOfAMissingRowFails() throws Exception {
		// No row has key NONE, so the grid save reports failure instead of inserting one.
		assertEquals("修改业务数据失败！", client.postJson("saveUpdateDataWriteForGrid.ajax?f=*.DIS0201",
				Map.of("templateId", TPL, "updateValue", new HashMap<>(Map.of("ACCT_NO", "NONE", "DIS_DATA_DATE", "2024-01-31", "DIS_BANK_ID", "100")))));
	}

	@Test
	void editKeepsTheHistoryOfChangedFieldsWhenTheSubsystemAsks() throws Exception {
		// The ssId=I9A request uses the history-keeping subsystem.
		assertEquals(true, map(client.post("updateDataWrite.ajax?f=*.DIS0201&ssId=I9A", "templateId", HIS, "dataDate", "2024-01-31",
				"instId", "100", "ACCT_NO", "H1", "CUST_NAME", "新名", "AMT", "1.00", "CCY", "CNY")).get("success"));
		// Only the name changed, so one history row is written; it is keyed by account, date and
		// bank joined with # and labelled with the column's display name.
		assertEquals(List.of(List.of("H1#2024-01-31#100", "客户名称", "旧名", "新名")), query(
				"select OBJECT_KEY, FIELD_NAME, OLD_VALUE, NEW_VALUE from jes_data_history where TEMPLATE_ID=? order by HIS_ID", HIS));
	}
}
