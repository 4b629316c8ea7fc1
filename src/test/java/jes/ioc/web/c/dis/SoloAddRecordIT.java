/*
 * Exercises single-table entry for template I10D_S1 in one test whose steps build on each other.
 * It reshapes the table so ACCT_NO alone is the key and seeds rows A1 and A2. It then searches,
 * adds A9, is refused on a duplicate, edits, exports and deletes A9. The final query expects only
 * A1 and A2 to remain, so the delete must undo the add and the steps must keep their order.
 */
package jes.ioc.web.c.dis;

import static jes.DisClient.map;
import static jes.DisClient.p;
import static jes.DisClient.query;
import static jes.DisClient.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import jes.DisClient;
import jes.DisFixture;

/** Single-table entry: one template's table kept directly, without tasks, dates or institutions. */
class SoloAddRecordIT {
	/**
	 * Shared by the page, search and export calls. The save, update and delete calls pass their
	 * own parameters instead.
	 */
	private static final String SOLO = "f=*.1111&ssId=DIS&templateId=I10D_S1";
	private final DisClient client = new DisClient();

	@Test
	@SuppressWarnings("unchecked")
	void keepRowsOfOneTable() throws Exception {
		DisFixture.template("I10D_S1", false);
		// Drops the fixture's primary key, makes the date and bank columns nullable and keys the
		// table on ACCT_NO alone. The page check below expects businessKey to be exactly
		// ['ACCT_NO'].
		sql("ALTER TABLE T_I10D_S1 DROP PRIMARY KEY, MODIFY DIS_DATA_DATE VARCHAR(10) NULL, MODIFY DIS_BANK_ID VARCHAR(20) NULL, "
				+ "ADD PRIMARY KEY (ACCT_NO)", p());
		DisFixture.row("T_I10D_S1", "A1", "甲", "1", "CNY");
		DisFixture.row("T_I10D_S1", "A2", "乙", "2", "USD");

		String page = client.get("soloAddRecord.do?" + SOLO);
		assertTrue(page.contains("storeFiledList: ['ACCT_NO', 'CUST_NAME', 'AMT', 'CCY']") && page.contains("businessKey: ['ACCT_NO']"), page);
		// Searching CUST_NAME for 乙 gives a count of 1 and row A2.
		Map<String, Object> rows = map(client.get("selectSoloColumnData.ajax?" + SOLO + "&start=0&limit=20&colId=CUST_NAME&colValue=乙"));
		assertEquals(1, rows.get("commonColumnListC"));
		assertEquals("A2", ((List<Map<String, Object>>) rows.get("commonColumnList")).get(0).get("ACCT_NO"));
		assertTrue(client.get("getSoloInsertPage.ajax?" + SOLO).contains("saveUpdateUrl: 'saveSoloDataWrite.ajax?f=*.1111&ssId=DIS'"));

		String[] a9 = { "templateId", "I10D_S1", "ACCT_NO", "A9", "CUST_NAME", "新户", "AMT", "5", "CCY", "CNY" };
		assertEquals("新增业务数据成功！", map(client.post("saveSoloDataWrite.ajax?f=*.1111&ssId=DIS", a9)).get("msg"));
		// The second save of A9 hits the ACCT_NO key and is refused with a message asking for a
		// new key.
		assertEquals("该数据已经存在，请修改主键", map(client.post("saveSoloDataWrite.ajax?f=*.1111&ssId=DIS", a9)).get("msg"));
		// Key map reused by the edit page and both deletes. The key travels as a nested pkObject
		// inside a JSON body.
		Map<String, Object> pk = Map.of("templateId", "I10D_S1", "ssId", "DIS", "pkObject", Map.of("ACCT_NO", "A9"));
		assertTrue(client.postJson("getSoloUpdatePage.do?f=*.1111", pk).contains("'CUST_NAME': '新户'"));
		assertEquals("修改业务数据成功！", map(client.post("updateSoloDataWrite.ajax?f=*.1111", "templateId", "I10D_S1", "ACCT_NO", "A9",
				"CUST_NAME", "改名", "AMT", "6.5", "CCY", "USD")).get("msg"));
		assertEquals(List.of(List.of("改名", "USD")), query("SELECT CUST_NAME, CCY FROM T_I10D_S1 WHERE ACCT_NO='A9'"));

		// Every cell is appended with '|' so one substring check can find the edited row. CCY
		// comes out as [USD]美元 rather than the raw USD.
		Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(client.download("exportSoloReport.do?" + SOLO))).getSheetAt(0);
		StringBuilder cells = new StringBuilder();
		for (Row row : sheet) {
			row.forEach(c -> cells.append(c.toString()).append('|'));
		}
		assertTrue(cells.toString().contains("A9|改名|6.5|[USD]美元|"), cells.toString());

		assertEquals("删除业务数据成功！", client.postJson("deleteSoloColumnData.ajax?f=*.1111", pk));
		// Deleting the same key again finds nothing and reports failure.
		assertEquals("删除业务数据失败！", client.postJson("deleteSoloColumnData.ajax?f=*.1111", pk));
		assertEquals(List.of(List.of("A1"), List.of("A2")), query("SELECT ACCT_NO FROM T_I10D_S1 ORDER BY ACCT_NO"));
	}
}
