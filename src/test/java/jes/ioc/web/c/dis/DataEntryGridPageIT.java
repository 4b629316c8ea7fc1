/*
 * Checks one task's data grid page as served for a buffered template: the store fields, the column
 * editors, a multi-field query combo defined by a script, and the suggestion endpoint behind it.
 * It also checks the per-flag operation counts, and that linked combos defined once are resolved
 * against each template's own column types. The fixture seeds three rows, with only G2 flagged as
 * edited, and a CCY query script keyed by template and column.
 */
package jes.ioc.web.c.dis;

import static jes.DisClient.list;
import static jes.DisClient.p;
import static jes.DisClient.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jes.DisClient;
import jes.DisFixture;

/** Job 2: one task's data grid page, its operation counts and its query-field suggestions. */
class DataEntryGridPageIT {
	private static final String TPL = "I9A_G", TT = "I9A_TG";
	private final DisClient client = new DisClient();

	@BeforeAll
	static void fixture() throws Exception {
		DisFixture.template(TPL, true);
		DisFixture.task(TT, TPL);
		DisFixture.row("BF_" + TPL, "G1", "甲", "1", "CNY");
		DisFixture.row("BF_" + TPL, "G2", "乙", "2", "USD");
		DisFixture.row("BF_" + TPL, "G3", "丙", "3", "USD");
		// RES_ID joins template and column, so the script serves the CCY column of this template
		// only.
		sql("UPDATE BF_" + TPL + " SET DIS_OPERATE_FLAG='E' WHERE ACCT_NO='G2'", p(),
				"REPLACE INTO jes_script (RES_ID, SS_ID, FOR_WHAT, SCRIPT_CONTENT, V1, V2) VALUES (?, 'DIS', 'MULTI_FIELD_QUERY', ?, 'DICT_VALUE', '币种选择')",
				p(TPL + "_CCY", "select DICT_KEY, DICT_VALUE from jes_dictionary where DICT_TYPE='CCY'"));
	}

	@Test
	void gridPageShowsTheTemplatesColumnsEditorsAndQueries() throws Exception {
		String page = client.get("getGridPage2.do?f=*.DIS0201&ssId=DIS&tableName=BF_" + TPL + "&ttName=t&templateId=" + TPL + "&ttId=" + TT
				+ "&bankId=100&dataDate=2024-01-31&flowId=" + TT + "_F&stepId=S1&bankName=" + URLEncoder.encode("总行", StandardCharsets.UTF_8));
		// Store fields are the template's columns followed by the system columns, in this order.
		assertTrue(page.contains("storeFiledList: ['ACCT_NO', 'CUST_NAME', 'AMT', 'CCY', 'DIS_USER', 'DIS_OPERATE_FLAG', 'DIS_DATA_FROM', "
				+ "'DIS_DATA_DATE', 'DIS_BANK_ID', 'DIS_VERIFY_STATUS', 'DIS_EDIT_LOCK']"), page);
		assertTrue(page.contains("{dataIndex:'AMT', text:'金额', editorJs:{xtype:'numberfield'"), page);
		assertTrue(page.contains("'myText': '币种选择'") && page.contains("'itemType': 'myCombo'"), page);
		assertTrue(page.contains("'TEMPLATE_ID': 'I9A_G'") && page.contains("bankName: '总行'"), page);

		String suggest = "getCustomFieldDict.ajax?f=*.DIS0201&ssId=DIS&templateId=" + TPL + "&columnId=CCY";
		// Without a query term, the suggestion list returns both dictionary entries.
		assertEquals(2, list(client.get(suggest)).size());
		// A query term narrows the suggestions to values that match it, here only the USD entry.
		assertEquals(List.of(Map.of("DICT_KEY", "USD", "DICT_VALUE", "美元")),
				list(client.get(suggest + "&query=" + URLEncoder.encode("美", StandardCharsets.UTF_8))));
	}

	@Test
	void operationCountsLabelRowsByFlagAndCountUnmodifiedOnce() throws Exception {
		String totals = "getRecordOperateTotal.ajax?f=*.DIS0201&templateId=" + TPL + "&bankId=100&dataDate=2024-01-31";
		// The same request runs twice; the second result must not count rows twice.
		client.get(totals);
		List<Map<String, Object>> counts = list(client.get(totals));
		// Keys run A, D, E and then null, which stands for unmodified rows.
		assertEquals(Arrays.asList("A", "D", "E", null), counts.stream().map(c -> c.get("KEY")).toList());
		// G2 is the only E row; G1 and G3 carry no flag, so the null bucket holds 2.
		assertEquals(List.of(0, 0, 1, 2), counts.stream().map(c -> c.get("VAL")).toList());
		assertEquals("未修改", counts.get(3).get("TEXT"));
	}

	@Test
	void linkedCombosOfTwoTemplatesReadEachTemplatesOwnColumns() throws Exception {
		for (String t : List.of("I21_J1", "I21_J2")) {
			DisFixture.template(t, false);
			// Both templates get an identical CITY column that points to the same linked-combo
			// script.
			sql("INSERT INTO dis_template_column (TEMPLATE_ID, COLUMN_ID, COLUMN_NAME, DISPLAY_IN_LIST, EDITABLE, VALUE_TYPE, VIEW_ORDER, ITEM_TYPE, "
					+ "ITEM_TYPE_ARGUMENTS) VALUES (?, 'CITY', '城市', 'Y', 'Y', 'S', 5, 'jlcombo', 'I21_JL')", p(t));
		}
		// J2's CCY is made a text field; the script's CCY#CITY alias links CITY to CCY.
		sql("UPDATE dis_template_column SET ITEM_TYPE='textfield' WHERE TEMPLATE_ID='I21_J2' AND COLUMN_ID='CCY'", p(),
				"REPLACE INTO jes_script (RES_ID, SS_ID, FOR_WHAT, SCRIPT_CONTENT) VALUES ('I21_JL', 'DIS', 'JLCOMBO_DEFINE', ?)",
				p("select DICT_KEY as `CCY#CITY` from jes_dictionary"));
		for (String[] t : new String[][] { { "I21_J1", "combo" }, { "I21_J2", "textfield" } }) {
			String page = client.get("getGridPage2.do?f=*.DIS0201&ssId=DIS&tableName=T_" + t[0] + "&ttName=t&templateId=" + t[0] + "&ttId=" + TT
					+ "&bankId=100&dataDate=2024-01-31&flowId=" + TT + "_F&stepId=S1&bankName=x");
			// CITY takes its type from CCY in the same template: combo for J1 and textfield for
			// J2.
			assertTrue(page.contains("fldTyMap:{\"CITY\":\"" + t[1] + "\"}"), page);
		}
	}
}
