/*
 * Checks the data-query pages of template I11Q_T: listing rows, reading one row, and exporting to
 * Excel. The fixture adds a BANK_NO column to the source table and registers it as the template's
 * bank column. It assigns Q1 and Q2 to the user's institution and Q3 to another, so the
 * temporary-table queries return only Q1 and Q2. It also builds a log table that holds every
 * source row under two versions, with AMT raised by one in the later version.
 */
package jes.ioc.web.c.dis;

import static jes.DisClient.accounts;
import static jes.DisClient.map;
import static jes.DisClient.p;
import static jes.DisClient.sql;
import static jes.DisFixture.DATE;
import static jes.DisFixture.INST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jes.DisClient;
import jes.DisFixture;

/** Query collected data of the user's institutions and export it to Excel. */
class DataQueryIT {
	/**
	 * SRC is the template's source table and LOG its data-log table, both named from the template
	 * id.
	 */
	private static final String T = "I11Q_T", SRC = "T_" + T, LOG = "DIS_LOG_" + T;
	private static final String Q = "f=*.DIS0301&ssId=DIS&templateId=" + T;
	private final DisClient client = new DisClient();

	@BeforeAll
	static void rows() throws Exception {
		DisFixture.template(T, false);
		DisFixture.row(SRC, "Q1", "张三", "100.00", "CNY");
		DisFixture.row(SRC, "Q2", "李四", "200.00", "USD");
		DisFixture.row(SRC, "Q3", "外行", "300.00", "CNY");
		// CREATE ... WHERE 1=0 copies the source columns without rows; the cross join with the
		// two-row version list then inserts each of the three rows twice, six rows in all.
		sql("ALTER TABLE " + SRC + " ADD BANK_NO VARCHAR(20)", p(), "UPDATE " + SRC + " SET BANK_NO=IF(ACCT_NO='Q3', 'I11Q_X', ?)", p(INST),
				"INSERT INTO dis_template_column (TEMPLATE_ID, COLUMN_ID, COLUMN_NAME, BUSINESS_KEY, BANK_COLUMN, DISPLAY_IN_CARD, "
						+ "DISPLAY_IN_LIST, NULLABLE, EDITABLE, VALUE_TYPE, MAX_LENGTH, MAX_DIGIT, VIEW_ORDER, ITEM_TYPE) "
						+ "VALUES (?, 'BANK_NO', '机构号', 'N', 'Y', 'Y', 'Y', 'Y', 'N', 'S', 20, 0, 5, 'textfield')", p(T),
				"DROP TABLE IF EXISTS " + LOG, p(), "CREATE TABLE " + LOG + " AS SELECT * FROM " + SRC + " WHERE 1=0", p(),
				"ALTER TABLE " + LOG + " ADD VERSION_TIME VARCHAR(30)", p(),
				"INSERT INTO " + LOG + " SELECT t.*, v.V FROM " + SRC + " t, (SELECT '20240201' V UNION SELECT '20240301') v", p(),
				"UPDATE " + LOG + " SET AMT=AMT+1 WHERE VERSION_TIME='20240301'", p());
	}

	@Test
	@SuppressWarnings("unchecked")
	void queryShowsTheRowsOfTheUsersInstitutions() throws Exception {
		assertTrue(client.get("dataQuery.do?" + Q).contains("'" + T + "'"));
		assertTrue(client.get("dataQuery.do?f=*.POALL0301&ssId=DIS").contains("'" + T + "'"));
		assertTrue(client.get("dataQuerys.do?" + Q + "&templateName=x").contains("'" + T + "'"));

		// Display info for the temporary table; an unknown tableType such as "tmp" yields an empty
		// JSON object.
		Map<String, Object> display = map(client.get("getDisplayInfo.ajax?" + Q + "&tableType=temporary"));
		assertEquals(List.of("ACCT_NO", "DIS_DATA_DATE", "DIS_BANK_ID"), display.get("pkNames"));
		assertTrue(((List<?>) display.get("storeFields")).containsAll(List.of("ACCT_NO", "BANK_NO", "DIS_EDIT_LOCK")), display.toString());
		assertEquals(20, ((List<Map<String, Object>>) display.get("columns")).get(0).get("width"));
		assertEquals("{}", client.get("getDisplayInfo.ajax?" + Q + "&tableType=tmp"));

		// Q3 belongs to another bank, so the count is 2 of the 3 rows.
		Map<String, Object> data = map(client.get("getQueryReportDatas.ajax?" + Q + "&tableType=temporary&start=0&limit=20"));
		assertEquals(2, data.get("count"));
		assertEquals(List.of("Q1", "Q2"), accounts(data.get("reportData")));
		// colId and colValue narrow the list to rows whose ACCT_NO is Q2.
		data = map(client.get("getQueryReportDatas.ajax?" + Q + "&tableType=temporary&start=0&limit=20&colId=ACCT_NO&colValue=Q2"));
		assertEquals(List.of("Q2"), accounts(data.get("reportData")));

		// The row is looked up by the full primary key that pkNames lists.
		String detail = client.postJson("getDetailInfo.ajax?" + Q + "&tableType=temporary",
				Map.of("ACCT_NO", "Q1", "DIS_DATA_DATE", DATE, "DIS_BANK_ID", INST));
		assertTrue(detail.contains("张三"), detail);
	}

	@Test
	@SuppressWarnings("unchecked")
	void logTableGivesTheLatestVersionOnly() throws Exception {
		// Log rows of the user's institution: Q1 and Q2 under both versions give 4.
		Map<String, Object> data = map(client.get("getQueryReportDatas.ajax?" + Q + "&tableType=logTable&start=0&limit=20"));
		assertEquals(4, data.get("count"));
		// VERSION_TIME_PK=ACCT_NO keeps the newest version per account, so AMT reads 100.00+1 and
		// 200.00+1.
		data = map(client.get("getQueryReportDatas.ajax?" + Q + "&tableType=logTable&start=0&limit=20&VERSION_TIME_PK=ACCT_NO"));
		assertEquals(List.of("Q1", "Q2"), accounts(data.get("reportData")));
		assertEquals("[101.0, 201.0]", ((List<Map<String, Object>>) data.get("reportData")).stream().map(r -> r.get("AMT")).toList().toString());
	}

	@Test
	void exportWritesTheChosenRowsToExcel() throws Exception {
		// The CCY=USD filter leaves only Q2 in the workbook.
		byte[] xls = client.download("export2Excel.do?" + Q + "&tableType=temporary&colId=CCY&colValue=USD");
		try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(xls))) {
			Sheet sheet = book.getSheetAt(0);
			StringBuilder all = new StringBuilder();
			// Cells are joined with '|' so the assertion can check that an account and its name
			// sit next to each other in one row.
			sheet.forEach(row -> row.forEach(cell -> all.append(cell.toString()).append('|')));
			assertTrue(all.toString().contains("Q2|李四|"), all.toString());
			assertFalse(all.toString().contains("Q1|"), all.toString());
		}
	}

	@Test
	void versionedExportsLeaveTheTemplateColumnsAsTheyWere() throws Exception {
		// Builds a table under the bare template id that carries LOG's VERSION_TIME column; the
		// check after the exports shows that VERSION_TIME did not enter the template's stored
		// fields.
		sql("DROP TABLE IF EXISTS " + T, p(), "CREATE TABLE " + T + " AS SELECT * FROM " + LOG, p());
		for (String table : List.of("logTable", "fileTable")) {
			assertTrue(client.download("export2Excel.do?" + Q + "&tableType=" + table).length > 0);
		}
		Map<String, Object> display = map(client.get("getDisplayInfo.ajax?" + Q + "&tableType=temporary"));
		assertFalse(((List<?>) display.get("storeFields")).contains("VERSION_TIME"), display.toString());
	}
}
