/*
 * Tests verification of rows in BF_ tables of two templates. The checks are a negative-amount
 * rule, a numeric column type and a template script. The helper rule resets a template's rule
 * instance and its earlier results. The helper status reads each row's DIS_VERIFY_STATUS so a test
 * can follow the results across calls. Q carries template, date and bank for the first template;
 * the second test reuses it with the template name swapped.
 */
package jes.ioc.web.c.dis;

import static jes.DisClient.map;
import static jes.DisClient.p;
import static jes.DisClient.sql;
import static jes.DisFixture.DATE;
import static jes.DisFixture.INST;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

import jes.DisClient;
import jes.DisFixture;

/** Job 8 of issue 9: save and verify one record, verify a template for a bank and date, list and export the results. */
class VerifyRecordsIT {
	private final DisClient client = new DisClient();
	/**
	 * Because I9B_VER is a prefix of I9B_VER2, the second test builds its query by a text replace
	 * on Q.
	 */
	private static final String Q = "f=*.DIS0201&templateId=I9B_VER&dataDate=" + DATE + "&bankId=" + INST;

	/** Rule "amount not negative" on AMT of the template. */
	private static void rule(String templateId) throws Exception {
		// REPLACE keeps the shared rule definition current across runs. The deletes clear the
		// template's instances and results so the counts start at zero. The instance id is the
		// template id plus _R.
		sql("REPLACE INTO jes_dev_info (SS_ID, INFO_TYPE, INFO_KEY, INFO_VALUE, V4, V6) VALUES ('DIS', 'RULE_DEFINE', 'I9B_NEG', '非负', '${COL_ID} < 0', 'Y')", p(),
				"DELETE FROM dis_verify_config WHERE TEMPLATE_ID=?", p(templateId),
				"DELETE FROM dis_verify_info WHERE TEMPLATE_ID=?", p(templateId),
				"INSERT INTO dis_verify_config (RULE_IMP_ID, SS_ID, TEMPLATE_ID, COL_ID, RULE_ID, RULE_DES, ENABLE, TABS_VERIFY_FLAG, RULE_TYPE) "
						+ "VALUES (?, 'DIS', ?, 'AMT', 'I9B_NEG', '金额为负', 'Y', 'INNER', 'VERIFY')", p(templateId + "_R", templateId));
	}

	private static String status(String table) throws Exception {
		// Orders by ACCT_NO. A row never verified shows null, for example [[E1, null], [U1,
		// NOPASS]].
		return DisClient.query("SELECT ACCT_NO, DIS_VERIFY_STATUS FROM " + table + " ORDER BY ACCT_NO").toString();
	}

	@Test
	@SuppressWarnings("unchecked")
	void verifiesOneRecordAndTheTemplateListsAndExportsErrors() throws Exception {
		DisFixture.template("I9B_VER", true);
		DisFixture.task("I9B_VT", "I9B_VER");
		rule("I9B_VER");
		DisFixture.row("BF_I9B_VER", "E1", "好", "5", "CNY");
		DisFixture.row("BF_I9B_VER", "E2", "坏", "-3", "CNY");

		// Saving and verifying U1 with AMT -1 writes the row and a single result. Its DATA_KEY
		// joins ACCT_NO, date and bank, as in U1,2024-01-31,100. E1 and E2 stay unverified.
		Map<String, Object> single = map(client.post("disSingleVerify.ajax?" + Q, "ssId", "DIS", "ACCT_NO", "U1",
				"CUST_NAME", "新", "AMT", "-1", "CCY", "CNY"));
		assertEquals(Map.of("success", true, "msg", "校验完成！"), Map.of("success", single.get("success"), "msg", single.get("msg")));
		assertEquals("[[U1,2024-01-31,100]]", DisClient.query("SELECT DATA_KEY FROM dis_verify_info WHERE TEMPLATE_ID='I9B_VER'").toString());
		assertEquals("[[E1, null], [E2, null], [U1, NOPASS]]", status("BF_I9B_VER"));

		// The whole-template run answers the error count 2 (E2 and U1) and marks every row.
		// Repeating it with verifyType=INNER again gives 2, so results are not doubled. The task's
		// status becomes NOPASS.
		assertEquals("2", client.get("disVerify.ajax?" + Q));
		assertEquals("[[E1, PASS], [E2, NOPASS], [U1, NOPASS]]", status("BF_I9B_VER"));
		assertEquals("2", client.get("disVerify.ajax?" + Q + "&verifyType=INNER"));
		assertEquals("[[E1, PASS], [E2, NOPASS], [U1, NOPASS]]", status("BF_I9B_VER"));
		assertEquals("[[NOPASS]]", DisClient.query("SELECT VERIFY_STATUS FROM dis_task_inst_status WHERE TT_ID='I9B_VT'").toString());

		Map<String, Object> all = map(client.get("getVerifyInfoList.ajax?" + Q + "&start=0&limit=20"));
		assertEquals(2, all.get("total"));
		Map<String, Object> first = ((List<Map<String, Object>>) all.get("datas")).get(0);
		// The first result is E2 with the column's display name 金额. verifyAndRuleType joins the
		// verify-type and rule-type labels.
		assertEquals(List.of("E2", "金额", "金额为负", "表内校验校验规则"),
				List.of(first.get("ACCT_NO"), first.get("COL_NAME"), first.get("ERROR_INFO"), first.get("verifyAndRuleType")));
		// Filtering by dataKey narrows the list to the U1 result.
		assertEquals(1, map(client.get("getVerifyInfoList.ajax?" + Q + "&start=0&limit=20&dataKey=U1,2024-01-31,100")).get("total"));

		try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(client.download("exportVerify.do?" + Q + "&ssId=DIS")))) {
			Sheet sheet = book.getSheetAt(0);
			// getLastRowNum is zero-based, so 2 means one header row plus two result rows.
			assertEquals(2, sheet.getLastRowNum());
			assertEquals("金额", sheet.getRow(1).getCell(8).getStringCellValue());
		}
	}

	@Test
	void columnPatternAndTemplateScriptFindErrorsUntilTheRowsAreMended() throws Exception {
		DisFixture.template("I9B_VER2", true);
		rule("I9B_VER2");
		// CUST_NAME is marked numeric, and the script flags AMT over 100 as 金额过大. E2 breaks both
		// checks (名称 and 500); E1 breaks neither.
		sql("UPDATE dis_template_column SET VERIFY_TYPE='number' WHERE TEMPLATE_ID='I9B_VER2' AND COLUMN_ID='CUST_NAME'", p(),
				"UPDATE dis_template_info SET VERIFY_SCRIPT='AMT > 100 ? \"金额过大\" : \"\"' WHERE TEMPLATE_ID='I9B_VER2'", p());
		DisFixture.row("BF_I9B_VER2", "E1", "12", "5", "CNY");
		DisFixture.row("BF_I9B_VER2", "E2", "名称", "500", "CNY");
		String q = Q.replace("I9B_VER", "I9B_VER2");
		assertEquals("2", client.get("disVerify.ajax?" + q));
		// Two results for E2, ordered by message. The script result has an empty COLUMN_ID because
		// it belongs to no column.
		assertEquals("[[E2,2024-01-31,100, 数字不正确！, CUST_NAME], [E2,2024-01-31,100, 金额过大, ]]", DisClient.query(
				"SELECT DATA_KEY, ERROR_INFO, COLUMN_ID FROM dis_verify_info WHERE TEMPLATE_ID='I9B_VER2' ORDER BY ERROR_INFO").toString());
		assertEquals("[[E1, PASS], [E2, NOPASS]]", status("BF_I9B_VER2"));
		sql("UPDATE BF_I9B_VER2 SET CUST_NAME='34', AMT=50 WHERE ACCT_NO='E2'", p());
		// After E2 is mended, a fresh run counts 0 and both rows pass, so earlier results do not
		// linger in the count.
		assertEquals("0", client.get("disVerify.ajax?" + q));
		assertEquals("[[E1, PASS], [E2, PASS]]", status("BF_I9B_VER2"));
	}
}
