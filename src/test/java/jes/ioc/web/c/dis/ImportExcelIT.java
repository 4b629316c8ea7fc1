/*
 * Posts .xls or .zip files to importReport.do in add, update and replace modes and checks the rows
 * of the buffer table and the import's online log. The import keeps running after the upload
 * returns: the answer's msg is a thread id, and importFile polls jes_online_log for it until the
 * last step's message appears. xls builds files in the export's layout, and ExportExcelIT reuses
 * both helpers. The tests cover periods, edit locks, required cells, an empty upload and sub-list
 * rows.
 */
package jes.ioc.web.c.dis;

import static jes.DisClient.map;
import static jes.DisClient.p;
import static jes.DisClient.sql;
import static jes.DisFixture.DATE;
import static jes.DisFixture.INST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

import jes.DisClient;
import jes.DisFixture;

/** Job 9 of issue 9: import an Excel file into the grid in add, update and replace modes. */
class ImportExcelIT {
	private final DisClient client = new DisClient();

	/** An .xls in the layout the export writes: column ids, captions, then one row per record. */
	static byte[] xls(String[]... rows) throws Exception {
		try (HSSFWorkbook book = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = book.createSheet("data");
			// Two header rows are prepended, ids at index 0 and captions at index 1, so records
			// start at row index 2 as in an export.
			String[][] all = new String[rows.length + 2][];
			all[0] = new String[] { "ACCT_NO", "CUST_NAME", "AMT", "CCY" };
			all[1] = new String[] { "账号", "客户名称", "金额", "币种" };
			// Copies the row array references into slots 2 onward; slots 0 and 1 already hold the
			// headers.
			System.arraycopy(rows, 0, all, 2, rows.length);
			for (int i = 0; i < all.length; i++) {
				Row row = sheet.createRow(i);
				for (int j = 0; j < all[i].length; j++) {
					// A null cell is never created, which leaves a blank that the import reads as
					// empty.
					if (all[i][j] != null) {
						row.createCell(j).setCellValue(all[i][j]);
					}
				}
			}
			book.write(out);
			return out.toByteArray();
		}
	}

	/** Uploads the file (named .zip when it is one) and waits until the import drops its temp table, its last step; returns its online log. */
	static String importFile(DisClient client, String templateId, String opType, String dataCheck, byte[] file) throws Exception {
		// A zip begins with the byte P, so the file name tells the server which kind it gets.
		// file[0] is read, so callers pass non-empty data; the empty-file test uploads directly.
		Map<String, Object> answer = map(client.upload("importReport.do?f=*.DIS0201", "file", file[0] == 'P' ? "data.zip" : "data.xls", file, "ssId", "DIS",
				"templateId", templateId, "bankId", INST, "dataDate", DATE, "opType", opType, "dataCheck", dataCheck));
		// Fails with the whole answer as its message if the upload itself is rejected.
		assertEquals(true, answer.get("success"), String.valueOf(answer));
		String log = "";
		// Polls every 100 ms for at most 300 rounds, about 30 s. If the final message never
		// appears, the log gathered so far is returned and the caller's assertions fail on it.
		for (int i = 0; i < 300 && !log.contains("删除了临时存储空间"); i++) {
			Thread.sleep(100);
			// The answer's msg is the import thread's id; messages are read in LOG_ID order.
			log = DisClient.query("SELECT MESSAGE FROM jes_online_log WHERE THREAD_ID=? ORDER BY LOG_ID", answer.get("msg")).toString();
		}
		return log;
	}

	private static String rows(String table) throws Exception {
		// Only rows of DATE are listed, so the rows of the 2023 period stay out of the expected
		// strings.
		return DisClient.query("SELECT ACCT_NO, CUST_NAME, DIS_OPERATE_FLAG, DIS_DATA_FROM FROM " + table + " WHERE DIS_DATA_DATE=? ORDER BY ACCT_NO", DATE).toString();
	}

	@Test
	void importsInAddUpdateAndReplaceModes() throws Exception {
		DisFixture.template("I9B_IMP", true);
		String table = "BF_I9B_IMP";
		DisFixture.row(table, "E1", "抽取", "1", "CNY");
		// the same key in another period does not keep a row out of this one
		sql("INSERT INTO " + table + " (ACCT_NO, DIS_DATA_DATE, DIS_BANK_ID) VALUES ('A2', '2023-12-31', ?)", p(INST));
		// Add mode: A1 and A2 are new, but E1 already exists and is skipped, giving 2 added. A1's
		// 10.5 is stored as 10.50 and its [CNY]人民币 cell as CNY.
		String log = importFile(client, "I9B_IMP", "add", "Y",
				xls(new String[] { "A1", "甲", "10.5", "[CNY]人民币" }, new String[] { "A2", "乙", "2", "USD" }, new String[] { "E1", "重复", "3", "CNY" }));
		assertTrue(log.contains("新增了2条数据") && log.contains("导入完毕"), log);
		assertEquals("[[A1, 甲, A, USER], [A2, 乙, A, USER], [E1, 抽取, null, ETL]]", rows(table));
		assertEquals("[[10.50, CNY]]", DisClient.query("SELECT AMT, CCY FROM " + table + " WHERE ACCT_NO='A1'").toString());

		// a locked row keeps its values
		sql("UPDATE " + table + " SET DIS_EDIT_LOCK='Y' WHERE ACCT_NO='A2'", p());
		// Update mode touches existing keys only. N1 is ignored and the locked A2 keeps 乙, so two
		// rows change (A1 and E1). E1 is flagged E while A1 keeps A.
		log = importFile(client, "I9B_IMP", "update", "N", xls(new String[] { "A1", "甲改", "1", "CNY" }, new String[] { "E1", "抽取改", "1", "CNY" },
				new String[] { "N1", "新", "1", "CNY" }, new String[] { "A2", "乙改", "2", "USD" }));
		assertTrue(log.contains("修改了2条数据") && log.contains("导入完毕"), log);
		assertEquals("[[A1, 甲改, A, USER], [A2, 乙, A, USER], [E1, 抽取改, E, ETL]]", rows(table));

		// Replace mode: E1 is missing from the file, so it is flagged D instead of removed and
		// counted as the one deletion. The locked A2 stays and N1 is added.
		log = importFile(client, "I9B_IMP", "replace", "N", xls(new String[] { "A1", "甲", "1", "CNY" }, new String[] { "N1", "新", "1", "CNY" }));
		assertTrue(log.contains("删除了1条数据") && log.contains("导入完毕"), log);
		// the source row missing from the file stays flagged deleted, the locked one stays as it was
		assertEquals("[[A1, 甲, A, USER], [A2, 乙, A, USER], [E1, 抽取改, D, ETL], [N1, 新, A, USER]]", rows(table));
		sql("UPDATE " + table + " SET DIS_EDIT_LOCK=NULL WHERE ACCT_NO='A2'", p());
		importFile(client, "I9B_IMP", "replace", "N", xls(new String[] { "A1", "甲", "1", "CNY" }));
		// now the manual rows missing from the file go
		assertEquals("[[A1, 甲, A, USER], [E1, 抽取改, D, ETL]]", rows(table));
		// The temp table name is cut from the first replace's log, the bracketed word after the
		// temp-storage message, and that table must no longer exist.
		String temp = log.replaceAll("(?s).*临时存储空间：\\[(\\w+)\\].*", "$1");
		assertEquals(List.of(), DisClient.query("SHOW TABLES LIKE ?", temp), temp);
	}

	@Test
	void emptyFileOrRequiredCellIsReportedAndNothingChanges() throws Exception {
		DisFixture.template("I9B_IMP_CHK", true);
		String table = "BF_I9B_IMP_CHK";
		DisFixture.row(table, "E1", "抽取", "1", "CNY");
		// The second record lacks the required account. Row 4 counts from 1 after the two header
		// rows, and the whole import fails, so the table keeps only E1.
		String log = importFile(client, "I9B_IMP_CHK", "replace", "Y",
				xls(new String[] { "A1", "甲", "1", "CNY" }, new String[] { null, "无账号", "2", "CNY" }));
		assertTrue(log.contains("第【4】行【账号[ACCT_NO]】列，值【】，不能为空") && log.contains("导入失败"), log);
		assertEquals("[[E1, 抽取, null, ETL]]", rows(table));
		// A zero-length upload is refused in the upload answer itself, with the text in msg.
		assertEquals("无法解析导入文件!", map(client.upload("importReport.do?f=*.DIS0201", "file", "empty.xls",
				new byte[0], "ssId", "DIS", "templateId", "I9B_IMP_CHK", "bankId", INST, "dataDate", DATE, "opType", "add", "dataCheck", "Y")).get("msg"));
	}

	@Test
	void subListRowsOfTheImportedRecordsAloneAreReplaced() throws Exception {
		// Main template I22_M with sub-list I22_S, linked through SUB and SUBLIST_KEY.
		DisFixture.sublist("I22_M", "I22_S");
		DisFixture.row("BF_I22_M", "A1", "甲", "1", "CNY");
		DisFixture.row("T_I22_S", "S1", "明细", "1", "CNY");
		// a record of another period with its own sub-list row
		sql("INSERT INTO BF_I22_M (ACCT_NO, SUB, DIS_DATA_DATE, DIS_BANK_ID) VALUES ('A9', 'K9', '2023-12-31', ?)", p(INST),
				"INSERT INTO T_I22_S (ACCT_NO, SUBLIST_KEY) VALUES ('S9', 'K9')", p(),
				"UPDATE BF_I22_M SET SUB='K1' WHERE ACCT_NO='A1'", p(), "UPDATE T_I22_S SET SUBLIST_KEY='K1' WHERE ACCT_NO='S1'", p());
		// The round trip starts from an export, so the SUB sheet holds S1 at row index 2.
		byte[] file = client.download("exportReport.do?f=*.DIS0201&templateId=I22_M&bankId=" + INST + "&dataDate=" + DATE + "&ssId=DIS");
		try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(file)); ByteArrayOutputStream edited = new ByteArrayOutputStream()) {
			book.getSheet("SUB").getRow(2).getCell(1).setCellValue("明细改");
			book.write(edited);
			String log = importFile(client, "I22_M", "update", "Y", edited.toByteArray());
			assertTrue(log.contains("导入完毕"), log);
		}
		// S1 is rewritten with its key kept, while S9, the sub row of a record of another period,
		// is left as it was.
		assertEquals("[[S1, 明细改, K1], [S9, null, K9]]",
				DisClient.query("SELECT ACCT_NO, CUST_NAME, SUBLIST_KEY FROM T_I22_S ORDER BY ACCT_NO").toString());
	}
}
