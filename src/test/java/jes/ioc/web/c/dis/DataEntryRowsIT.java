/*
 * Lists and searches grid rows for bank 100 on 2024-01-31 against three templates: a plain
 * buffered one, an unbuffered one with a target filter, and a buffered one with its own select
 * query. rows builds the shared request, and callers add paging and filter parameters. The fixture
 * adds rows the results must leave out: another bank's row in the buffer, and source rows outside
 * the filter or entered by another user.
 */
package jes.ioc.web.c.dis;

import static jes.DisClient.map;
import static jes.DisClient.p;
import static jes.DisClient.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jes.DisClient;
import jes.DisFixture;

/** Job 3: list and search the grid's rows with paging, for one institution and date. */
class DataEntryRowsIT {
	private static final String BUF = "I9A_R", SRC = "I9A_RS", SQL = "I9A_RQ";
	private final DisClient client = new DisClient();

	@BeforeAll
	static void fixture() throws Exception {
		DisFixture.template(BUF, true);
		DisFixture.row("BF_" + BUF, "R1", "张三", "1", "CNY");
		DisFixture.row("BF_" + BUF, "R2", "李四", "2", "USD");
		DisFixture.row("BF_" + BUF, "R3", "王五", "3", "USD");
		// R9 belongs to bank 200, so listings for bank 100 never include it.
		sql("INSERT INTO BF_" + BUF + " (ACCT_NO, CUST_NAME, DIS_DATA_DATE, DIS_BANK_ID) VALUES ('R9', '他行', '2024-01-31', '200')", p());
		DisFixture.template(SRC, false);
		// The filter matches ORG to the bank; of the source rows, S1 passes it, S3 was entered by
		// admin, and S4 was entered by another user.
		sql("ALTER TABLE T_" + SRC + " ADD ORG VARCHAR(20)", p(),
				"UPDATE dis_template_info SET TARGET_FILTER=? WHERE TEMPLATE_ID=?", p("ORG = '${BANK_ID}'", SRC),
				"INSERT INTO T_" + SRC + " (ACCT_NO, ORG, DIS_USER, DIS_DATA_FROM, DIS_DATA_DATE, DIS_BANK_ID) VALUES "
						+ "('S1', '100', NULL, 'ETL', '2024-01-31', '100'), ('S2', '200', NULL, 'ETL', '2024-01-31', '100'), "
						+ "('S3', '200', 'admin', 'USER', '2024-01-31', '100'), ('S4', '200', 'I9A_U', 'USER', '2024-01-31', '100')", p());
		DisFixture.template(SQL, true);
		DisFixture.row("BF_" + SQL, "Q1", "甲", "1", "CNY");
		DisFixture.row("BF_" + SQL, "Q2", "乙", "2", "USD");
		// The template's own select takes bank and date from placeholders and returns only a few
		// columns.
		sql("UPDATE dis_template_info SET SELECTESQL=? WHERE TEMPLATE_ID=?", p("select ACCT_NO, CCY, DIS_DATA_DATE, DIS_BANK_ID from BF_"
				+ SQL + " where DIS_BANK_ID='${DIS_BANK_ID}' and DIS_DATA_DATE='${DIS_DATA_DATE}'", SQL));
	}

	/**
	 * Fixes template, date 2024-01-31, bank 100 and subsystem DIS; more adds paging and filters.
	 */
	private static String rows(String templateId, String more) {
		return "selectColumnData.ajax?f=*.DIS0201&templateId=" + templateId + "&dataDate=2024-01-31&bankId=100&ssId=DIS" + more;
	}

	@Test
	void listsAndSearchesOneInstitutionsRowsByPage() throws Exception {
		assertEquals(List.of("R1", "R2", "R3"), client.accounts(rows(BUF, "&start=0&limit=20"), 3));
		// start is a row offset: start=1 with limit=1 gives the second row, while the total stays
		// 3.
		assertEquals(List.of("R2"), client.accounts(rows(BUF, "&start=1&limit=1"), 3));
		assertEquals(List.of("R2", "R3"), client.accounts(rows(BUF, "&start=0&limit=20&colId=CCY&colValue=USD"), 2));
		// The f.t.<column>:like parameter filters by part of a column's value.
		assertEquals(List.of("R3"), client.accounts(rows(BUF, "&start=0&limit=20&f.t.CUST_NAME:like=" + URLEncoder.encode("王", StandardCharsets.UTF_8)), 1));
	}

	@Test
	@SuppressWarnings("unchecked")
	void unbufferedTemplateShowsItsFilterAndOnlyTheUsersOwnRows() throws Exception {
		// S1 passes the filter and S3 is admin's own entry; S2 fails the filter and S4 belongs to
		// another user.
		assertEquals(List.of("S1", "S3"), client.accounts(rows(SRC, "&start=0&limit=20"), 2));
		List<Map<String, Object>> own = (List<Map<String, Object>>) map(client.get(rows(SRC, "&start=0&limit=20&colId=ACCT_NO&colValue=S3")))
				.get("commonColumnList");
		// The list also resolves the user id to a display name.
		assertEquals("管理员", own.get(0).get("DIS_USER_NAME"));
	}

	@Test
	void templateWithItsOwnQueryPagesAndCountsThatQuery() throws Exception {
		assertEquals(List.of("Q2"), client.accounts(rows(SQL, "&start=0&limit=20&colId=CCY&colValue=USD"), 1));
		// Paging applies to the template's own query: limit 1 returns Q1 while the total is still
		// 2.
		assertEquals(List.of("Q1"), client.accounts(rows(SQL, "&start=0&limit=1"), 2));
	}
}
