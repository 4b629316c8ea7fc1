/*
 * Drives the form editors' data endpoints over HTTP and checks the JSON they return. Each test
 * first writes its templates, rows and settings straight into the database with the fixture and
 * sql helpers, then reads them back through the endpoints. The sub-list test links a main
 * template's columns to sub templates and filters rows by a key column. The grid-window test
 * stores a script query and pages it with a search value, and the region test checks the tree
 * built from parent ids.
 */
package jes.ioc.web.c.dis;

import static jes.DisClient.list;
import static jes.DisClient.map;
import static jes.DisClient.p;
import static jes.DisClient.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import jes.DisClient;
import jes.DisFixture;

/** The data the form editors load: sub-lists of a record, the grid window's store and the region tree. */
class EditorSourcesIT {
	private final DisClient client = new DisClient();

	@Test
	@SuppressWarnings("unchecked")
	void subListsShowTheRowsOfOneKey() throws Exception {
		// I10E_M1 is the main template whose columns point at the sub templates; ga_sub_account is
		// read only through the pkFilter query below.
		DisFixture.template("I10E_M1", false);
		DisFixture.template("I10E_SUB1", false);
		DisFixture.template("I10E_SUB2", false);
		DisFixture.template("ga_sub_account", false);
		// ITEM_TYPE_ARGUMENTS names the sub template: one for the single sub-list column DETAIL, a
		// comma-separated pair for MORE. The added SUBLIST_KEY column is what the data calls
		// filter on.
		sql("INSERT INTO dis_template_column (TEMPLATE_ID, COLUMN_ID, COLUMN_NAME, BUSINESS_KEY, DISPLAY_IN_LIST, EDITABLE, VALUE_TYPE, "
				+ "MAX_LENGTH, VIEW_ORDER, ITEM_TYPE, ITEM_TYPE_ARGUMENTS) VALUES "
				+ "('I10E_M1', 'DETAIL', '明细', 'N', 'Y', 'Y', 'S', 50, 5, 'sublistwinfield', 'I10E_SUB1'), "
				+ "('I10E_M1', 'MORE', '附表', 'N', 'Y', 'Y', 'S', 50, 6, 'moreSublistwinfield', 'I10E_SUB1,I10E_SUB2')", p(),
				"ALTER TABLE T_I10E_SUB1 ADD SUBLIST_KEY VARCHAR(50)", p(), "ALTER TABLE T_I10E_SUB2 ADD SUBLIST_KEY VARCHAR(50)", p());
		DisFixture.row("T_I10E_SUB1", "A1", "甲", "1", "CNY");
		DisFixture.row("T_I10E_SUB1", "A2", "乙", "2", "USD");
		DisFixture.row("T_I10E_SUB1", "A3", "丙", "3", "USD");
		DisFixture.row("T_I10E_SUB2", "B1", "丁", "4", "CNY");
		// A1 and A2 get key K1 and A3 gets K2, so a K1 query of SUB1 returns two rows. SUB2 gets
		// V7 set and an extra row B2 under bank I10E_X, both rows keyed K1.
		sql("UPDATE T_I10E_SUB1 SET SUBLIST_KEY=IF(ACCT_NO='A3', 'K2', 'K1')", p(), "UPDATE T_I10E_SUB2 SET SUBLIST_KEY='K1'", p(),
				"UPDATE dis_template_info SET V7='inst_auth' WHERE TEMPLATE_ID='I10E_SUB2'", p(),
				"INSERT INTO T_I10E_SUB2 (ACCT_NO, DIS_DATA_DATE, DIS_BANK_ID, SUBLIST_KEY) VALUES ('B2', '2024-01-31', 'I10E_X', 'K1')", p());
		// Shared query prefix; each call appends the column id to it.
		String main = "ssId=DIS&templateId=I10E_M1&columnId=";

		Map<String, Object> define = map(client.get("getSublistDefine.ajax?" + main + "DETAIL"));
		// buskey carries the sub template's business key columns as one comma-joined string.
		assertEquals(List.of("I10E_SUB1", "ACCT_NO,DIS_DATA_DATE,DIS_BANK_ID"), List.of(define.get("slTemplateId"), define.get("buskey")));
		assertEquals(List.of("ACCT_NO", "CUST_NAME", "AMT", "CCY"), ((List<Object>) define.get("fields")).subList(0, 4));
		String rows = "&start=0&limit=10&sublistKey=K1&subTemplateId=I10E_SUB1&" + main;
		Map<String, Object> data = map(client.get("getSublistData.ajax?" + rows + "DETAIL"));
		assertEquals(2, data.get("total"));
		assertEquals(List.of("A1", "A2"), ((List<Map<String, Object>>) data.get("datas")).stream().map(r -> r.get("ACCT_NO")).sorted().toList());
		// An unknown column id yields an empty JSON object rather than an error.
		assertEquals(Map.of(), map(client.get("getSublistData.ajax?" + rows + "NOPE")));
		// Swaps the sub template for ga_sub_account and appends a URL-encoded pkFilter,
		// ACCT_NO='A3', for which one row is expected.
		String account = "getSublistData.ajax?" + rows.replace("I10E_SUB1", "ga_sub_account") + "DETAIL&pkFilter=";
		assertEquals(1, map(client.get(account + "ACCT_NO%3D'A3'")).get("total"));

		// One definition comes back per template listed in MORE's arguments, in the listed order.
		List<Map<String, Object>> more = list(client.get("getMoreSublistDefine.ajax?" + main + "MORE"));
		assertEquals(List.of("测试报表I10E_SUB1", "测试报表I10E_SUB2"), more.stream().map(m -> m.get("slTemplateName")).toList());
		// SUB2 holds B1 and B2 under key K1, yet the total is 1: B2, stored under bank I10E_X, is
		// not counted.
		Map<String, Object> moreData = map(client.get("getMoreSublistData.ajax?start=0&limit=10&sublistKey=K1&subTemplateId=I10E_SUB2&" + main + "MORE"));
		assertEquals(1, moreData.get("total"));
		assertEquals("B1", ((List<Map<String, Object>>) moreData.get("datas")).get(0).get("ACCT_NO"));
	}

	@Test
	void gridWindowPagesItsScriptQuery() throws Exception {
		DisFixture.template("I10E_G1", false);
		DisFixture.template("I10E_G2", false);
		// The script is found by sqlId I10E_GW. The server fills in ${bankId}, which is 100 in the
		// expected row. The escaped underscore stops LIKE from treating it as a wildcard.
		sql("REPLACE INTO jes_script (RES_ID, SS_ID, FOR_WHAT, SCRIPT_CONTENT) VALUES ('I10E_GW', 'DIS', 'GRIDWIN_DEFINE', ?)",
				p("select TEMPLATE_ID, TEMPLATE_NAME, ${bankId} as BANK from dis_template_info where TEMPLATE_ID like 'I10E\\_G%'"));
		// fieldValue is the search text matched against the column given by name; both template
		// names contain it.
		String store = "getGridwindowStore.ajax?ssId=DIS&page=1&start=0&limit=10&sqlId=I10E_GW&fieldValue=报表&";

		Map<String, Object> both = map(client.get(store + "name=TEMPLATE_NAME&selectname=&selectvalue="));
		assertEquals(2, both.get("total"));
		assertEquals(Map.of("TEMPLATE_ID", "I10E_G1", "TEMPLATE_NAME", "测试报表I10E_G1", "BANK", "100"), ((List<?>) both.get("datas")).get(0));
		// selectname and selectvalue add a second filter: TEMPLATE_ID matching G2 leaves one row.
		assertEquals(1, map(client.get(store + "name=TEMPLATE_NAME&selectname=TEMPLATE_ID&selectvalue=G2")).get("total"));
		// A name parameter that carries extra SQL text matches no rows instead of all of them.
		assertEquals(0, map(client.get(store + "name=TEMPLATE_NAME%20or%201=1&selectname=&selectvalue=")).get("total"));
	}

	@Test
	void regionTreeHangsAreasUnderTheirParents() throws Exception {
		// The child 1101 is inserted before its parent, so the tree must not depend on insert
		// order. Rows of SS_ID I10E are deleted first so reruns start from the same data.
		sql("DELETE FROM jes_pboc_area WHERE SS_ID='I10E'", p(), "INSERT INTO jes_pboc_area (SS_ID, AREA_ID, AREA_NAME, PARENT_AREA_ID) VALUES "
				+ "('I10E', '1101', '东城区', '11'), ('I10E', '11', '北京市', NULL), ('I10E', '12', '天津市', NULL)", p());

		// The root's children are serialized again and parsed back as a list of maps; roots are
		// the areas with a null parent.
		List<Map<String, Object>> roots = list(DisClient.JSON.writeValueAsString(map(client.get("getRegion.ajax?f=0701&ssId=I10E")).get("children")));
		assertEquals(List.of("北京市", "天津市"), roots.stream().map(r -> r.get("text")).toList());
		// 1101 names 11 as its parent, so it hangs under the first root.
		assertEquals("东城区", ((Map<?, ?>) ((List<?>) roots.get(0).get("children")).get(0)).get("text"));
	}
}
