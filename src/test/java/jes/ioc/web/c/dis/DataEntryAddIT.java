/*
 * Adds rows through the form endpoints of one buffered template, I9A_A, which all tests share and
 * which is created once. save posts one form for bank 100 in USD, and row reads the stored record
 * back through the filtered grid query. The checks cover the form's default values, prefilled
 * fields, the stored system columns, duplicate keys, backslashes and a missing date.
 */
package jes.ioc.web.c.dis;

import static jes.DisClient.map;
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

/** Job 5: add a row through the form. */
class DataEntryAddIT {
	private static final String TPL = "I9A_A";
	/**
	 * The save endpoint; the template, date and fields travel in the post body, not in this path.
	 */
	private static final String SAVE = "saveDataWrite.ajax?f=*.DIS0201&ssId=DIS";
	private final DisClient client = new DisClient();

	@BeforeAll
	static void fixture() throws Exception {
		DisFixture.template(TPL, true);
	}

	/**
	 * Currency is fixed to USD and the institution to 100, so only key, date, name and amount vary
	 * between calls.
	 */
	private Map<String, Object> save(String acct, String date, String name, String amt) throws Exception {
		return map(client.post(SAVE, "templateId", TPL, "dataDate", date, "instId", "100", "ACCT_NO", acct, "CUST_NAME", name,
				"AMT", amt, "CCY", "USD"));
	}

	/**
	 * Returns the first grid row whose ACCT_NO matches; a match that finds nothing makes get(0)
	 * throw and fail the test.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> row(String acct, String date) throws Exception {
		return ((List<Map<String, Object>>) map(client.get("selectColumnData.ajax?f=*.DIS0201&ssId=DIS&start=0&limit=5&templateId=" + TPL
				+ "&bankId=100&dataDate=" + date + "&colId=ACCT_NO&colValue=" + acct)).get("commonColumnList")).get(0);
	}

	@Test
	void formAddsARowAndRefusesTheSameKeyTwice() throws Exception {
		String form = client.get("getInsertPage.ajax?f=*.DIS0201&ssId=DIS&templateId=" + TPL);
		// With no date or institution given, the form falls back to GLOBAL and 2099-12-31.
		assertTrue(form.contains("title: '业务数据新增', ssId: 'DIS', templateId: 'I9A_A', instId: 'GLOBAL', dataDate: '2099-12-31'"), form);
		assertTrue(form.contains("saveUpdateUrl: 'saveDataWrite.ajax?f=*.DIS0201&ssId=DIS'") && form.contains("name:'CCY'"), form);
		// A field passed in the query string comes back as that field's prefilled value.
		assertTrue(client.get("getInsertPageTB.ajax?f=*.DIS0201&ssId=DIS&templateId=" + TPL + "&dataDate=2024-01-31&instId=100&CUST_NAME="
				+ URLEncoder.encode("预填", StandardCharsets.UTF_8)).contains("name:'CUST_NAME', columnId:'CUST_NAME', fieldLabel:'客户名称', value:'预填'"));

		Map<String, Object> saved = save("N1", "2024-01-31", "新户", "12.34");
		// The data key joins account, date and institution with commas: N1,2024-01-31,100.
		assertEquals(List.of(true, "新增业务数据成功！", Map.of("dataKey", "N1,2024-01-31,100")),
				List.of(saved.get("success"), saved.get("msg"), saved.get("result")));
		Map<String, Object> row = row("N1", "2024-01-31");
		// A form-added row is stamped with the user, add flag A, source USER, unlocked (N) and
		// already PASS; AMT comes back as a number.
		assertEquals(List.of("新户", 12.34, "admin", "A", "USER", "N", "PASS"), Arrays.asList(row.get("CUST_NAME"), row.get("AMT"),
				row.get("DIS_USER"), row.get("DIS_OPERATE_FLAG"), row.get("DIS_DATA_FROM"), row.get("DIS_EDIT_LOCK"), row.get("DIS_VERIFY_STATUS")));

		Map<String, Object> again = save("N1", "2024-01-31", "重复", "1");
		// The second save with the same key fails and leaves the first row's name unchanged.
		assertEquals(List.of(false, "该数据已经存在，请修改主键"), List.of(again.get("success"), again.get("msg")));
		assertEquals("新户", row("N1", "2024-01-31").get("CUST_NAME"));
	}

	@Test
	void backslashesAreStoredAsTyped() throws Exception {
		// An empty AMT string is accepted and stored as null.
		assertEquals(true, save("N\\2", "2024-01-31", "C:\\dir\\", "").get("success"));
		// The backslash is encoded because the key goes into a query string for the lookup.
		String key = URLEncoder.encode("N\\2", StandardCharsets.UTF_8);
		Map<String, Object> row = row(key, "2024-01-31");
		assertEquals(Arrays.asList("C:\\dir\\", null, "PASS"), Arrays.asList(row.get("CUST_NAME"), row.get("AMT"), row.get("DIS_VERIFY_STATUS")));
		assertEquals(true, map(client.post("updateDataWrite.ajax?f=*.DIS0201&ssId=DIS", "templateId", TPL, "dataDate", "2024-01-31",
				"instId", "100", "ACCT_NO", "N\\2", "CUST_NAME", "A\\nB", "CCY", "USD")).get("success"));
		// The two-character sequence backslash-n stays literal after an update; it is not turned
		// into a newline.
		assertEquals("A\\nB", row(key, "2024-01-31").get("CUST_NAME"));
	}

	@Test
	void rowWithoutADateIsNotAdded() throws Exception {
		// Without dataDate the save fails with the generic failure message, not the duplicate-key
		// one.
		Map<String, Object> failed = map(client.post(SAVE, "templateId", TPL, "instId", "100", "ACCT_NO", "N3"));
		assertEquals(List.of(false, "新增业务数据失败！"), List.of(failed.get("success"), failed.get("msg")));
	}
}
