/*
 * Downloads exportReport.do output and opens it with POI to check the .xls layout: a hidden row of
 * column ids, a caption row, then data from row index 2, plus extra sheets. Several tests edit the
 * downloaded workbook, feed it to ImportExcelIT.importFile and then query the table to prove the
 * round trip. One test uploads a custom template layout before exporting. Another lowers the
 * per-file row limit so that the export becomes a zip of several workbooks.
 */
package jes.ioc.web.c.dis;

import static jes.DisClient.p;
import static jes.DisClient.sql;
import static jes.DisFixture.DATE;
import static jes.DisFixture.INST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

import jes.DisClient;
import jes.DisFixture;

/** Job 10 of issue 9: export the grid's rows to Excel in the layout the import reads back. */
class ExportExcelIT {
	private final DisClient client = new DisClient();

	/**
	 * Reads the first count cells of a row through Cell.toString, so numeric cells come back like
	 * 1.0. A missing cell is kept as null so positions stay aligned.
	 */
	private static List<String> cells(Row row, int count) {
		List<String> values = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			Cell cell = row.getCell(i);
			values.add(cell == null ? null : cell.toString());
		}
		return values;
	}

	@Test
	void exportKeepsTheGridFilter() throws Exception {
		// Rows go into the template's BF_ table, the one the export reads.
		DisFixture.template("I9B_EXP_F", true);
		DisFixture.row("BF_I9B_EXP_F", "E1", "甲", "1", "CNY");
		DisFixture.row("BF_I9B_EXP_F", "E2", "乙", "2", "USD");
		// The fs and vs pair applies the grid filter CCY equal to USD, so only E2 should be
		// written.
		byte[] file = client.download("exportReport.do?f=*.DIS0201&templateId=I9B_EXP_F&bankId=" + INST + "&dataDate=" + DATE
				+ "&ssId=DIS&fs=f.t.CCY:eq&vs=USD");
		try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(file))) {
			Sheet sheet = book.getSheet("BF_I9B_EXP_F");
			assertEquals(List.of("E2", "乙"), cells(sheet.getRow(2), 2));
			// getLastRowNum is zero-based: 2 means the id row, the caption row and one data row.
			assertEquals(2, sheet.getLastRowNum());
		}
	}

	@Test
	void exportsTheRowsAndTheImportReadsTheFileBack() throws Exception {
		DisFixture.template("I9B_EXP", true);
		String table = "BF_I9B_EXP";
		DisFixture.row(table, "E1", "甲", "1", "CNY");
		DisFixture.row(table, "E2", "乙", "2", "USD");
		DisFixture.row(table, "E3", "已删", "3", "CNY");
		// E3 is flagged D and O1 belongs to another bank. The export holds only E1 and E2 (last
		// row index 3), so rows of other banks and D-flagged rows are left out.
		sql("UPDATE " + table + " SET DIS_OPERATE_FLAG='D' WHERE ACCT_NO='E3'", p(),
				"INSERT INTO " + table + " (ACCT_NO, DIS_DATA_DATE, DIS_BANK_ID) VALUES ('O1', ?, 'OTHER')", p(DATE));
		byte[] file = client.download("exportReport.do?f=*.DIS0201&templateId=I9B_EXP&bankId=" + INST + "&dataDate=" + DATE + "&ssId=DIS");
		try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(file)); ByteArrayOutputStream edited = new ByteArrayOutputStream()) {
			Sheet sheet = book.getSheet(table);
			assertEquals(List.of("ACCT_NO", "CUST_NAME", "AMT", "CCY"), cells(sheet.getRow(0), 4));
			// The id row is written with zero height, hidden on screen but still read by the
			// import.
			assertTrue(sheet.getRow(0).getZeroHeight());
			assertEquals(List.of("账号", "客户名称", "金额", "币种"), cells(sheet.getRow(1), 4));
			assertEquals(List.of("E1", "甲"), cells(sheet.getRow(2), 2));
			assertEquals(List.of("E2", "乙"), cells(sheet.getRow(3), 2));
			assertEquals(3, sheet.getLastRowNum());
			assertTrue(book.getSheet("填报说明") != null);

			// Changes E1's name in the downloaded workbook before uploading it again in update
			// mode.
			sheet.getRow(2).getCell(1).setCellValue("甲改");
			book.write(edited);
			String log = ImportExcelIT.importFile(client, "I9B_EXP", "update", "Y", edited.toByteArray());
			// Both exported rows count as changed, the unedited E2 included.
			assertTrue(log.contains("修改了2条数据"), log);
		}
		// After the import E1 and E2 carry flag E, and E3 keeps its D flag and its old name.
		assertEquals("[[E1, 甲改, E], [E2, 乙, E], [E3, 已删, D]]", DisClient.query(
				"SELECT ACCT_NO, CUST_NAME, DIS_OPERATE_FLAG FROM " + table + " WHERE DIS_BANK_ID=? ORDER BY ACCT_NO", INST).toString());
	}

	@Test
	void excelTemplateLayoutRoundTrips() throws Exception {
		DisFixture.template("I9B_EXT", true);
		DisFixture.row("BF_I9B_EXT", "E1", "甲", "1", "CNY");
		byte[] tpl;
		// Builds a custom template: a form sheet with a title row and a caption row, and a
		// <define> sheet that maps columns to ids and marks where the data begin.
		try (HSSFWorkbook book = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet form = book.createSheet("填报");
			form.createRow(0).createCell(0).setCellValue("测试报表");
			form.createRow(1).createCell(0).setCellValue("账号");
			Sheet define = book.createSheet("<define>");
			// row 0: the column ids up to the end mark; row 1 empty; the mark in row 2: data start there
			String[] ids = { "ACCT_NO", "CUST_NAME", "AMT", "CCY", "**" };
			Row head = define.createRow(0);
			for (int i = 0; i < ids.length; i++) {
				head.createCell(i).setCellValue(ids[i]);
			}
			define.createRow(2).createCell(0).setCellValue("**");
			book.write(out);
			tpl = out.toByteArray();
		}
		// Stored under the key dis.importTemplate.<templateId>; the export then follows this
		// layout instead of its default one.
		sql("REPLACE INTO jes_file_expand (SS_ID, FILE_KEY, FILE_NAME, FILE_BLOB) VALUES ('DIS', 'dis.importTemplate.I9B_EXT', 'tpl.xls', ?)", p(tpl));
		byte[] file = client.download("exportReport.do?f=*.DIS0201&templateId=I9B_EXT&bankId=" + INST + "&dataDate=" + DATE + "&ssId=DIS");
		try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(file)); ByteArrayOutputStream edited = new ByteArrayOutputStream()) {
			Sheet sheet = book.getSheet("BF_I9B_EXT");
			assertEquals("账号", sheet.getRow(1).getCell(0).toString());
			// With this template AMT comes out numeric (1.0) and CCY as a [code]name dictionary
			// entry.
			assertEquals(List.of("E1", "甲", "1.0", "[CNY]人民币"), cells(sheet.getRow(2), 4));
			// the required column's fill
			assertEquals(12, sheet.getRow(2).getCell(0).getCellStyle().getFillForegroundColor());
			// the last column's dictionary, for its drop-down
			assertEquals("[USD]美元", book.getSheet("CCY").getRow(1).getCell(0).toString());
			// Picks another dictionary entry; the import stores only its code, USD.
			sheet.getRow(2).getCell(3).setCellValue("[USD]美元");
			book.write(edited);
			ImportExcelIT.importFile(client, "I9B_EXT", "update", "Y", edited.toByteArray());
		}
		assertEquals("[[E1, 甲, USD]]", DisClient.query("SELECT ACCT_NO, CUST_NAME, CCY FROM BF_I9B_EXT").toString());
	}

	@Test
	void exportPastTheFileRowLimitGivesEachFileItsSubListRowsAndTheImportReadsThemBack() throws Exception {
		// A main template with a sub-list template: the SUB column of BF_I22_E links a record to
		// the T_I22_ES rows whose SUBLIST_KEY matches.
		DisFixture.sublist("I22_E", "I22_ES");
		DisFixture.row("BF_I22_E", "E1", "甲", "1", "CNY");
		DisFixture.row("BF_I22_E", "E2", "乙", "2", "CNY");
		DisFixture.row("T_I22_ES", "S1", "甲明细", "1", "CNY");
		DisFixture.row("T_I22_ES", "S2", "乙明细", "2", "CNY");
		// Each record's SUB is its own account (E1, E2), and S1 and S2 get keys E1 and E2 by
		// replacing S with E. Moving the template to SS_ID I22X with SINGLE_FILE_EXPORT_NUM 1
		// splits the export after one record per file.
		sql("UPDATE BF_I22_E SET SUB=ACCT_NO", p(), "UPDATE T_I22_ES SET SUBLIST_KEY=REPLACE(ACCT_NO, 'S', 'E')", p(),
				"UPDATE dis_template_info SET SS_ID='I22X' WHERE TEMPLATE_ID='I22_E'", p(),
				"REPLACE INTO jes_ss_config (SS_ID, ITEM_ID, ITEM_VALUE) VALUES ('I22X', 'SINGLE_FILE_EXPORT_NUM', '1')", p());
		// Two records at one per file yield a zip of two workbooks.
		byte[] zip = client.download("exportReport.do?f=*.DIS0201&templateId=I22_E&bankId=" + INST + "&dataDate=" + DATE + "&ssId=I22X");
		List<String> subRows = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			while (in.getNextEntry() != null) {
				try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(in.readAllBytes()))) {
					Sheet sub = book.getSheet("SUB");
					// Each entry's SUB sheet must hold only its own record's sub row: last row
					// index 2, one data row.
					subRows.add(sub.getLastRowNum() + " " + cells(sub.getRow(2), 2));
				}
			}
		}
		assertEquals(List.of("2 [S1, 甲明细]", "2 [S2, 乙明细]"), subRows);
		// The whole zip is uploaded; importFile names it data.zip because it starts with the zip
		// signature byte P.
		ImportExcelIT.importFile(client, "I22_E", "update", "N", zip);
		// The sub rows keep their keys after the zip import.
		assertEquals("[[S1, E1], [S2, E2]]", DisClient.query("SELECT ACCT_NO, SUBLIST_KEY FROM T_I22_ES ORDER BY ACCT_NO").toString());
	}
}
