/*
 * Opens the read-only record page for one buffered row by posting its three-part key, then checks
 * that values are rendered safely inside the page script, that amounts are formatted, and that
 * system columns are hidden.
 */
package jes.ioc.web.c.dis;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jes.DisClient;
import jes.DisFixture;

/** Job 4: view one record, read-only. */
class DataEntryLookUpIT {
	private static final String TPL = "I9A_L";
	private final DisClient client = new DisClient();

	@BeforeAll
	static void fixture() throws Exception {
		DisFixture.template(TPL, true);
		DisFixture.row("BF_" + TPL, "L1", "张三", "10.5", "CNY");
		// A name with an apostrophe shows how values are quoted in the page.
		DisFixture.row("BF_" + TPL, "L2", "O'Brien", "2", "USD");
	}

	@Test
	void viewShowsTheChosenRecordReadOnly() throws Exception {
		String page = client.postJson("getLookUpPage.do?f=*.DIS0201", Map.of("templateId", TPL,
				"pkObject", Map.of("ACCT_NO", "L2", "DIS_DATA_DATE", "2024-01-31", "DIS_BANK_ID", "100")));
		assertTrue(page.contains("instId: '100', dataDate: '2024-01-31', dataKey: 'L2,2024-01-31,100'"), page);
		// The apostrophe is escaped with a backslash inside the single-quoted value.
		assertTrue(page.contains("name:'CUST_NAME', columnId:'CUST_NAME', fieldLabel:'客户名称', value:'O\\'Brien'"), page);
		// AMT 2 is shown with two decimals.
		assertTrue(page.contains("name:'AMT', columnId:'AMT', fieldLabel:'金额', value:'2.00'"), page);
		// Fields are read-only, and no DIS_ system column appears as a form field.
		assertTrue(page.contains("readOnly:true") && !page.contains("name:'DIS_"), page);
	}
}
