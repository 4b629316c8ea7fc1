/*
 * Checks two dictionary-backed endpoints against jes_dictionary rows written once before all
 * tests. One is the combo store, whose items depend on the chosen value. The other is the date
 * list, which splits a dictionary value into skipped and kept days.
 */
package jes.ioc.web.c.dis;

import static jes.DisClient.map;
import static jes.DisClient.p;
import static jes.DisClient.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jes.DisClient;

class JlComboControllerIT {
	private final DisClient client = new DisClient();

	@BeforeAll
	static void dictionary() throws Exception {
		// V1 holds a parent key or a marker. With no value chosen, the roots and the #N entry come
		// back; choosing R1 brings #A and R1's child C1 in place of #N. D1's V1 lists dates with
		// one starred, and D2 has none.
		sql("DELETE FROM jes_dictionary WHERE DICT_TYPE IN ('IT_JL', 'IT_SKIP')", p(),
				"INSERT INTO jes_dictionary (DICT_TYPE, DICT_KEY, DICT_VALUE, V1, V2) VALUES "
						+ "('IT_JL', 'R1', '根一', NULL, 'x'), ('IT_JL', 'R2', '根二', NULL, NULL), "
						+ "('IT_JL', 'N1', '空值项', '#N', NULL), ('IT_JL', 'A1', '全部项', '#A', NULL), "
						+ "('IT_JL', 'C1', '下级', 'R1', NULL), "
						+ "('IT_SKIP', 'D1', '跳日', '2017-03-31,2017-04-01*,2017-05-01', NULL), ('IT_SKIP', 'D2', '不跳', NULL, NULL)",
				p());
	}

	@Test
	void comboStoreFollowsTheChosenValue() throws Exception {
		assertEquals(List.of("R1", "R2", "N1"), keys(client.get("getJlcomboStore.ajax?val=&dictkey=IT_JL")));
		assertEquals(List.of("R1", "R2", "A1", "C1"), keys(client.get("getJlcomboStore.ajax?val=R1&dictkey=IT_JL")));
	}

	@Test
	void dateListSplitsSkippedDays() throws Exception {
		Map<String, Object> skip = map(client.get("getDisjlData.ajax?f=DIS.C01&dictType=IT_SKIP&dictkey=D1"));
		assertEquals("YES", skip.get("isChange"));
		// The starred date goes to btdate without its star, and the others go to fbtdate.
		assertEquals(List.of("2017-04-01"), skip.get("btdate"));
		assertEquals(List.of("2017-03-31", "2017-05-01"), skip.get("fbtdate"));
		assertEquals("NO", map(client.get("getDisjlData.ajax?f=DIS.C01&dictType=IT_SKIP&dictkey=D2")).get("isChange"));
	}

	@SuppressWarnings("unchecked")
	private static List<Object> keys(String json) throws Exception {
		// Takes DICT_KEY from each entry of datas, in the order returned.
		return ((List<Map<String, Object>>) map(json).get("datas")).stream().map(m -> m.get("DICT_KEY")).toList();
	}
}
