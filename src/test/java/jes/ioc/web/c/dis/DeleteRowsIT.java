/*
 * Deletes grid rows of buffered templates one at a time and in batches, then reads the buffer
 * table back to see which rows were removed and which were only flagged. Rows are told apart by
 * DIS_DATA_FROM: rows added by userRow carry 'USER', while the payloads for fixture rows name
 * 'ETL'.
 */
package jes.ioc.web.c.dis;

import static jes.DisClient.p;
import static jes.DisClient.sql;
import static jes.DisFixture.DATE;
import static jes.DisFixture.INST;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import jes.DisClient;
import jes.DisFixture;

/** Job 7 of issue 9: delete rows of the grid, one and several. */
class DeleteRowsIT {
	private final DisClient client = new DisClient();

	/**
	 * Adds a manually entered row, marked DIS_DATA_FROM='USER' and DIS_OPERATE_FLAG='A', at the
	 * shared data date and institution.
	 */
	private static void userRow(String table, String acct) throws Exception {
		sql("INSERT INTO " + table + " (ACCT_NO, CUST_NAME, DIS_DATA_FROM, DIS_OPERATE_FLAG, DIS_DATA_DATE, DIS_BANK_ID) "
				+ "VALUES (?, '手工', 'USER', 'A', ?, ?)", p(acct, DATE, INST));
	}

	private static Map<String, Object> pk(String templateId, String acct, String from) {
		return Map.of("templateId", templateId,
				"pkObject", Map.of("ACCT_NO", acct, "DIS_DATA_DATE", DATE, "DIS_BANK_ID", INST, "DIS_DATA_FROM", from));
	}

	/**
	 * Renders each row as ACCT:FLAG, space-separated in account order; a null flag prints as
	 * "null".
	 */
	private static String rows(String table) throws Exception {
		return DisClient.query("SELECT ACCT_NO, DIS_OPERATE_FLAG FROM " + table + " ORDER BY ACCT_NO").stream()
				.map(r -> r.get(0) + ":" + r.get(1)).collect(Collectors.joining(" "));
	}

	@Test
	void deletesOneAndSeveralRows() throws Exception {
		DisFixture.template("I9B_DEL", true);
		String table = "BF_I9B_DEL";
		DisFixture.row(table, "E1", "抽取", "1", "CNY");
		userRow(table, "U1");
		userRow(table, "U2");
		assertEquals("删除业务数据成功！", client.postJson("deleteColumnData.ajax?f=*.DIS0201", pk("I9B_DEL", "U1", "USER")));
		assertEquals("E1:null U2:A", rows(table));
		assertEquals("删除业务数据成功！", client.postJson("deleteColumnDataBatch.ajax?f=*.DIS0201",
				List.of(pk("I9B_DEL", "E1", "ETL"), pk("I9B_DEL", "U2", "USER"))));
		// a manual row goes, a source row stays flagged deleted
		assertEquals("E1:D", rows(table));
	}

	@Test
	void templateThatForbidsDeletingKeepsSourceRows() throws Exception {
		DisFixture.template("I9B_DEL_N", true);
		String table = "BF_I9B_DEL_N";
		// With DELETEABLE='N', deleting source row E1 is refused, while manual row U1 can still be
		// deleted.
		sql("UPDATE dis_template_info SET DELETEABLE='N' WHERE TEMPLATE_ID='I9B_DEL_N'", p());
		DisFixture.row(table, "E1", "抽取", "1", "CNY");
		userRow(table, "U1");
		assertEquals("该模板不允许删除源数据！", client.postJson("deleteColumnData.ajax?f=*.DIS0201", pk("I9B_DEL_N", "E1", "ETL")));
		assertEquals("删除业务数据成功！", client.postJson("deleteColumnData.ajax?f=*.DIS0201", pk("I9B_DEL_N", "U1", "USER")));
		assertEquals("E1:null", rows(table));
	}
}
