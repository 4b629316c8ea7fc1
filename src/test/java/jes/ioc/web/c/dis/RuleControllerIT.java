/*
 * Drives the rule screens of template I8C_R over HTTP. A class-wide setup seeds one custom rule
 * definition, I8C_NEG, and one rule instance, I8C_X, on column AMT. The two tests then work on the
 * rule catalogue and on rule instances. Both read back through the paged LIST query and the
 * listRule call, so they see the same seeded rows. The instance test counts three rows: the seeded
 * one plus the two it adds. It also expects its own instance I8C_A to come third in the list.
 */
package jes.ioc.web.c.dis;

import static jes.DisClient.list;
import static jes.DisClient.map;
import static jes.DisClient.p;
import static jes.DisClient.sql;
import static jes.DisClient.withoutResult;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jes.DisClient;
import jes.DisFixture;

/** Verification rules: the catalogue and the rule instances of a template (f=*.DIS0109). */
class RuleControllerIT {
	/**
	 * Filters the instance list to template I8C_R, first page, limit 10. That is enough to hold
	 * the three instances the tests create.
	 */
	private static final String LIST = "ruleVerifyConfigList.ajax?f=*.DIS0109.ruleVerifyConfigList&start=0&limit=10&ssId=DIS&f.t.TEMPLATE_ID:eq=I8C_R";
	private final DisClient client = new DisClient();

	@BeforeAll
	static void template() throws Exception {
		DisFixture.template("I8C_R", false);
		// Runs once before both tests. Deleting the template's instances first makes the counts
		// asserted later start from the one instance seeded here. REPLACE rewrites the rule
		// definition on every run instead of failing on its existing key. The definition's pattern
		// keeps ${COL_ID} and ${FILTER_SQL} slots.
		sql("DELETE FROM dis_verify_config WHERE TEMPLATE_ID='I8C_R'", p(),
				"REPLACE INTO jes_dev_info (SS_ID, INFO_TYPE, INFO_KEY, INFO_VALUE, V1, V4, V6) VALUES "
						+ "('DIS', 'RULE_DEFINE', 'I8C_NEG', '测试非负', 'INNER', '${COL_ID} < 0 AND ${FILTER_SQL}', 'Y')",
				p(),
				"INSERT INTO dis_verify_config (RULE_IMP_ID, SS_ID, TEMPLATE_ID, COL_ID, RULE_ID, ENABLE) VALUES ('I8C_X', 'DIS', 'I8C_R', 'AMT', 'I8C_NEG', 'Y')",
				p());
	}

	@Test
	void rulePageListsSwitchesAndExportsTheCatalogue() throws Exception {
		String page = client.get("rule.do?f=*.DIS0109&ssId=DIS");
		// The template list is embedded in the page as JSON text, so the exact key order the
		// server writes is part of the match.
		assertTrue(page.contains("{\"TABLE_NAME\":\"T_I8C_R\",\"TEMPLATE_NAME\":\"测试报表I8C_R\",\"FREQENCE\":\"MONTH\",\"TEMPLATE_ID\":\"I8C_R\"}"), page);
		assertTrue(page.contains("{\"key\":\"INNER\",\"value\":\"表内\""));
		// NOTNULL is not seeded here, yet the catalogue must list it, with its SQL pattern under
		// the key domeSql.
		Map<String, Object> notNull = rule("NOTNULL");
		assertEquals("(${COL_ID} IS NULL OR TRIM(${COL_ID}) = '') AND ${FILTER_SQL}", notNull.get("domeSql"));

		// Switching rule I8C_NEG off answers "1". The change shows both in the catalogue's isUse
		// flag and in ENABLE of I8C_X, which is row 0 of the instance list. Switching it back on
		// checks the change in the other direction.
		assertEquals("1", client.get("changRule.ajax?f=*.DIS0109.changRule&ruleId=I8C_NEG&isUse=N&ssId=DIS"));
		assertEquals("N", rule("I8C_NEG").get("isUse"));
		assertEquals("N", rules().get(0).get("ENABLE"));
		assertEquals("1", client.get("changRule.ajax?f=*.DIS0109.changRule&ruleId=I8C_NEG&isUse=Y&ssId=DIS"));
		assertEquals("Y", rule("I8C_NEG").get("isUse"));

		// Only the first two bytes of the export are compared with a fixed file signature; the
		// workbook body is never opened.
		byte[] excel = client.download("ruleExcel.do?f=*.DIS0109.ruleExcel&ssId=DIS");
		assertEquals(List.of((byte) 0xD0, (byte) 0xCF), List.of(excel[0], excel[1]));
	}

	@Test
	void ruleInstancesAreAddedTestedChangedAndSwitched() throws Exception {
		// The column list starts with a blank placeholder entry, then the template's four columns.
		// They are sorted before comparing because the server's order is not asserted.
		List<Map<String, Object>> columns = list(client.get("listlistTemplateColumn.ajax?f=*.DIS0109.listlistTemplateColumn&ssId=DIS&templateId=I8C_R"));
		assertEquals(Map.of("COLUMN_ID", "", "COLUMN_NAME", "请选择"), columns.get(0));
		assertEquals(List.of("ACCT_NO", "AMT", "CCY", "CUST_NAME"), columns.stream().skip(1).map(c -> c.get("COLUMN_ID")).sorted().toList());
		assertTrue(client.get("getTemplateList.ajax?f=*.DIS0109.getTemplateList&ssId=DIS").contains("\"TEMPLATE_ID\":\"I8C_R\""));

		// Name/value pairs posted as form fields. Index 1 is the instance id and index 9 the rule
		// id, both sent with a "mysql." prefix. Later steps overwrite indexes 1, 7 and 9 in place,
		// so the steps below must stay in this order.
		String[] amt = { "ruleImpId", "mysql.I8C_A", "ssId", "DIS", "templateId", "I8C_R", "colId", "AMT", "ruleId", "mysql.NONNEG", "enable", "Y",
				"ruleDes", "金额非负", "errorLevel", "ERROR", "tableName", "T_I8C_R" };
		assertEquals(true, map(client.post("addDisVerifyConfig.ajax?f=*.DIS0109.addDisVerifyConfig", amt)).get("success"));
		// Posting the same pairs again is refused. The message names I8C_A without the prefix, and
		// the list below also stores I8C_A and NONNEG, so the prefix is dropped on save.
		assertEquals("规则实例编号【I8C_A】已存在", map(client.post("addDisVerifyConfig.ajax?f=*.DIS0109.addDisVerifyConfig", amt)).get("msg"));
		// The second instance omits description, error level and table name, and is still
		// accepted.
		assertEquals(true, map(client.post("addDisVerifyConfig.ajax?f=*.DIS0109.addDisVerifyConfig", "ruleImpId", "I8C_B", "ssId", "DIS",
				"templateId", "I8C_R", "colId", "CUST_NAME", "ruleId", "NOTNULL", "enable", "Y")).get("success"));
		// 3 = seeded I8C_X + I8C_A + I8C_B.
		assertEquals(3, map(client.get(LIST)).get("count"));
		assertEquals("I8C_A AMT NONNEG", rules().get(2).get("RULE_IMP_ID") + " " + rules().get(2).get("COL_ID") + " " + rules().get(2).get("RULE_ID"));

		// From here the array holds the stored ids without prefixes, as the following calls need.
		amt[1] = "I8C_A";
		amt[9] = "NONNEG";
		// Compared exactly, leading and trailing spaces and the empty COL_NAME included. The
		// posted form and the stored instance I8C_A must render the same statement, with AMT as
		// the checked column and 1=1 as the filter.
		String sql = " select 'DIS' AS SS_ID,'T_I8C_R' as TABLE_NAME,'' as COL_NAME,'I8C_A' as RULE_IMP_ID,'NONNEG' as RULE_ID,"
				+ "'ERROR' as ERROR_LEVEL,'金额非负' as RULE_DES ,AMT as COL_ID from T_I8C_R where (AMT < 0 AND 1=1) ";
		assertEquals(sql, map(client.post("viewDisVerifyConfigSql.ajax?f=*.DIS0109.viewDisVerifyConfigSql", amt)).get("msg"));
		assertEquals(sql, client.get("getVerifySqlView.ajax?f=*.DIS0109.getVerifySqlView&ruleImpId=I8C_A"));
		assertEquals("运行成功", map(client.post("testDisVerifyConfig.ajax?f=*.DIS0109.testDisVerifyConfig", amt)).get("msg"));
		// Index 7 is the column. Pointing it at a column the table lacks turns the same run into
		// 运行失败.
		amt[7] = "NO_SUCH_COLUMN";
		assertEquals(Map.of("success", false, "msg", "运行失败"), withoutResult(map(client.post("testDisVerifyConfig.ajax?f=*.DIS0109.testDisVerifyConfig", amt))));

		// The update is keyed by I8C_A and moves the instance to CCY, as the list then shows. An
		// id with no stored instance gives 更新失败.
		amt[7] = "CCY";
		assertEquals(Map.of("success", true, "msg", "更新成功"), withoutResult(map(client.post("updateDisVerifyConfig.ajax?f=*.DIS0109.updateDisVerifyConfig", amt))));
		assertEquals("CCY", rules().get(2).get("COL_ID"));
		amt[1] = "I8C_NONE";
		assertEquals(Map.of("success", false, "msg", "更新失败"), withoutResult(map(client.post("updateDisVerifyConfig.ajax?f=*.DIS0109.updateDisVerifyConfig", amt))));

		assertEquals("1", client.get("changRuleVerifyConfig.ajax?f=*.DIS0109.changRuleVerifyConfig&ruleImpId=I8C_A&enable=N"));
		assertEquals("N", rules().get(2).get("ENABLE"));
		// The batch switch takes the ids already quoted and comma-separated in one field, and
		// answers "success". An unknown, unquoted id answers "failure".
		assertEquals("success", client.post("changRuleVerifyConfigs.ajax?f=*.DIS0109.changRuleVerifyConfigs", "ruleImpIds", "'I8C_A','I8C_B'",
				"enable", "N", "ssId", "DIS"));
		// skip(1) drops the seeded I8C_X, leaving the two instances added by this test.
		assertEquals(List.of("N", "N"), rules().stream().skip(1).map(r -> r.get("ENABLE")).toList());
		assertEquals("failure", client.post("changRuleVerifyConfigs.ajax?f=*.DIS0109.changRuleVerifyConfigs", "ruleImpIds", "I8C_NONE",
				"enable", "N", "ssId", "DIS"));
	}

	/**
	 * Fetches the whole catalogue on every call and picks the entry whose ruleId matches.
	 * orElseThrow fails the test with NoSuchElementException when the id is absent.
	 */
	private Map<String, Object> rule(String id) throws Exception {
		return list(client.get("listRule.ajax?f=*.DIS0109.listRule&ssId=DIS")).stream().filter(r -> id.equals(r.get("ruleId"))).findFirst().orElseThrow();
	}

	/**
	 * The unchecked cast assumes collectionList decodes as a list of maps.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> rules() throws Exception {
		return (List<Map<String, Object>>) map(client.get(LIST)).get("collectionList");
	}

}
