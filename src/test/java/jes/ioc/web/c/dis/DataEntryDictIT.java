/*
 * Seeds two entries of one dictionary type once, then reads them back through the dictionary
 * endpoint as key, value and v1 triples, and checks that an unknown type gives an empty list.
 */
package jes.ioc.web.c.dis;

import static jes.DisClient.list;
import static jes.DisClient.p;
import static jes.DisClient.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jes.DisClient;

/** Job 11: look up dictionaries. */
class DataEntryDictIT {
	private final DisClient client = new DisClient();

	@BeforeAll
	static void dictionary() throws Exception {
		// Deleting first makes the seed repeatable; K2 gets a null V1 on purpose.
		sql("DELETE FROM jes_dictionary WHERE DICT_TYPE='I9A_KIND'", p(),
				"INSERT INTO jes_dictionary (DICT_TYPE, DICT_KEY, DICT_VALUE, V1) VALUES ('I9A_KIND', 'K1', '对公', 'C'), ('I9A_KIND', 'K2', '对私', NULL)", p());
	}

	@Test
	void dictionaryListsItsEntriesAndAnUnknownOneNone() throws Exception {
		// Arrays.asList is needed here because List.of rejects the null V1 of K2.
		assertEquals(List.of(List.of("K1", "对公", "C"), Arrays.asList("K2", "对私", null)), list(client.get("getDisDict.ajax?f=*.DIS0201&type=I9A_KIND"))
				.stream().map(e -> Arrays.asList(e.get("key"), e.get("value"), e.get("v1"))).toList());
		// An unknown type gives an empty list, not an error.
		assertEquals(List.of(), list(client.get("getDisDict.ajax?f=*.DIS0201&type=I9A_NONE")));
	}
}
